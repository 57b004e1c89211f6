/*
 * Shows the store's web pages in a stack of web views and relays native upgrade and download
 * changes to them. onCreate lays out the screen, registers watchers with AppUpgrader and
 * AppDownloader, and reads optional package info from the launching intent. It then either loads a
 * page at once or first shows a network-use dialog. Page callback names arrive through the
 * IStoreAppCallback methods, and every change reported by a watcher invokes that name in each
 * stacked web view.
 */
package com.syvaria.store.ui;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.syvaria.library.tools.net.NetType;
import com.syvaria.library.tools.net.NetworkCenter;
import com.syvaria.store.R;
import com.syvaria.store.StoreApplication;
import com.syvaria.store.StoreConfig;
import com.syvaria.store.foundation.AppDownloader;
import com.syvaria.store.foundation.AppUpgrader;
import com.syvaria.store.foundation.jsi.StoreAppJavascriptInterface;
import com.syvaria.store.foundation.jsi.StoreDownloadJavascriptInterface;
import com.syvaria.store.foundation.util.PlatformUtil;
import com.syvaria.v3.AppEnv;
import com.syvaria.v3.ui.widget.SyvariaConfirmDialog;
import com.syvaria.v3.webengine.IWebViewCallback;
import com.syvaria.v3.webengine.SyvariaWebView;
import com.syvaria.v3.webengine.SyvariaWebViewClient;
import com.syvaria.v3.webengine.JsDataCache;
import com.syvaria.v3.webengine.WebViewBaseActivity;

import java.lang.reflect.Method;
import java.util.Stack;

public class StoreActivity extends WebViewBaseActivity implements StoreAppJavascriptInterface.IStoreAppCallback {

    /**
     * An intent with this action may carry packageName and versionCode extras, which switch the
     * start page to the app-info URL.
     */
    private static final String APP_INFO_ACTION = "com.syvaria.store.APP_INFO";
    private static final String APP_INFO_PACKAGE = "packageName";
    private static final String APP_INFO_VERSIONCODE = "versionCode";

    private ViewGroup mWebViewContainer = null;

    /**
     * Without the APP_INFO action mAppVersionCode stays 0, and with a missing extra it becomes -1;
     * both count as no app info.
     */
    private String mAppPackageName = null;
    private int mAppVersionCode;

    /**
     * JavaScript function names supplied by a page; while null or empty, the matching watcher does
     * nothing.
     */
    private String mUpgradeCallback = null;
    private String mDownloadCallback = null;

    private View mImageLoading;
    private View mLoadLayout;
    private View mErrLayout;

    /**
     * Only errors and system UI requests are acted on; the other page events are ignored.
     */
    private IWebViewCallback mWebViewCallback = new IWebViewCallback() {

        @Override
        public void onPosted() {
        }

        @Override
        public void onError(int errCode) {
            StoreActivity.this.onFailed(errCode);
        }

        @Override
        public void onPosting() {
        }

        @Override
        public void onLoading() {
        }

        @Override
        public void onLoaded() {
        }

        @Override
        public void setTitle(String title) {
        }

        @Override
        public void setTopbarStatus(boolean isShow) {
        }

        @Override
        public void setSystemUIStatus(final boolean isShow) {
            // The change is posted to the main thread, so window flags are altered there whatever
            // thread calls this.
            AppEnv.application.runOnMainThread(new Runnable() {

                @Override
                public void run() {
                    if (!isShow) {
                        // Hiding sets FLAG_FULLSCREEN; showing goes through
                        // setInScreenWindowFlags, which clears it again.
                        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                                WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    } else {
                        setInScreenWindowFlags();
                    }
                }
            });
        }
    };

    private AppUpgrader.IUpgradeWatcher mUpgradeWatcher = new AppUpgrader.IUpgradeWatcher() {

        @Override
        public void onChanged() {
            if (!TextUtils.isEmpty(mUpgradeCallback)) {
                Stack<SyvariaWebView> syvariaWebViews = getWebViewStack();
                // Every web view on the stack gets the same callback with an empty argument, so
                // pages below the top one also learn of the change.
                for (SyvariaWebView syvariaWebView : syvariaWebViews) {
                    syvariaWebView.invokeJsCallback(mUpgradeCallback, "");
                }
            }
        }
    };

