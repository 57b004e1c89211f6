/*
 * Subclasses must call setWebViewContainer before the first loadUrl and implement onInitWebView,
 * which runs before the view is attached. The stack owns every web view it holds: Back pops and
 * destroys the top one, and onDestroy destroys all that remain.
 */
package com.syvaria.v3.webengine;

import android.app.Activity;
import android.view.ViewGroup;

import java.util.Stack;

/**
 * An Activity that shows pages as a stack of SyvariaWebViews in one container: each loadUrl opens
 * a new page above the others, and Back closes the top one while more than one is open.
 */
public abstract class WebViewBaseActivity extends Activity
{
    private Stack<SyvariaWebView> mWebViewStack = new Stack<SyvariaWebView>();
    private ViewGroup mWebViewContainer;
    private ViewGroup.LayoutParams mWebViewParams;

    /**
     * Sets the new page up before it loads: callback, JavaScript interfaces, client.
     */
    protected abstract void onInitWebView(SyvariaWebView webView);

    public Stack<SyvariaWebView> getWebViewStack()
    {
        return mWebViewStack;
    }

    protected void setWebViewContainer(ViewGroup container, ViewGroup.LayoutParams params)
    {
        mWebViewContainer = container;
        mWebViewParams = params;
    }

    public void loadUrl(String url)
    {
        SyvariaWebView webView = new SyvariaWebView(this);
        // Runs before the view is attached and loaded, so the callback and client are in place for
        // the page's first events.
        onInitWebView(webView);
        mWebViewContainer.addView(webView, mWebViewParams);
        mWebViewStack.push(webView);
        webView.loadUrl(url);
    }

    @Override
    public void onBackPressed()
    {
        // The last page is never popped here; Back then leaves the Activity as usual.
        if (mWebViewStack.size() > 1)
        {
            SyvariaWebView webView = mWebViewStack.pop();
            mWebViewContainer.removeView(webView);
            // Removed from the container first, then destroyed, to free the page's resources.
            webView.destroy();
        }
        else
        {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        while (!mWebViewStack.isEmpty())
        {
            mWebViewStack.pop().destroy();
        }
    }
}
