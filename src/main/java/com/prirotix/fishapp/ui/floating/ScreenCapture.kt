/*
 * Shows a floating window whose icon takes a screenshot when tapped. The constructor builds a
 * ScreenCaptureWindow and registers it with FloatyService. The window's callback inflates the icon
 * view when the service asks for it, and wires its click to startScreenCapture. startScreenCapture
 * needs a LormeRex runtime, then runs the Shizuku screenshot on a new thread. close takes the
 * window down.
 */
package com.prirotix.fishapp.ui.floating

import android.content.Context
import android.media.projection.MediaProjection
import android.view.ContextThemeWrapper
import android.view.View
import com.prirotix.fishapp.R
import com.prirotix.fishapp.lormerex.LormeRex
import com.prirotix.fishapp.utils.Logger
import com.makeramen.roundedimageview.RoundedImageView
import com.pridavo.enhancedfloaty.FloatyService
import com.pridavo.lormerex.core.shizuku.ShizukuAutomator

/**
 * 捕获屏幕
 */
class ScreenCapture(context: Context) {

    companion object {
        private const val REQUEST_CODE_SCREEN_CAPTURE = 1001
    }

    private val LOGGER = Logger("ScreenCapture")

    /**
     * The window receives this context wrapped in the app theme, not the raw context that was
     * passed in.
     */
    private val mContext: Context = ContextThemeWrapper(context, R.style.AppTheme)
    private var mWindow: ScreenCaptureWindow? = null

    private var mCaptureViewIcon: RoundedImageView? = null
    private var mediaProjection: MediaProjection? = null

    init {
        initFloaty()
    }

    private fun initFloaty() {
        mWindow = ScreenCaptureWindow(
            mContext,
            object : ScreenCaptureFloaty {
                override fun inflateCaptureView(
                    service: FloatyService,
                    window: ScreenCaptureWindow
                ): View {
                    val actionView: View =
                        View.inflate(
                            service,
                            R.layout.capture_action_view,
                            null
                        )
                    // The icon field is only set once the service calls inflateCaptureView, so it
                    // stays null until the window is shown.
                    mCaptureViewIcon = actionView.findViewById(R.id.icon)
                    mCaptureViewIcon?.setOnClickListener {
                        startScreenCapture()
                    }
                    return actionView
                }
            }
        )
        mWindow?.setKeepToSideHiddenWidthRadio(0.25f)

        // The window is built first and only then registered, so the non-null assertion holds
        // because mWindow was assigned just above.
        FloatyService.addWindow(mWindow!!)
    }

    fun startScreenCapture() {
        // Without a runtime no screenshot is tried, and the user sees nothing beyond the log line.
        if (LormeRex.getInstance().mRuntime == null) {
            LOGGER.e("无法获取ScriptRuntime实例")
            return
        }
        // The screenshot runs a shell command through Shizuku, so it stays off the main thread.
        Thread {
            try {
                ShizukuAutomator.getInstance().screenshot()
            } catch (e: Exception) {
                LOGGER.e("截图失败", e)
            }
        }.start()
    }

    fun close() {
        LOGGER.i("close")
        // Only IllegalArgumentException from closing the window is caught and printed; any other
        // exception still propagates.
        try {
            mWindow?.close()
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
        }
    }
}
