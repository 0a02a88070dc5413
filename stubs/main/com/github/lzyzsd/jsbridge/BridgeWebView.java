// Stand-in for the JsBridge library's BridgeWebView, which no registry serves: a plain WebView
// with the constructor the app calls.
package com.github.lzyzsd.jsbridge;

import android.content.Context;
import android.webkit.WebView;

public class BridgeWebView extends WebView {
    public BridgeWebView(Context context) {
        super(context);
    }
}
