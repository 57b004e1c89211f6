/*
 * onError comes from the client, and setSystemUIStatus comes from page script on a thread that is
 * not the main thread.
 */
package com.syvaria.v3.webengine;

/**
 * What a SyvariaWebView tells its host about the page it shows.
 */
public interface IWebViewCallback
{
    void onPosted();

    void onError(int errCode);

    void onPosting();

    void onLoading();

    void onLoaded();

    void setTitle(String title);

    void setTopbarStatus(boolean isShow);

    void setSystemUIStatus(boolean isShow);
}
