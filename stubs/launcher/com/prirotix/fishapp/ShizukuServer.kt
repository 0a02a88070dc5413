// Stand-in for the Shizuku app's server binder (moe.shizuku.server.IShizukuService), handed to the
// app as Shizuku does (Shizuku.onBinderReceived). It answers version, uid and permission (granted
// or not, and the user's answer to the prompt, as the run says), and runs user services in this
// process.
package com.prirotix.fishapp

import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.os.IBinder
import android.os.Process
import moe.shizuku.server.IRemoteProcess
import moe.shizuku.server.IShizukuApplication
import moe.shizuku.server.IShizukuService
import moe.shizuku.server.IShizukuServiceConnection
import rikka.shizuku.Shizuku
import rikka.shizuku.ShizukuApiConstants

class ShizukuServer(private var granted: Boolean, private val answer: Boolean = granted) : IShizukuService.Stub() {
    private var application: IShizukuApplication? = null

    /** The user services running, by their class name, with the connection each was bound through. */
    val userServices = mutableMapOf<String, Pair<IShizukuServiceConnection, IBinder>>()

    fun deliver(packageName: String) = Shizuku.onBinderReceived(this, packageName)

    /** Shizuku stops: the app is told its binder died. */
    fun die() = Shizuku.onBinderReceived(null, null)

    override fun getVersion() = ShizukuApiConstants.SERVER_VERSION
    override fun getUid() = Process.SHELL_UID
    override fun checkPermission(permission: String?) = if (granted) 0 else -1
    override fun checkSelfPermission() = granted
    override fun shouldShowRequestPermissionRationale() = false
    override fun getSELinuxContext() = "u:r:shell:s0"

    override fun attachApplication(application: IShizukuApplication, args: Bundle?) {
        this.application = application
        application.bindApplication(Bundle().apply {
            putInt(ShizukuApiConstants.BIND_APPLICATION_SERVER_UID, uid)
            putInt(ShizukuApiConstants.BIND_APPLICATION_SERVER_VERSION, version)
            putString(ShizukuApiConstants.BIND_APPLICATION_SERVER_SECONTEXT, seLinuxContext)
            putBoolean(ShizukuApiConstants.BIND_APPLICATION_PERMISSION_GRANTED, granted)
        })
    }

    /** The user answers Shizuku's dialog as the run says. */
    override fun requestPermission(requestCode: Int) {
        granted = answer
        application?.dispatchRequestPermissionResult(requestCode, Bundle().apply {
            putBoolean(ShizukuApiConstants.REQUEST_PERMISSION_REPLY_ALLOWED, granted)
        })
    }

    /** Creates the named service class in this process and connects it. */
    override fun addUserService(connection: IShizukuServiceConnection, args: Bundle): Int {
        if (!granted) throw SecurityException("Permission denied")
        val name = className(args)
        val service = userServices.getOrPut(name) {
            connection to Class.forName(name).getDeclaredConstructor().newInstance() as IBinder
        }.second
        connection.connected(service)
        return 0
    }

    /** Ends the service; its connection is told it died. */
    override fun removeUserService(connection: IShizukuServiceConnection?, args: Bundle): Int {
        userServices.remove(className(args))?.first?.died()
        return 0
    }

    @Suppress("DEPRECATION")
    private fun className(args: Bundle) =
        args.getParcelable<ComponentName>(ShizukuApiConstants.USER_SERVICE_ARG_COMPONENT)!!.className

    override fun newProcess(cmd: Array<out String>?, env: Array<out String>?, dir: String?): IRemoteProcess = throw UnsupportedOperationException()
    override fun getSystemProperty(name: String?, defaultValue: String?): String? = System.getProperty(name ?: "", defaultValue)
    override fun setSystemProperty(name: String?, value: String?) = throw UnsupportedOperationException()
    override fun exit() = die()
    override fun attachUserService(binder: IBinder?, options: Bundle?) = Unit
    override fun dispatchPackageChanged(intent: Intent?) = Unit
    override fun isHidden(uid: Int) = false
    override fun dispatchPermissionConfirmationResult(requestUid: Int, requestPid: Int, requestCode: Int, data: Bundle?) = Unit
    override fun getFlagsForUid(uid: Int, mask: Int) = 0
    override fun updateFlagsForUid(uid: Int, mask: Int, value: Int) = Unit
}
