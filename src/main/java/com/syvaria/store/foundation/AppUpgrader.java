/*
 * Keeps a list of store apps that offer upgrades for installed packages, refreshed from a server
 * on its own background HandlerThread. prepare creates the single instance; the constructor
 * snapshots launcher apps' version codes and rebuilds the list from the last server reply saved in
 * StoreConfig, and enable schedules UPLOAD_TASK five seconds later. The task checks the network
 * and the timing, then either posts installed package/version pairs to the upgrade URL or
 * reschedules itself. A good reply is saved, handed to StoreBiz, reloaded into the list and
 * announced to watchers on the main thread. mLocker guards the enabled flag and both lists, and
 * each failure raises mTryCount, which lengthens the next delay.
 */
package com.syvaria.store.foundation;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;

import com.syvaria.library.tools.net.HttpRespFd;
import com.syvaria.library.tools.net.NetType;
import com.syvaria.library.tools.net.NetworkCenter;
import com.syvaria.store.BuildInfo;
import com.syvaria.store.R;
import com.syvaria.store.StoreConfig;
import com.syvaria.store.biz.StoreBiz;
import com.syvaria.store.biz.model.StoreApp;
import com.syvaria.store.foundation.util.AppUtil;
import com.syvaria.store.foundation.util.HttpUtil;
import com.syvaria.v3.AppEnv;
import com.syvaria.v3.utils.AssetUtil;
import com.syvaria.v3.utils.FileUtil;
import com.syvaria.v3.utils.SystemUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppUpgrader {

    private static final String TAG = "AppUploader";
    /**
     * Ten minutes: multiplied by mTryCount for the retry delay, and also the first delay when no
     * request time has been saved.
     */
    private static final long UPLOAD_TRY_DELAY_MILLIS = 10 * 60 * 1000L;
    /**
     * Twenty-four hours between successful checks; the product is computed in int (86,400,000),
     * which fits before it widens to long.
     */
    private static final long UPLOAD_INTERVAL_MILLIS = 24 * 60 * 60 * 1000;

    /**
     * Guards mEnabled, the scheduling of UPLOAD_TASK, mInstalledApps and mUpgradeApps.
     */
    private Object mLocker = new Object();

    private Context mContext;
    private boolean mEnabled = false;
    private boolean mIsOnlyWifi = false;
    private String mUploadUrl;

    /**
     * Time in milliseconds of the last successful check, persisted through StoreConfig so the
     * interval carries over restarts; 0 is treated as no check recorded.
     */
    private long mLastRequestTime;
    /**
     * Consecutive failed checks since the last success; saveCloudResult resets it to 0.
     */
    private int mTryCount = 0;

    public interface IUpgradeWatcher {
        void onChanged();
    }

    private List<IUpgradeWatcher> mWatchers = new ArrayList<>();

    /**
     * Context and isOnlyWifi take effect only on the first call; later calls just re-enable, which
     * restarts the five-second initial delay.
     */
    public static void prepare(Context context, boolean isOnlyWifi) {
        if (sInstance == null) {
            synchronized (sInstanceLocker) {
                if (sInstance == null) {
                    sInstance = new AppUpgrader(context, isOnlyWifi);
                }
            }
        }
        sInstance.enable();
    }

    /**
     * Stops scheduling but keeps the instance and its thread, so a later prepare can enable it
     * again.
     */
    public static void unprepare() {
        if (sInstance != null) {
            sInstance.disable();
        }
    }

    /**
     * Returns null until prepare has run.
     */
    public static AppUpgrader getInstance() {
        return sInstance;
    }

    private static AppUpgrader sInstance;
    private static final Object sInstanceLocker = new Object();

    private HandlerThread mThread;
    private Handler mWorkHandler;

    /**
     * Runs on the caller's thread, so the installed-app snapshot and the saved list are ready
     * before any network check is made.
     */
    private AppUpgrader(Context context, boolean isOnlyWifi) {
        mContext = context;
        mIsOnlyWifi = isOnlyWifi;

        mThread = new HandlerThread("app-upgrader");
        mThread.start();

        mWorkHandler = new Handler(mThread.getLooper());
        // With no params, adjustUrl returns the string unchanged.
        mUploadUrl = adjustUrl(mContext.getString(R.string.store_app_upgrade_url));

        mLastRequestTime = StoreConfig.getInstance().getCloudAppRequestTime();
        Log.d(TAG, "thread.id=" + mThread.getId());

        reloadInstallApp();
        load();
    }

    /**
     * Removing first leaves at most one pending run however often enable is called.
     */
    private void enable() {
        synchronized (mLocker) {
            mEnabled = true;
            mWorkHandler.removeCallbacks(UPLOAD_TASK);
            mWorkHandler.postDelayed(UPLOAD_TASK, 5000);
        }
    }

    private void disable() {
        synchronized (mLocker) {
            if (mEnabled == true) {
                mEnabled = false;
                mWorkHandler.removeCallbacks(UPLOAD_TASK);
            }
        }
    }

    public void registerWatcher(IUpgradeWatcher watcher) {
        synchronized (mWatchers) {
            if (!mWatchers.contains(watcher))
                mWatchers.add(watcher);
        }
    }

    public void unregisterWatcher(IUpgradeWatcher watcher) {
        synchronized (mWatchers) {
            mWatchers.remove(watcher);
        }
    }

    /**
     * Watchers run on the main thread whatever thread fired the change; a watcher must not
     * register or unregister inside onChanged, because the list is being iterated under the same
     * lock.
     */
    private void fireUpgradeChanged() {
        AppEnv.application.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mWatchers) {
                    for (IUpgradeWatcher watcher : mWatchers) {
                        watcher.onChanged();
                    }
                }
            }
        });
    }

    /**
     * Package name to versionCode for launcher apps that have a non-empty versionName.
     */
    private HashMap<String, Integer> mInstalledApps = new HashMap<>();

    /**
     * Rebuilds from scratch; only packages with a launcher activity are seen, a package with
     * several such activities is simply put again, and a package whose info lookup throws is
     * skipped.
     */
    public void reloadInstallApp() {
        synchronized (mLocker) {
            String packageName;
            String versionName;
            int versionCode;
            mInstalledApps.clear();
            // find all application that userful.
            Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            List<ResolveInfo> installedApps = mContext.getPackageManager().queryIntentActivities(mainIntent, 0);
            if (installedApps != null) {
                for (ResolveInfo ri : installedApps) {
                    packageName = ri.activityInfo.packageName;
                    // get version name and version code with package name.
                    try {
                        PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(
                                packageName,
                                0);
                        versionName = packageInfo.versionName;
                        versionCode = packageInfo.versionCode;

                        if (!TextUtils.isEmpty(packageName)
                                && !TextUtils.isEmpty(versionName)) {
                            mInstalledApps.put(packageName, versionCode);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Returns 0 when pn is empty or the package is not in the last snapshot.
     */
    public int getVersionCode(String pn) {
        int versionCode = 0;
        if (mInstalledApps != null && !TextUtils.isEmpty(pn)) {
            for (Map.Entry<String, Integer> entry : mInstalledApps.entrySet()) {
                if (pn.equals(entry.getKey())) {
                    versionCode = entry.getValue();
                    break;
                }
            }
        }
        return versionCode;
    }

    /**
     * Replaced by a new list on each load; filterApp removes entries from it in place.
     */
    private List<StoreApp> mUpgradeApps;

    /**
     * Rebuilds the list from the saved reply, dropping apps AppStoreFilter excludes, apps not
     * installed and apps AppUtil reports invalid. If the saved text cannot be parsed the list ends
     * up empty, and watchers are notified in every case.
     */
    private void load() {
        synchronized (mLocker) {
            String content = StoreConfig.getInstance().getUpgradeAppJson();
            try {
                CloudAppResult result = parseCloudContent(content);
                mUpgradeApps = new ArrayList<>();
                if (result != null && result.storeApps != null) {
                    for (StoreApp app : result.storeApps) {
                        if (AppStoreFilter.getInstance().isFilter(app.appPackage))
                            continue;

                        if (AppUtil.isInstalled(mContext, app.appPackage)
                                && !AppUtil.checkStoreAppInvalid(mContext, app)) {
                            mUpgradeApps.add(app);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            fireUpgradeChanged();
        }
    }

    /**
     * Prunes apps uninstalled or made invalid since the last load before counting.
     */
    public int getUpgradeCount() {
        if (mUpgradeApps == null) {
            return 0;
        }
        filterApp();
        return mUpgradeApps.size();
    }

    /**
     * Returns the internal list itself after pruning, not a copy.
     */
    public List<StoreApp> getUpgradeApps() {
        filterApp();
        return mUpgradeApps;
    }

    private void filterApp() {
        synchronized (mLocker) {
            if (mUpgradeApps != null) {
                // Removals are collected first so the list is not changed while it is being
                // iterated.
                List<StoreApp> removedList = new ArrayList<StoreApp>();
                for (StoreApp app : mUpgradeApps) {
                    if (!AppUtil.isInstalled(mContext, app.appPackage)
                            || AppUtil.checkStoreAppInvalid(mContext, app))
                        removedList.add(app);
                }
                mUpgradeApps.removeAll(removedList);
            }
        }
    }

    /**
     * True while a retry is pending or once a full interval has passed since the last success; for
     * example, with no failures and a last success 20 hours ago it is false, and nextCheckLoop
     * waits the remaining 4 hours.
     */
    private boolean isInvalied() {
        long curTime = Calendar.getInstance().getTimeInMillis();
        return mTryCount > 0 || (curTime - mLastRequestTime) >= UPLOAD_INTERVAL_MILLIS;
    }

    /**
     * Appends each param with "?" before the first one and "&" after that: a base without "?" plus
     * "a=1" and "b=2" becomes base?a=1&b=2.
     */
    private String adjustUrl(String url, String... params) {
        if (url != null && params != null) {
            for (String param : params) {
                url = url + (url.contains("?") ? "&" : "?");
                url += param;
            }
        }
        return url;
    }

    /**
     * Runs on the worker thread. With no network, or a Wi-Fi-only setting and no Wi-Fi, it returns
     * without posting another run, so checking resumes only when enable posts it again.
     */
    private Runnable UPLOAD_TASK = new Runnable() {

        @Override
        public void run() {
            Log.d(TAG, "update_task id=" + Thread.currentThread().getId());
            mWorkHandler.removeCallbacks(UPLOAD_TASK);
            if (NetworkCenter.getInstance(mContext).getNetType() == NetType.NONE) {

            } else if (mIsOnlyWifi
                    && NetworkCenter.getInstance(mContext).getNetType() != NetType.WIFI) {

            } else {
                if (isInvalied()) {
                    cloudCheck();
                } else {
                    nextCheckLoop();
                }
            }
        }
    };

    /**
     * Builds the package list on the worker thread, which blocks for the per-package sleeps, then
     * posts it as the form fields content and v. No further run is posted until one of the
     * response callbacks fires, since they are what call nextCheckLoop.
     */
    private void cloudCheck() {
        Log.d(TAG, "cloudCheck " + Thread.currentThread().getId() + " name=" + Thread.currentThread().getName());
        String data = buildRequestEntity();
        AsyncHttpClient httpClient = new AsyncHttpClient();
        httpClient.setMaxConnections(5);
        RequestParams params = new RequestParams();
        params.put("content", data);
        params.put("v", BuildInfo.STORE_PROTOCOL_VERSION);
        httpClient.post(mContext, mUploadUrl, HttpUtil
                .getExtraHeader(mContext), params, null,
                new AsyncHttpResponseHandler() {

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                                          Throwable e) {
                        procErrorResp();
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        procCloudResp(statusCode, responseBody);
                    }

                });
    }

    /**
     * Delay rules: after failures it is mTryCount × 10 min (3 failures give 30 min); with no saved
     * time, 10 min; with a last success 20 hours ago, 24 h − 20 h = 4 h, floored at 0; with a
     * saved time in the future, a full 24 h.
     */
    private void nextCheckLoop() {
        long delay = 0;
        if (mTryCount > 0) {
            delay = mTryCount * UPLOAD_TRY_DELAY_MILLIS;
        } else {
            long curTime = Calendar.getInstance().getTimeInMillis();
            if (mLastRequestTime == 0) {
                delay = UPLOAD_TRY_DELAY_MILLIS;
            } else if (curTime > mLastRequestTime) {
                delay = Math.max(
                        UPLOAD_INTERVAL_MILLIS - (curTime - mLastRequestTime),
                        0);
            } else {
                delay = UPLOAD_INTERVAL_MILLIS;
            }
        }
        Log.d(TAG, "nextCheckLoop delay=" + delay);
        // Nothing is posted once disabled, and removing first keeps a single pending run.
        synchronized (mLocker) {
            mWorkHandler.removeCallbacks(UPLOAD_TASK);
            if (mEnabled) {
                mWorkHandler.postDelayed(UPLOAD_TASK, delay);
            }
        }
    }

    /**
     * A 200 whose body parses with STATUS_OK saves the raw JSON, stamps the request time, resets
     * retries, stores the apps and reloads the list. A 304 is not counted as a failure but leaves
     * mLastRequestTime and mTryCount unchanged; anything else adds one retry.
     */
    private void procCloudResp(int statusCode, byte[] responseBody) {
        boolean succeed = false;
        if (statusCode == 200) {
            // Decoded with the platform default charset.
            String content = new String(responseBody);
            CloudAppResult result = parseCloudContent(content);
            if (result != null && result.status == CloudStatus.STATUS_OK) {
                succeed = true;
                StoreConfig.getInstance().setUpgradeAppJson(content);
                saveCloudResult(result);
                load();
            }
        }
        if (statusCode == 304)
            succeed = true;
        if (!succeed) {
            mTryCount++;
        }
        nextCheckLoop();
    }

    /**
     * Same handling as the byte-array version, for a response read through an HttpRespFd.
     */
    private void procCloudResp(HttpRespFd fd) {
        int statusCode = com.syvaria.library.tools.net.HttpUtil.getHttpRespStatusCode(fd);
        boolean succeed = false;
        if (statusCode == 200) { // succeed
            String content = com.syvaria.library.tools.net.HttpUtil.getHttpRespContent(fd, null);
            CloudAppResult result = parseCloudContent(content);
            if (result != null) {
                if (result.status == CloudStatus.STATUS_OK) {
                    succeed = true;
                    StoreConfig.getInstance().setUpgradeAppJson(content);
                    saveCloudResult(result);
                    load();
                }
            }
        }
        if (statusCode == 304)
            succeed = true;

        if (!succeed)
            mTryCount++;

        nextCheckLoop();
    }

    /**
     * Any transport failure counts as one retry.
     */
    private void procErrorResp() {
        mTryCount++;
        nextCheckLoop();
    }

    /**
     * Expects an object with an int "status" and an array "apps"; elements
     * StoreApp.convertToStoreApp rejects are dropped. Invalid JSON or a missing field prints the
     * error and returns null, which callers treat like a failed reply.
     */
    private CloudAppResult parseCloudContent(String content) {
        CloudAppResult result = null;
        try {
            JSONObject json = new JSONObject(content);
            int status = json.getInt("status");
            JSONArray jsonApps = json.getJSONArray("apps");
            List<StoreApp> apps = new ArrayList<StoreApp>();
            for (int i = 0; i < jsonApps.length(); i++) {
                String appJson = jsonApps.getString(i);
                StoreApp app = StoreApp.convertToStoreApp(appJson);
                if (app != null) {
                    apps.add(app);
                }
            }

            result = new CloudAppResult();
            result.status = CloudStatus.valueof(status);
            result.storeApps = apps;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Called only for STATUS_OK replies, after the raw JSON has been saved.
     */
    private void saveCloudResult(CloudAppResult result) {
        mLastRequestTime = Calendar.getInstance().getTimeInMillis();
        mTryCount = 0;
        StoreConfig.getInstance().setCloudAppRequestTime(mLastRequestTime);
        StoreBiz.getInstance().insertStoreApps(result.storeApps);

    }

    /**
     * Produces {"packages":["name,versionCode",...],"sdk":...}, skipping packages with an empty
     * versionName or matched by either filter. Each accepted package adds a 100 ms sleep, so 50
     * packages add about 5 s on the worker thread; "" is returned if building the JSON fails.
     */
    private String buildRequestEntity() {
        String data = "";
        String packageName;
        String versionName;
        int versionCode;
        JSONObject json = new JSONObject();
        JSONArray packages = new JSONArray();

        // find all application that userful.
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> installedApps = mContext.getPackageManager()
                .queryIntentActivities(mainIntent, 0);
        for (ResolveInfo ri : installedApps) {
            packageName = ri.activityInfo.packageName;
            // get version name and version code with package name.
            try {
                PackageInfo packageInfo = mContext.getPackageManager()
                        .getPackageInfo(packageName, 0);
                versionName = packageInfo.versionName;
                versionCode = packageInfo.versionCode;

                if (TextUtils.isEmpty(packageName)
                        || TextUtils.isEmpty(versionName)
                        || checkFilter(packageName))
                    continue;

                String pkg = packageName + "," + versionCode;
                packages.put(pkg);
            } catch (Exception e) {
                e.printStackTrace();
                continue;
            }

            try {
                Thread.sleep(100);
            } catch (Exception e) {
            }
        }
        try {
            json.put("packages", packages);
            json.put("sdk", SystemUtil.getSdkVersion());
            data = json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Server status codes as this class reads them.
     */
    private static enum CloudStatus {
        STATUS_UNKNOWN, STATUS_OK, STATUS_ERROR;

        /**
         * 1 maps to STATUS_OK, 2 to STATUS_ERROR and any other value to STATUS_UNKNOWN, so the
         * result is never null.
         */
        private static CloudStatus valueof(int status) {
            CloudStatus result = null;
            switch (status) {
                case 1:
                    result = STATUS_OK;
                    break;
                case 2:
                    result = STATUS_ERROR;
                    break;
                default:
                    result = STATUS_UNKNOWN;
            }
            return result;
        }

    }

    private static class CloudAppResult {
        CloudStatus status;
        List<StoreApp> storeApps;
    }

    /**
     * Loads its pattern list on first use by checkFilter.
     */
    private UpgradeFilter mFilter = new UpgradeFilter();

    private boolean checkFilter(String packageName) {
        return mFilter.isFilter(packageName) || AppStoreFilter.getInstance().isFilter(packageName);
    }

    /**
     * Pattern list read once: from EXTERNAL_PATH if that file exists, otherwise from the bundled
     * asset; one pattern per line, lines starting with "#" ignored.
     */
    private class UpgradeFilter {
        private static final String FILTER_NAME = "store/store_upgrade_filter";
        private static final String EXTERNAL_PATH = "/system/etc/syvaria/store_upgrade_filter";

        private boolean isInited = false;
        private List<String> mFilterPackages = new ArrayList<String>();

        private UpgradeFilter() {
        }

        private void init() {
            if (!isInited) {
                // Set before reading, so a failed read is not retried and the list stays empty.
                isInited = true;
                String content = null;
                if (FileUtil.isExist(EXTERNAL_PATH)) {
                    content = FileUtil.readToString(EXTERNAL_PATH);
                } else {
                    content = AssetUtil
                            .readAssetToString(mContext, FILTER_NAME);
                }
                parse(content);
            }
        }

        private void parse(String content) {
            try {
                // CR characters are stripped so CRLF files split cleanly; a null content throws
                // here and is swallowed, leaving no patterns.
                String[] list = content.replace("\r", "").split("\n");

                for (int i = 0; i < list.length; i++) {
                    String pn = list[i];
                    if (!pn.startsWith("#")) {
                        mFilterPackages.add(pn);
                    }
                }
            } catch (Exception e) {

            }
        }

        /**
         * Patterns without "*" match exactly, a leading "*" matches a suffix, a trailing "*"
         * matches a prefix. Otherwise the text before the first "*" must be a prefix and the rest
         * a suffix: "com.a*.b" needs prefix "com.a" and suffix ".b". A lone "*" leaves "", which
         * every name ends with, so it matches everything.
         */
        private boolean isFilter(String packageName) {
            init();

            for (String filter : mFilterPackages) {
                // a '*' may stand at the start, the end or inside a pattern
                int index = filter.indexOf("*");
                // Every "*" is removed, so "a*b*c" splits at the first star into prefix "a" and
                // suffix "bc".
                String temp = filter.replace("*", "");
                boolean result = false;
                if (index < 0) {
                    if (temp.equals(packageName)) {
                        result = true;
                    } else {
                        result = false;
                    }
                } else if (index == 0) {
                    if (packageName.endsWith(temp)) {
                        result = true;
                    } else {
                        result = false;
                    }
                } else if (index == filter.length() - 1) {
                    if (packageName.startsWith(temp)) {
                        result = true;
                    } else {
                        result = false;
                    }
                } else {
                    if (packageName.startsWith(temp.substring(0, index))
                            && packageName.endsWith(temp.substring(index,
                                    temp.length()))) {
                        result = true;
                    } else {
                        result = false;
                    }
                }

                if (result)
                    return true;
            }
            return false;
        }
    }
}
