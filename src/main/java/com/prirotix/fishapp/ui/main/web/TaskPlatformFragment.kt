package com.prirotix.fishapp.ui.main.web

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.prirotix.fishapp.ui.widget.SwipeRefreshWebView
import com.prirotix.fishapp.ui.widget.fillMaxSize
import org.lormerex.lormerex.core.network.FishNetService

/**
 * The task platform page in a SwipeRefreshWebView.
 */
class TaskPlatformFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val swipeRefreshWebView = SwipeRefreshWebView(requireContext())
        swipeRefreshWebView.webView.webViewClient = WebViewClient(requireContext(), "")
        swipeRefreshWebView.webView.loadUrl(FishNetService.serverUrl)
        return swipeRefreshWebView.fillMaxSize()
    }
}
