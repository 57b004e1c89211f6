/*
 * Created by, and bound to, one SyvariaWebView. An optional host extension gets the first say on
 * navigation and resource requests, and the web view's cache policy answers the intercepted
 * requests that the extension leaves alone.
 */
package com.syvaria.v3.webengine;

import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Asks the host's IWebViewClientEx first, then serves cached assets and reports load errors.
 */
public class SyvariaWebViewClient extends WebViewClient
{
    public interface IWebViewClientEx
    {
        boolean shouldOverrideUrlLoading(WebView view, String url);

        WebResourceResponse shouldInterceptRequest(WebView view, String url);
    }

    private SyvariaWebView mWebView;
    private IWebViewClientEx mEx;

    SyvariaWebViewClient(SyvariaWebView webView)
    {
        mWebView = webView;
    }

    public void setWebViewClientEx(IWebViewClientEx ex)
    {
        mEx = ex;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url)
    {
        // Without an extension this returns false, so every navigation stays in this WebView.
        return mEx != null && mEx.shouldOverrideUrlLoading(view, url);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url)
    {
        WebResourceResponse response = mEx != null ? mEx.shouldInterceptRequest(view, url) : null;
        // A non-null response from the extension wins; otherwise the cache lookup decides, and
        // null lets the WebView fetch from the network.
        return response != null ? response : mWebView.loadFromCache(url);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
    {
        // Read when the error happens, so a callback set after construction is still used.
        IWebViewCallback callback = mWebView.mCallback;
        if (callback != null)
        {
            callback.onError(errorCode);
        }
    }
}
