// Stand-in for the phone's launcher: runs the app under Robolectric (the Android host here) as a
// phone would, then prints the text the screen shows and writes a PNG of it.
// The Shizuku stand-in is handed to the app first (-Dshizuku=denied: permission not granted).
// Start: mvn -q test -Dtest=Launcher [-Daction=VIDEO] [-Dshizuku=denied] [-Dscreen=target/screen.png]
package com.prirotix.fishapp

import android.app.Service
import android.content.Intent
import android.content.res.Resources
import android.media.projection.IMediaProjection
import android.os.Binder
import android.os.Bundle
import android.os.IBinder
import android.os.IInterface
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.WindowManagerGlobal
import android.widget.TextView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import com.pridavo.lormerex.core.shizuku.ShizukuAutomator
import com.pridavo.lormerex.core.shizuku.ShizukuBridge
import com.prirotix.fishapp.ui.main.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSettings
import rikka.shizuku.Shizuku
import java.io.File
import java.io.FileOutputStream
import java.io.PrintStream
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class Launcher {

    @Test
    fun start() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        device()
        ShizukuServer(granted = System.getProperty("shizuku") != "denied").deliver(context.packageName)
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        System.getProperty("action")?.let { intent.putExtra(MainActivity.EXTRA_ACTION_KEY, it) }
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        runStartedServices(context)
        ShadowLooper.idleMainLooper()
        runStartedServices(context)
        ShadowLooper.idleMainLooper()
        println(screenText().joinToString("\n"))
        val file = File(System.getProperty("screen") ?: "target/screen.png")
        file.outputStream().use { screenshot(activity.window.decorView).compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen: " + file.absolutePath)
    }

    companion object {
        /** The device-state folder that the shell stand-ins in stubs/bin read. */
        val deviceDir = File(System.getenv("FISH_DEVICE") ?: "target/device")

        /**
         * The phone's state the app and the device's stand-ins find: its shared storage (the
         * device's /storage/emulated/0), overlays allowed, its log, screen, focused app and windows.
         */
        fun device() {
            // Each run starts the app's process afresh: no Shizuku binder, no bridge left over.
            val fresh = mapOf(Shizuku::class.java to listOf("binder", "service", "binderReady", "permissionGranted"),
                ShizukuBridge::class.java to listOf("instance", "iFishService"), ShizukuAutomator::class.java to listOf("instance"))
            for ((owner, fields) in fresh) for (name in fields) {
                val field = owner.getDeclaredField(name).apply { isAccessible = true }
                field.set(null, if (field.type == Boolean::class.javaPrimitiveType) false else null)
            }
            for (name in listOf("RECEIVED_LISTENERS", "DEAD_LISTENERS", "PERMISSION_LISTENERS")) {
                (Shizuku::class.java.getDeclaredField(name).apply { isAccessible = true }.get(null) as MutableList<*>).clear()
            }
            runningServices.clear()
            Servers.start()
            deviceDir.mkdirs()
            ShadowLog.stream = PrintStream(FileOutputStream(File(deviceDir, "logcat")), true)
            ShadowEnvironment.setExternalStorageDirectory(File(deviceDir, "sdcard").toPath())
            ShadowEnvironment.addExternalDir(File(deviceDir, "sdcard").path)
            val metrics = Resources.getSystem().displayMetrics
            val app = "com.prirotix.fishapp/com.prirotix.fishapp.ui.main.MainActivity"
            File(deviceDir, "screen").writeText("${metrics.widthPixels}x${metrics.heightPixels}")
            File(deviceDir, "focus").writeText(app)
            File(deviceDir, "resumed").writeText(app)
            File(deviceDir, "activities").writeText("$app ${android.os.Process.myPid()}\n")
            File(deviceDir, "hierarchy.xml").writeText(
                "<?xml version='1.0' encoding='UTF-8' standalone='yes' ?><hierarchy rotation=\"0\">" +
                    "<node index=\"0\" package=\"com.prirotix.fishapp\" class=\"android.widget.FrameLayout\" " +
                    "bounds=\"[0,0][${metrics.widthPixels},${metrics.heightPixels}]\" /></hierarchy>"
            )
            ShadowSettings.setCanDrawOverlays(true)
        }

        val runningServices = mutableMapOf<String, ServiceController<out Service>>()

        /** Brings up the services the app started and ends the ones it stopped, as Android would. */
        @Suppress("UNCHECKED_CAST")
        fun runStartedServices(context: Context) {
            val shadow = shadowOf(context as android.app.Application)
            while (true) {
                val started = shadow.nextStartedService ?: break
                val name = started.component!!.className
                val controller = runningServices.getOrPut(name) {
                    Robolectric.buildService(Class.forName(name) as Class<Service>, started).create()
                }
                controller.withIntent(started).startCommand(0, 1)
            }
            while (true) {
                val stopped = shadow.nextStoppedService ?: break
                runningServices.remove(stopped.component!!.className)?.destroy()
            }
        }

        /**
         * The phone's screen-recording consent: the result data carries the system's projection
         * binder, here a stand-in that allows the capture.
         */
        fun projectionConsent(): Intent {
            lateinit var binder: Binder
            val projection = Proxy.newProxyInstance(IMediaProjection::class.java.classLoader, arrayOf(IMediaProjection::class.java)) { _, method, args ->
                when (method.returnType) {
                    Boolean::class.javaPrimitiveType -> true
                    Int::class.javaPrimitiveType -> args?.firstOrNull() as? Int ?: 0
                    IBinder::class.java -> binder
                    else -> null
                }
            } as IMediaProjection
            binder = object : Binder() {
                override fun queryLocalInterface(descriptor: String): IInterface = projection
            }
            return Intent().putExtras(Bundle().apply { putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", binder) })
        }

        fun rootViews(): List<View> = WindowManagerGlobal.getInstance().let { global ->
            global.viewRootNames.map { global.getRootView(it) }
        }

        /** The texts and descriptions of every window on the screen, top to bottom. */
        fun screenText(): List<String> = rootViews().flatMap { texts(it) }

        private fun texts(view: View): List<String> {
            if (view.visibility != View.VISIBLE) return emptyList()
            val own = when (view) {
                is ViewRootForTest -> texts(view.semanticsOwner.unmergedRootSemanticsNode)
                is TextView -> listOf(view.text.toString())
                else -> listOfNotNull(view.contentDescription?.toString())
            }
            val children = (view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { texts(group.getChildAt(it)) } }
            return own + (children ?: emptyList())
        }

        private fun texts(node: SemanticsNode): List<String> {
            if (node.boundsInWindow.right <= 0f) return emptyList()
            val own = (node.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) +
                    (node.config.getOrNull(SemanticsProperties.ContentDescription) ?: emptyList())
            return own + node.children.flatMap { texts(it) }
        }

        /** The activity's window with the other windows (dialogs, floating windows) drawn over it. */
        fun screenshot(decor: View): Bitmap {
            val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            canvas.drawColor(Color.WHITE)
            for (view in rootViews()) {
                if (view.visibility != View.VISIBLE || view.width == 0 || view.height == 0) continue
                val params = view.layoutParams as? WindowManager.LayoutParams
                canvas.save()
                if (params?.type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) {
                    canvas.translate(params.x.toFloat(), params.y.toFloat())
                } else if (view !== decor) {
                    canvas.translate((decor.width - view.width) / 2f, (decor.height - view.height) / 2f)
                }
                view.draw(canvas)
                canvas.restore()
            }
            return bitmap
        }
    }
}
