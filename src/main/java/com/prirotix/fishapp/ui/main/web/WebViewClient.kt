/*
 * Routes every WebView resource request through a WebViewAssetLoader built without path handlers;
 * a null result leaves the WebView to load the request itself.
 */
package com.prirotix.fishapp.ui.main.web

import android.content.Context
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import androidx.webkit.WebViewAssetLoader
import androidx.webkit.WebViewClientCompat

class WebViewClient(val context: Context, assetPath: String) : WebViewClientCompat() {
    private val assetLoader = WebViewAssetLoader.Builder().build()

    override fun shouldInterceptRequest(
        view: WebView?,
        request: WebResourceRequest
    ): WebResourceResponse? {
        // Only the request URL is consulted; method and headers are ignored.
        return assetLoader.shouldInterceptRequest(request.url)
    }
}
