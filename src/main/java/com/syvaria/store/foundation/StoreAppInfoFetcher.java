/*
 * Supplies store detail for one package and version code: get answers from StoreBiz's stored copy
 * when it is full and its download URL is usable, otherwise fetch issues an HTTP GET to the
 * configured URL. A parsed reply is stored through StoreBiz and then passed to the callback.
 * Failures reach the callback as -1001 when no URL could be built, -1002 on transport failure and
 * -1003 for a non-200 status or an unparsable body.
 */
package com.syvaria.store.foundation;

import android.content.Context;
import android.text.TextUtils;

import com.syvaria.library.tools.net.HttpRespFd;
import com.syvaria.library.tools.net.HttpUtil;
import com.syvaria.store.BuildInfo;
import com.syvaria.store.R;
import com.syvaria.store.biz.StoreBiz;
import com.syvaria.store.biz.model.StoreApp;
import com.syvaria.store.foundation.util.AppUtil;
import com.syvaria.v3.AppEnv;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.net.URLEncoder;

import org.apache.http.Header;

public class StoreAppInfoFetcher {
    public interface IFetchCallback {
        void succeed(StoreApp app);

        void failed(int errorCode);
    }

    /**
     * Lazily creates the single instance; AppEnv.application must be set before the first call.
     */
    public static StoreAppInfoFetcher getInstance() {
        if (sInstance == null) {
            synchronized (sInstanceLocker) {
                if (sInstance == null) {
                    sInstance = new StoreAppInfoFetcher();
                }
            }
        }
        return sInstance;
    }

    private static volatile StoreAppInfoFetcher sInstance;
    private static final Object sInstanceLocker = new Object();

    private Context mContext;
    private String mStoreAppFetchUrl;

    private StoreAppInfoFetcher() {
        mContext = AppEnv.application.getContext();
        mStoreAppFetchUrl = mContext.getString(R.string.store_app_fetch_url);
    }

    /**
     * Returns true when the callback was answered from the store or a request was started, and
     * false when callback is null (nothing happens) or the URL could not be built (the callback
     * has already received -1001). A stored hit calls succeed synchronously on the caller's
     * thread.
     */
    public boolean fetch(String pn, final int vc, final IFetchCallback callback) {
        boolean fetched = false;
        if (callback != null) {
            StoreApp app = get(pn, vc);
            if (app != null) {
                callback.succeed(app);
                fetched = true;
            } else {
                final String url = jointUrl(pn, vc);
                if (TextUtils.isEmpty(url)) {
                    callback.failed(-1001);
                } else {
                    AsyncHttpClient httpClient = new AsyncHttpClient();
                    httpClient.setMaxConnections(5);
                    httpClient.get(url, new AsyncHttpResponseHandler() {
                        @Override
                        public void onFailure(int statusCode, Header[] headers,
                                              byte[] responseBody, Throwable error) {
                            callback.failed(-1002);
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers,
                                              byte[] responseBody) {
                            procAppInfoResp(statusCode, responseBody, callback);
                        }

                    });
                    fetched = true;
                }
            }
        }
        return fetched;
    }

    /**
     * For pn "a.b" and vc 7 on a base without "?", the result is base?pn=a.b&vc=7&v=<protocol>,
     * plus cvc when the client version code is positive and md5 when one is known. Any exception
     * makes it null, which fetch reports as -1001.
     */
    private String jointUrl(String pn, int vc) {
        String url = null;
        try {
            url = mStoreAppFetchUrl + (mStoreAppFetchUrl.contains("?") ? "&" : "?");
            url += "pn=" + URLEncoder.encode(pn, "UTF-8");
            url += "&vc=" + vc;
            url += "&v=" + BuildInfo.STORE_PROTOCOL_VERSION;

            int cvc = AppUtil.getClientAppVersionCode(mContext, pn);
            if (cvc > 0) {
                url += "&cvc=" + cvc;
            }

            String md5 = AppUtil.getApkMd5(pn);
            if (!TextUtils.isEmpty(md5)) {
                url += "&md5=" + md5;
            }
        } catch (Exception e) {
            url = null;
        }

        return url;
    }

    /**
     * The app is stored before succeed is called, so a later get for the same pn and vc can find
     * it.
     */
    private void procAppInfoResp(int statusCode, byte[] responseBody, IFetchCallback callback) {
        if (statusCode != 200) {
            callback.failed(-1003);
        } else {
            String content = new String(responseBody);
            StoreApp app = StoreApp.convertToStoreApp(content);
            if (app == null) {
                callback.failed(-1003);
            } else {
                StoreBiz.getInstance().insertStoreApp(app);
                callback.succeed(app);
            }
        }
    }

    /**
     * Same handling for a response read through an HttpRespFd; a null one counts as a transport
     * failure.
     */
    private void procAppInfoResp(HttpRespFd respFd, IFetchCallback callback) {
        if (respFd == null) {
            callback.failed(-1002);
        } else {
            int statusCode = HttpUtil.getHttpRespStatusCode(respFd);
            if (statusCode != 200) {
                callback.failed(-1003);
            } else {
                String content = HttpUtil.getHttpRespContent(respFd, null);
                StoreApp app = StoreApp.convertToStoreApp(content);
                if (app == null) {
                    callback.failed(-1003);
                } else {
                    StoreBiz.getInstance().insertStoreApp(app);
                    callback.succeed(app);
                }
            }
        }
    }

    /**
     * Returns null, sending fetch to the network, for a missing or summary entry, or one whose
     * trimmed download URL contains a space, CR or LF.
     */
    public StoreApp get(String pn, int vc) {
        StoreApp app = StoreBiz.getInstance().queryStoreApp(pn, vc);
        if (app != null && !app.isSummary()) {
            if (app.appDownloadUrl.trim().contains(" ")
                    || app.appDownloadUrl.trim().contains("\r")
                    || app.appDownloadUrl.trim().contains("\n"))
                app = null;
        } else {
            app = null;
        }
        return app;
    }
}
