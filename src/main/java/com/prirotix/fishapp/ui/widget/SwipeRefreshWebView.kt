/*
 * Wraps a BridgeWebView in a swipe-refresh layout that starts disabled, stacking the web view and
 * a small white floating button in a FrameLayout. Either constructor builds the same tree: the web
 * view fills the frame and gets its settings from setup before it is added, and the button goes
 * above it only outside the production environment. Both views are exposed as lateinit properties
 * set during construction, so callers can load pages and attach handlers.
 */
package com.prirotix.fishapp.ui.widget

import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Resources
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.view.KeyEvent
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import com.github.lzyzsd.jsbridge.BridgeWebView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.prirotix.fishapp.R
import com.prirotix.fishapp.theme.widget.ThemeColorSwipeRefreshLayout
import com.prirotix.fishapp.utils.Logger
import org.lormerex.lormerex.core.network.FishNetService

class SwipeRefreshWebView : ThemeColorSwipeRefreshLayout {
    private var LOGGER = Logger("BridgeWebView")

    /**
     * Set in both constructors, so it is initialized before any caller or dispatchKeyEvent can
     * read it.
     */
    lateinit var webView: BridgeWebView
    lateinit var fab: FloatingActionButton

    constructor(context: Context) : super(context) {
        isEnabled = false

        val frameLayout = FrameLayout(context)
        frameLayout.layoutParams = ViewGroup.LayoutParams(
            MATCH_PARENT,
            MATCH_PARENT
        )

        webView = BridgeWebView(context).apply {
            layoutParams = ViewGroup.LayoutParams(
                MATCH_PARENT,
                MATCH_PARENT
            )
            setup()
        }
        frameLayout.addView(webView)

        // Density comes from the system resources, so dp values become pixels; at density 2.0 the
        // 16dp margins become 32px and the 48dp size becomes 96px.
        val dp = Resources.getSystem().displayMetrics.density
        fab = FloatingActionButton(context).apply {
            layoutParams = FrameLayout.LayoutParams(
                WRAP_CONTENT,
                WRAP_CONTENT
            ).apply {
                gravity = Gravity.TOP or Gravity.END
                setMargins(0, (16 * dp).toInt(), (16 * dp).toInt(), 0)
            }
            backgroundTintList = ColorStateList.valueOf(Color.WHITE)
            setRippleColor(ColorStateList.valueOf(Color.parseColor("#1F000000")))
            customSize = (48 * dp).toInt()
            setImageResource(R.drawable.ic_m3_chip_checked_circle)
            elevation = 4f
            translationZ = 0f
        }
        // The floating button is only shown outside the production environment
        if (FishNetService.environment != FishNetService.ExecEnvironment.PROD)
            frameLayout.addView(fab)
        // The frame is the only child added here, holding the web view and, outside production,
        // the button drawn over it.
        addView(frameLayout)
    }

    /**
     * Constructor used when inflating from XML; it builds the same view tree as the one-argument
     * constructor, so any change must be made in both.
     */
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        isEnabled = false

        val frameLayout = FrameLayout(context)
        frameLayout.layoutParams = ViewGroup.LayoutParams(
            MATCH_PARENT,
            MATCH_PARENT
        )
        webView = BridgeWebView(context).apply {
            layoutParams = ViewGroup.LayoutParams(
                MATCH_PARENT,
                MATCH_PARENT
            )
            setup()
        }
        frameLayout.addView(webView)
        val dp = Resources.getSystem().displayMetrics.density
        fab = FloatingActionButton(context).apply {
            layoutParams = FrameLayout.LayoutParams(
                WRAP_CONTENT,
                WRAP_CONTENT
            ).apply {
                gravity = Gravity.TOP or Gravity.END
                setMargins(0, (16 * dp).toInt(), (16 * dp).toInt(), 0)
            }
            backgroundTintList = ColorStateList.valueOf(Color.WHITE)
            setRippleColor(ColorStateList.valueOf(Color.parseColor("#1F000000")))
            customSize = (48 * dp).toInt()
            setImageResource(R.drawable.ic_m3_chip_checked_circle)
            elevation = 4f
            translationZ = 0f
        }
        if (FishNetService.environment != FishNetService.ExecEnvironment.PROD)
            frameLayout.addView(fab)
        addView(frameLayout)
    }

    /**
     * Applied in both constructors before the web view is added to the frame.
     */
    private fun WebView.setup() {
        settings.apply {
            javaScriptEnabled = true
            // Scripts may open windows, but multiple-window support is off below, so such requests
            // stay in this web view.
            javaScriptCanOpenWindowsAutomatically = true
            allowFileAccess = true
            allowContentAccess = true
            // File access is on for direct file URLs, but scripts in file pages cannot reach other
            // file URLs or other origins.
            allowFileAccessFromFileURLs = false
            allowUniversalAccessFromFileURLs = false
            defaultTextEncodingName = "utf-8"
            setSupportMultipleWindows(false)
            layoutAlgorithm = WebSettings.LayoutAlgorithm.NORMAL
            setSupportZoom(true)
            builtInZoomControls = true
            displayZoomControls = false
            // Wide viewport honours the page's viewport tag, while overview mode off keeps the
            // page at normal scale rather than zoomed out to fit.
            useWideViewPort = true
            loadWithOverviewMode = false
            loadsImagesAutomatically = true
            blockNetworkImage = false
            blockNetworkLoads = false
            setNeedInitialFocus(true)
            saveFormData = true
            domStorageEnabled = true
            databaseEnabled = true
            pluginState = WebSettings.PluginState.ON
            safeBrowsingEnabled = true
            mediaPlaybackRequiresUserGesture = false
            // Compatibility mode lets a secure page load some insecure subresources such as
            // images, following the WebView's own mixed-content rules.
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        }

    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Back is consumed while the page has history, and its key-up goes back one page.
        // Otherwise it goes to normal key handling.
        if (event.keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            if (event.action == KeyEvent.ACTION_UP) webView.goBack()
            return true
        }
        return super.dispatchKeyEvent(event)
    }

}
