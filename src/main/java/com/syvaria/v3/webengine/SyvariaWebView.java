/*
 * Every instance turns JavaScript on, installs a SyvariaWebViewClient bound to itself, and exposes
 * a small interface to page script. The client calls loadFromCache for each request, which checks
 * the prefixes set by setCachePolicy; the host callback is read by both the client and the script
 * interface. invokeJsCallback lets native code call page functions from any thread by routing
 * through AppEnv's main-thread scheduler.
 */
package com.syvaria.v3.webengine;

import android.annotation.SuppressLint;
import android.content.Context;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.syvaria.library.tools.FlatConfigUtil;
import com.syvaria.v3.AppEnv;

import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * A WebView with JavaScript on, its own SyvariaWebViewClient, a host callback and a cache policy
 * that serves listed URLs from the app's assets.
 */
public class SyvariaWebView extends WebView
{
    /**
     * The name under which page script reaches WebViewInterface.
     */
    private static final String WEBVIEW_INTERFACE_NAME = "syvaria.webview";

    /**
     * Package-private so SyvariaWebViewClient can report errors through it; null until
     * setWebViewCallback is called, and every use checks for null.
     */
    IWebViewCallback mCallback;
    private SyvariaWebViewClient mClient;
    private List<String> mCachePrefixes = new ArrayList<String>();
    private String mCacheAssetRoot;

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public SyvariaWebView(Context context)
    {
        super(context);
        getSettings().setJavaScriptEnabled(true);
        mClient = new SyvariaWebViewClient(this);
        setWebViewClient(mClient);
        addJavascriptInterface(new WebViewInterface(), WEBVIEW_INTERFACE_NAME);
    }

    public void setWebViewCallback(IWebViewCallback callback)
    {
        mCallback = callback;
    }

    public SyvariaWebViewClient getSyvariaWebViewClient()
    {
        return mClient;
    }

    /**
     * Reads URL prefixes, one a line, from the first readable of policy and defaultPolicy. A
     * request whose URL starts with one of them is answered from the asset at assetRoot plus the
     * rest of the URL, when that asset exists.
     */
    public void setCachePolicy(String policy, String defaultPolicy, String assetRoot)
    {
        // Clearing first means that when no source can be read there are no prefixes left, so
        // every request goes to the network.
        mCachePrefixes.clear();
        mCacheAssetRoot = assetRoot;
        Iterable<String> lines = FlatConfigUtil.linesFromFirst(getContext(), policy, defaultPolicy);
        if (lines != null)
        {
            for (String line : lines)
            {
                // Blank lines are ignored, and spaces around each prefix are trimmed.
                if (line.trim().length() > 0)
                    mCachePrefixes.add(line.trim());
            }
        }
    }

    /**
     * The asset that the cache policy gives for this URL, or null to load it from the network.
     */
    WebResourceResponse loadFromCache(String url)
    {
        for (String prefix : mCachePrefixes)
        {
            // Only the first matching prefix, in file order, is tried; e.g. with prefix "X/" and
            // asset root "web/", URL "X/a.js?v=1" maps to the asset "web/a.js?v=1", query
            // included.
            if (url.startsWith(prefix))
            {
                String path = mCacheAssetRoot + url.substring(prefix.length());
                try
                {
                    // The MIME type is guessed from the file name and may be null; every asset is
                    // declared as UTF-8.
                    return new WebResourceResponse(URLConnection.guessContentTypeFromName(path), "UTF-8",
                            getContext().getAssets().open(path));
                }
                catch (Exception e)
                {
                    // A missing asset ends the search, so later prefixes are not tried and the
                    // request goes to the network.
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Runs function(args) in the page, on the main thread.
     */
    public void invokeJsCallback(String function, String args)
    {
        // function and args are inserted unescaped, so args must already be valid JavaScript, such
        // as a quoted string or JSON.
        final String script = "javascript:" + function + "(" + args + ")";
        // loadUrl has to run on the main thread, and AppEnv.application must be set before this is
        // called.
        if (AppEnv.application.isInMainThread())
        {
            loadUrl(script);
        }
        else
        {
            AppEnv.application.runOnMainThread(new Runnable()
            {
                @Override
                public void run()
                {
                    loadUrl(script);
                }
            });
        }
    }

    /**
     * What the page itself may ask of its host.
     */
    private class WebViewInterface
    {
        @android.webkit.JavascriptInterface
        public void setSystemUIStatus(boolean isShow)
        {
            // Page script calls this off the main thread, so the host callback runs there too.
            if (mCallback != null)
                mCallback.setSystemUIStatus(isShow);
        }
    }
}
