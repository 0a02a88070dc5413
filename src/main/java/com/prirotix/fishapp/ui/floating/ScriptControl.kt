/*
 * Shows a floating control panel with record, home and close buttons, plus a second view with a
 * stop button. The constructor builds a ScriptControlWindow whose callbacks inflate both views,
 * and registers it with FloatyService. A tap on record checks the notification permission and then
 * needs screen-capture consent, which is requested through MainActivity. MainActivity hands the
 * consent back through onScreenRecordingResult, and that starts ScreenRecorderService and swaps
 * the record view in. stopRecording stops the service, drops the consent and swaps the views back.
 * close removes the window and posts a state-change event.
 */
package com.prirotix.fishapp.ui.floating

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.view.ContextThemeWrapper
import android.view.View
import android.widget.ImageView
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.prirotix.fishapp.App
import com.prirotix.fishapp.R
import com.prirotix.fishapp.ui.main.MainActivity
import com.prirotix.fishapp.utils.Logger
import com.prirotix.fishapp.utils.PermissionHelper
import com.pridavo.enhancedfloaty.FloatyService
import org.greenrobot.eventbus.EventBus

/**
 * 脚本控制悬浮窗，包含录制、主页和关闭按钮
 */
class ScriptControl(context: Context) {

    private val LOGGER = Logger("ScriptControl")

    private val mContext: Context = ContextThemeWrapper(context, R.style.AppTheme)
    private var mActionView: View? = null
    private var mRecordView: View? = null
    private var mStartBtn: ImageView? = null

    var mWindow: ScriptControlWindow? = null
    /**
     * Starts at 0 and is set only by close, which reports the old value in its event and then
     * stores -1.
     */
    private var mState: Int = 0
    private var mProjectionResultCode: Int = 0
    /**
     * Holds the consent Intent from the capture dialog; null means no consent is on hand, so
     * startScreenRecorderService asks for it again.
     */
    private var mProjectionData: Intent? = null

    init {
        initFloaty()
    }

    private fun initFloaty() {
        LOGGER.i("initFloaty")
        mWindow = ScriptControlWindow(mContext, object : ScriptControlFloaty {
            override fun inflateActionView(
                service: FloatyService,
                window: ScriptControlWindow
            ): View {
                // Both views are inflated only when the service asks for them, so until then the
                // ?. calls on mActionView and mRecordView elsewhere do nothing.
                mActionView = View.inflate(
                    ContextThemeWrapper(service, R.style.AppTheme),
                    R.layout.cv_action_floaty,
                    null
                )
                mStartBtn = mActionView!!.findViewById(R.id.btn_record)
                mStartBtn!!.setOnClickListener { startRecording() }
                mActionView!!.findViewById<View>(R.id.btn_home)
                    .setOnClickListener { backToHome() }
                mActionView!!.findViewById<View>(R.id.btn_close)
                    .setOnClickListener { stopSelf() }
                return mActionView!!
            }

            override fun inflateRecordView(
                service: FloatyService,
                window: ScriptControlWindow
            ): View {
                mRecordView = View.inflate(
                    ContextThemeWrapper(service, R.style.AppTheme),
                    R.layout.cv_floaty_recording,
                    null
                )
                mRecordView!!.findViewById<View>(R.id.btn_stop)
                    .setOnClickListener { stopRecording() }
                return mRecordView!!
            }
        })
        mWindow?.setKeepToSideHiddenWidthRadio(0.25f)

        FloatyService.addWindow(mWindow!!)
    }

    fun startRecording() {
        LOGGER.i("startRecording")
        // Both branches end in a consent request when none is stored. For example, on Android 13
        // with notifications granted, the first tap reaches startScreenRecorderService, finds
        // mProjectionData null and calls requestScreenRecording.
        if (!hasRecordingPermission(mContext)) {
            requestScreenRecording()
        } else {
            startScreenRecorderService()
        }
    }

    /**
     * 判断当前应用是否具有录屏所需要的权限
     */
    private fun hasRecordingPermission(context: Context): Boolean {
        val dangerousPermissions: MutableList<String> = ArrayList()
        // Below API 33 the list stays empty and the check passes at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // 发送通知权限
            dangerousPermissions.add(Manifest.permission.POST_NOTIFICATIONS)
        }
        if (dangerousPermissions.isEmpty()) {
            return true
        }
        val hasSufficientPermissions =
            PermissionHelper.checkPermissions(context, dangerousPermissions.toTypedArray())
        // The method only reports the missing permission with a toast; it never requests it.
        if (!hasSufficientPermissions) {
            Toast.makeText(
                context,
                context.getString(R.string.no_sufficient_permissions),
                Toast.LENGTH_SHORT
            ).show()
        }
        return hasSufficientPermissions
    }

    /**
     * 请求录屏权限
     */
    private fun requestScreenRecording() {
        // The result comes back to that activity's onActivityResult with REQUEST_MEDIA_PROJECTION.
        val manager =
            mContext.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        // With no current MainActivity the ?. skips the call, so no dialog appears and recording
        // does not start.
        MainActivity.getCurrentInstance()?.startActivityForResult(
            manager.createScreenCaptureIntent(),
            MainActivity.REQUEST_MEDIA_PROJECTION
        )
    }

    /**
     * The consent result that MainActivity hands on. With consent, recording starts.
     */
    fun onScreenRecordingResult(resultCode: Int, data: Intent?) {
        // A refused dialog or a missing Intent leaves the stored state as it was, and nothing
        // starts.
        if (resultCode != Activity.RESULT_OK || data == null) return
        mProjectionResultCode = resultCode
        mProjectionData = data
        startScreenRecorderService()
    }

    /**
     * Without a consent result it asks for one first. The record view takes the action view's
     * place while the recorder runs.
     */
    private fun startScreenRecorderService() {
        // The elvis operator returns from this function after calling requestScreenRecording, so
        // the service is only started with a stored Intent.
        val data = mProjectionData ?: return requestScreenRecording()
        ScreenRecorderService.start(mContext, mProjectionResultCode, data)
        mWindow?.setRecordViewPosition()
        mActionView?.visibility = View.GONE
        mRecordView?.visibility = View.VISIBLE
    }

    /**
     * Ends the file and brings the action view back. A consent result serves one recording.
     */
    fun stopRecording() {
        LOGGER.i("stopRecording")
        ScreenRecorderService.stop(mContext)
        // Clearing the Intent makes the next tap on record ask for consent again.
        mProjectionData = null
        mRecordView?.visibility = View.GONE
        mActionView?.visibility = View.VISIBLE
    }

    fun backToHome() {
        LOGGER.i("backToHome")
        val intent = Intent(
            App.app, MainActivity::class.java
        )
        // App.app is not an activity, and starting an activity from a non-activity context needs
        // NEW_TASK. CLEAR_TOP finishes activities above an existing MainActivity in that task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        ContextCompat.startActivity(App.app, intent, null)
    }

    fun stopSelf() {
        LOGGER.i("stopSelf")
        FloatyWindowManger.hideScriptControl()
    }

    fun close() {
        LOGGER.i("close")
        try {
            mWindow?.close()
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
        } finally {
            // This runs in finally, so the event is posted and mState becomes -1 even when closing
            // the window threw. The event gets -1 first and the previous mState second.
            EventBus.getDefault().post(CircularMenu.StateChangeEvent(-1, mState))
            mState = -1
        }
    }
}
