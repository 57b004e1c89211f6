/*
 * Gives subclasses the context and the web view they serve, e.g. so they can answer page calls
 * through mWebView.invokeJsCallback.
 */
package com.syvaria.v3.webengine.jsi;

import android.content.Context;

import com.syvaria.v3.webengine.SyvariaWebView;

/**
 * Base of the objects a page reaches through SyvariaWebView.addJavascriptInterface.
 */
public class JavascriptInterface
{
    protected Context mContext;
    protected SyvariaWebView mWebView;

    public JavascriptInterface(Context context, SyvariaWebView webView)
    {
        mContext = context;
        mWebView = webView;
    }
}