    private AppDownloader.IDownloadWatcher mDownloadWatcher = new AppDownloader.IDownloadWatcher() {

        @Override
        public void onChanged() {
            if (!TextUtils.isEmpty(mDownloadCallback)) {
                Stack<SyvariaWebView> syvariaWebViews = getWebViewStack();
                for (SyvariaWebView syvariaWebView : syvariaWebViews) {
                    syvariaWebView.invokeJsCallback(mDownloadCallback, "");
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_store);
        setInScreenWindowFlags();
        Log.d(StoreActivity.class.getSimpleName(), "act_store=" + R.layout.act_store);
        // Registered here and removed in onDestroy, so each watcher stays attached only for this
        // activity's lifetime.
        AppUpgrader.getInstance().registerWatcher(mUpgradeWatcher);
        AppDownloader.getInstance().registerWatcher(mDownloadWatcher);
        setupView();
        // initData must run before initView, because the URL choice depends on the package fields
        // it fills.
        initData();
        // The dialog path runs only when isFirstUseAlerted() returns true in the main process; in
        // every other case the page loads at once.
        if (!(StoreConfig.getInstance().isFirstUseAlerted() && StoreApplication.getInstance().isMainProcess())) {
            initView();
        } else {
            alertDialog();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppUpgrader.getInstance().unregisterWatcher(mUpgradeWatcher);
        AppDownloader.getInstance().unregisterWatcher(mDownloadWatcher);
    }

    private void setupView() {
        mWebViewContainer = findViewById(R.id.layout_webview_container);
        mErrLayout = findViewById(R.id.layout_error);
        mLoadLayout = findViewById(R.id.layout_loading);
        mImageLoading = findViewById(R.id.img_loading);
    }

    private void initData() {
        String action = getIntent().getAction();
        if (action != null && action.equals(APP_INFO_ACTION)) {
            mAppPackageName = getIntent().getStringExtra(APP_INFO_PACKAGE);
            mAppVersionCode = getIntent().getIntExtra(APP_INFO_VERSIONCODE, -1);
        }
        // For package p with versionCode 7 this caches {"package":"p", "versioncode":7} under the
        // key app_info.
        if (!TextUtils.isEmpty(mAppPackageName) && mAppVersionCode > 0) {
            JsDataCache
                    .getInstance()
                    .saveJsData(
                            "app_info",
                            "{\"package\":\"" + mAppPackageName + "\", \"versioncode\":" + mAppVersionCode + "}");
        }
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The container is handed to the base activity at match-parent size before any URL is
        // loaded.
        setWebViewContainer(mWebViewContainer, params);
    }

    private void initView() {
        String url;
        // Without a package name and a positive version code the store home page loads; otherwise
        // the app-info URL loads.
        if (TextUtils.isEmpty(mAppPackageName) || mAppVersionCode <= 0) {
            url = getString(R.string.store_web_site);
        } else {
            url = getString(R.string.store_app_info_url);
        }
        loadUrl(url);
    }

    @Override
    protected void onInitWebView(SyvariaWebView webView) {
        webView.setCachePolicy(getString(R.string.store_web_cache_policy),
                "asset://store/store_cache_policy.txt",
                "store/www/");
        webView.setWebViewCallback(mWebViewCallback);
        // The page sees these objects under the names store.app and store.download; the first is
        // given this activity as its callback.
        webView.addJavascriptInterface(new StoreAppJavascriptInterface(this, webView, this), "store.app");
        webView.addJavascriptInterface(new StoreDownloadJavascriptInterface(this, webView), "store.download");
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.getSyvariaWebViewClient().setWebViewClientEx(new SyvariaWebViewClient.IWebViewClientEx() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Only the store's own site opens in a page with the store's interfaces; other
                // links go to the browser.
                Uri site = Uri.parse(getString(R.string.store_web_site));
                Uri link = Uri.parse(url);
                // Only scheme and authority are compared, so another path on the store's host
                // opens here through loadUrl, while a different scheme or host goes to an external
                // viewer.
                if (site.getScheme().equals(link.getScheme()) && site.getAuthority().equals(link.getAuthority())) {
                    StoreActivity.this.loadUrl(url);
                } else {
                    try {
                        // If no activity can handle the link, the exception is logged and the tap
                        // has no effect.
                        startActivity(new Intent(Intent.ACTION_VIEW, link));
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                // Returning true in both branches means the web view itself never follows a link.
                return true;
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                return null;
            }
        });
        // Any Exception or Error from this setting is ignored so the rest of the setup still runs.
        try {
            webView.getSettings().setBlockNetworkImage(false);
        } catch (Exception e) {
        } catch (Error e) {
        }
        // On API level 10 and below the web view is told not to use its cache.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
            webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        }
    }

    /**
     * OK loads the page through initView and Cancel finishes the activity.
     */
    private void alertDialog() {
        SyvariaConfirmDialog.Builder builder = new SyvariaConfirmDialog.Builder(this);
        builder.setContent(getString(R.string.use_network_alert));
        builder.setButtonOK(getString(R.string.store_ok), new SyvariaConfirmDialog.IDialogClickListener() {

            @Override
            public void onClick(Dialog dialog) {
                StoreActivity.this.initView();
            }
        });
        builder.setButtonCancel(getString(R.string.store_cancel), new SyvariaConfirmDialog.IDialogClickListener() {

            @Override
            public void onClick(Dialog dialog) {
                StoreActivity.this.finish();
            }
        });
        builder.create().show();
        // The alerted flag is stored as soon as the dialog is shown, before the user picks either
        // button.
        StoreConfig.getInstance().setFirstUseAlerted();
    }

    private void onFailed(int errCode) {
        mWebViewContainer.setVisibility(View.GONE);
        TextView errText = findViewById(R.id.text_error_hint);
        mErrLayout.setVisibility(View.VISIBLE);
        mLoadLayout.setVisibility(View.GONE);
        // Code -1000 always gets the generic message; other codes get the network message only
        // when NetworkCenter reports no network.
        if (errCode != -1000 && NetworkCenter.getInstance(this).getNetType() == NetType.NONE) {
            errText.setText(R.string.web_err_network_error);
        } else {
            errText.setText(R.string.web_err_error);
        }
    }

    private void onLoading() {
        // The spin animation starts only when the loading layout was hidden, so repeated calls do
        // not restart it.
        if (mLoadLayout.getVisibility() == View.GONE) {
            mImageLoading.startAnimation(AnimationUtils.loadAnimation(StoreActivity.this, R.anim.anim_loading_rotate));
        }
        mLoadLayout.setVisibility(View.VISIBLE);
        mErrLayout.setVisibility(View.GONE);
    }

    private void onLoaded() {
        mImageLoading.clearAnimation();
        mLoadLayout.setVisibility(View.GONE);
    }

    @Override
    public void registerUpgradeCallback(SyvariaWebView webView, String callback) {
        // Only one name is kept: a later registration from any web view replaces the earlier one,
        // and the webView argument is not used.
        mUpgradeCallback = callback;
    }

    @Override
    public void registerDownloadCallback(SyvariaWebView webView, String callback) {
        mDownloadCallback = callback;
    }

    /**
     * Restores a non-fullscreen window that still lays out under the system bars; also used when a
     * page asks to show the system UI.
     */
    protected void setInScreenWindowFlags() {
        final Window win = getWindow();

        // Prepare for layout change
        final WindowManager.LayoutParams attrs = getWindow().getAttributes();
        // FLAG_FULLSCREEN is cleared on the attributes and applied with setAttributes before the
        // layout flags change.
        if ((attrs.flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) > 0) {
            attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
        }
        win.setAttributes(attrs);

        // setFlags changes only bits in the mask: LAYOUT_IN_SCREEN is set, and LAYOUT_INSET_DECOR,
        // in the mask but not the value, is cleared.
        win.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR);

        win.setFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS,
                WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        // xiaomi
        if (PlatformUtil.isMiuiPlatform())
        {
            // fullscreen layout
            win.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
            // clear inset decor
            win.setFlags(~WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR,
                    WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR);

            // On MIUI, after the layout-in-screen and inset-decor flags are set again, the extra
            // MIUI flags are applied.
            setXiaoMiExtraFlags(win);

            win.setFormat(PixelFormat.RGBA_8888);
        }
    }

    private void setXiaoMiExtraFlags(Window window) {

        // setExtraFlags exists only on MIUI, so it is called through reflection
        try {
            Method methodExtraFlags = Window.class.getMethod("setExtraFlags", int.class, int.class);

            // If the lookup or the call throws, the empty catch makes this method do nothing.
            methodExtraFlags.invoke(window, 1, 1);

        } catch (Exception e) {
        }

    }
}
