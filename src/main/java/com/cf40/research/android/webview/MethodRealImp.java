/*
 * Keeps the WebView, activity and handler helper passed to its constructor. It defines no other
 * methods, so these fields only hold the objects for this instance.
 */
package com.cf40.research.android.webview;

import android.app.Activity;
import android.webkit.WebView;

import com.cf40.research.android.manager.HandlerHelper;

public class MethodRealImp {

    @SuppressWarnings("unused")
    private Activity act;
    private WebView webView;
    @SuppressWarnings("unused")
    private HandlerHelper mHandlerHelper;

    public MethodRealImp(WebView webView, Activity act,
                         HandlerHelper mHandlerHelper) {
        super();
        this.webView = webView;
        this.act = act;
        this.mHandlerHelper = mHandlerHelper;
    }

}
