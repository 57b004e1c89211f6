/*
 * Queues store app downloads with the Android DownloadManager and keeps an in-memory list of the
 * apps being downloaded, backed by StoreBiz, which maps each download URL to its DownloadManager
 * id. download enqueues a request, stores the id, adds the app to the list, sends a
 * before-download report and notifies registered watchers on the main thread; onDownloaded sends
 * the after-download report. Status, reason, progress and the finished file are all looked up by
 * URL through that stored id. The list is guarded by locking on itself, and entries that
 * AppUtil.checkStoreAppInvalid rejects are pruned when the singleton loads and again on every
 * read.
 */
package com.syvaria.store.foundation;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.syvaria.store.R;
import com.syvaria.store.biz.StoreBiz;
import com.syvaria.store.biz.model.StoreApp;
import com.syvaria.store.foundation.model.DownloadTask;
import com.syvaria.store.foundation.util.AppUtil;
import com.syvaria.store.foundation.util.HttpUtil;
import com.syvaria.v3.AppEnv;
import com.syvaria.v3.utils.FileUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.Header;

public class AppDownloader {
    private static final String TAG = "AppDownloader";

    private static final Object sInstanceLocker = new Object();
    /**
     * volatile so the double-checked lock in getInstance never hands out a partly built instance.
     */
    private static volatile AppDownloader sInstance = null;

    private Object mLocker = new Object();
    private List<IDownloadWatcher> mWatchers = new ArrayList<IDownloadWatcher>();

    /**
     * Apps tracked as downloads; a package and version code pair appears at most once because
     * onDownload skips duplicates.
     */
    private List<StoreApp> mDownloadStoreApps = new ArrayList<StoreApp>();

    private DownloadManager mDownloadMgr = null;

    private Context mContext = null;

    /**
     * Endpoints for the GET reports sent before and after a download, read from string resources
     * in the constructor.
     */
    private String mBeforeDownloadUrl = null;
    private String mAfterDownloadUrl = null;

    public static interface IDownloadWatcher {
        public void onChanged();
    }

    /**
     * The first call runs the constructor, which reads the context from AppEnv and the saved
     * downloads from StoreBiz, so both must be usable by then.
     */
    public static AppDownloader getInstance() {
        if (sInstance == null) {
            synchronized (sInstanceLocker) {
                if (sInstance == null) {
                    sInstance = new AppDownloader();
                }
            }
        }
        return sInstance;
    }

    private AppDownloader() {
        mContext = AppEnv.get().getContext();
        mDownloadMgr = (DownloadManager) mContext
                .getSystemService(Context.DOWNLOAD_SERVICE);
        mBeforeDownloadUrl = mContext.getString(R.string.store_app_download_before_url);
        mAfterDownloadUrl = mContext.getString(R.string.store_app_download_after_url);

        load();
    }

    /**
     * A watcher that is already registered is ignored, so each one is called once per change.
     */
    public void registerWatcher(IDownloadWatcher watcher) {
        synchronized (mWatchers) {
            if (mWatchers.contains(watcher))
                return;
            mWatchers.add(watcher);
        }
    }

    public void unregisterWatcher(IDownloadWatcher watcher) {
        synchronized (mWatchers) {
            mWatchers.remove(watcher);
        }
    }

    private void fireDownloadChanged() {
        // Posts to the main thread so watchers are always called there; mWatchers is locked during
        // the loop so registration from other threads waits until it ends.
        AppEnv.get().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (mWatchers) {
                    for (IDownloadWatcher watcher : mWatchers) {
                        watcher.onChanged();
                    }
                }
            }
        });
    }

    /**
     * Rebuilds the list from the download URLs StoreBiz has stored, skipping URLs with no stored
     * app and apps that checkStoreAppInvalid rejects.
     */
    private void load() {
        synchronized (mDownloadStoreApps) {
            List<String> downloadURLs = StoreBiz.getInstance().queryDownloadTask();
            if (downloadURLs != null) {
                for (String downloadURL : downloadURLs) {
                    StoreApp app = StoreBiz.getInstance().queryStoreApp(downloadURL);
                    if (app != null && !AppUtil.checkStoreAppInvalid(mContext, app)) {
                        mDownloadStoreApps.add(app);
                    }
                }
            }
        }
    }

    /**
     * Sends the after-download report only when StoreBiz still has an app for the URL; the list
     * and the DownloadManager entry are left unchanged.
     */
    public void onDownloaded(String url) {
        StoreApp app = StoreBiz.getInstance().queryStoreApp(url);
        if (app != null) {
            reportAfterDownload(app);
        }
    }

    /**
     * Matches on package and version code rather than object identity, so re-queuing a fresh copy
     * of a listed app adds nothing; the before-download report is sent in both cases.
     */
    private void onDownload(StoreApp app) {
        synchronized (mDownloadStoreApps) {
            boolean find = false;
            for (StoreApp app1 : mDownloadStoreApps) {
                if (app1.appPackage.equals(app.appPackage)
                        && app1.appVersionCode == app.appVersionCode) {
                    find = true;
                    break;
                }
            }
            if (!find) {
                mDownloadStoreApps.add(app);
            }

            // report
            reportBeforeDownload(app);
        }

    }

    /**
     * Keeps the last entry with the same package and version code, then removes it after the loop
     * so the list is not changed while it is being iterated.
     */
    private void onRemove(StoreApp app) {
        synchronized (mDownloadStoreApps) {
            StoreApp findApp = null;
            for (StoreApp app1 : mDownloadStoreApps) {
                if (app1.appPackage.equals(app.appPackage)
                        && app1.appVersionCode == app.appVersionCode) {
                    findApp = app1;
                }
            }
            if (findApp != null) {
                mDownloadStoreApps.remove(findApp);
            }
        }
    }

    /**
     * Prunes invalid entries first, so the count covers only apps that checkStoreAppInvalid
     * accepts.
     */
    public int getDownloadCount() {
        checkAndFilter();
        return mDownloadStoreApps.size();
    }

    /**
     * Returns the live list itself after pruning, so later downloads and removals show through the
     * returned reference.
     */
    public List<StoreApp> getDownloadApps() {
        checkAndFilter();
        return mDownloadStoreApps;
    }

    @SuppressLint("NewApi")
    public boolean download(StoreApp storeApp, boolean forceRedo) {
        boolean ret = false;
        if (storeApp != null) {
            String url = storeApp.appDownloadUrl;
            long downloadId = getDownloadId(url);
            // An id above zero means one was stored for this URL. A pending, running or successful
            // download is reused and reported as success. Any other state, including a successful
            // one whose file has been deleted, is removed before a new request is made.
            if (downloadId > 0) {
                if (isDownloading(downloadId)) {
                    return true;
                }

                // not download
                remove(storeApp);
            }

            try {
                Uri uri = Uri.parse(url);
                DownloadManager.Request req = new DownloadManager.Request(uri);
                // Hides the system notification, using the visibility API from Honeycomb on and
                // the older setter below it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
                } else {
                    req.setShowRunningNotification(false);
                }
                // Limits the transfer to Wi-Fi, so on mobile data the request stays queued until
                // Wi-Fi is available.
                req.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);

                File downloadRoot = Environment
                        .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                FileUtil.makeDirs(downloadRoot);

                // The file name is the app name with slashes and backslashes replaced, plus the
                // version code. For example, name A/B with version code 12 is saved as A_B_12.apk,
                // and a null name becomes the text null.
                String appSaveName = String.valueOf(storeApp.appName)
                        .replace('/', '_').replace('\\', '_') + "_"
                        + storeApp.appVersionCode + ".apk";
                req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, appSaveName);

                // The new id is stored under the URL straight after enqueue, so every later lookup
                // by URL finds this download rather than a removed one.
                downloadId = mDownloadMgr.enqueue(req);

                // Save downloadId
                StoreBiz.getInstance().insertDownloadId(url, downloadId);

                // Update
                onDownload(storeApp);

                // Notify
                fireDownloadChanged();

                ret = true;
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return ret;
    }

    public long getDownloadId(final String url) {
        return StoreBiz.getInstance().queryDownloadId(url);
    }

    public DownloadTask getDownloadTaskInfo(final String url) {
        DownloadTask task = null;
        long downloadId = getDownloadId(url);
        // Returns null when no id is stored, which shows up as a negative id, or when the
        // DownloadManager has no row for it.
        if (downloadId < 0) {
            return task;
        }

        Cursor cursor = null;
        try {
            cursor = query(downloadId);
            if (cursor == null || !cursor.moveToFirst()) {
                return task;
            }

            int reason = cursor.getInt(cursor
                    .getColumnIndexOrThrow(DownloadManager.COLUMN_REASON));
            int status = cursor.getInt(cursor
                    .getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
            int bytesSoFar = cursor.getInt(cursor
                    .getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
            int totalSize = cursor.getInt(cursor
                    .getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));

            task = new DownloadTask();
            task.downloadUrl = url;
            task.status = status;
            task.reason = reason;
            task.totalSize = totalSize;
            task.downloadedSize = bytesSoFar;

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return task;
    }

    /**
     *
     * @param url
     * @return DownloadManager status, or 0 if unknown
     */
    public int getDownloadStatus(final String url) {
        long downloadId = getDownloadId(url);
        return getDownloadStatus(downloadId);
    }

    /**
     *
     * @param url
     * @return DownloadManager reason, 0 if not found, -1 on error
     */
    public int getDonwloadReason(final String url) {
        long downloadId = getDownloadId(url);
        return getDownloadReason(downloadId);
    }

    public Uri getDownloadFile(final String url) {
        long downloadId = getDownloadId(url);
        return getDownloadFile(downloadId);
    }

    @SuppressLint("NewApi")
    public Uri getDownloadFile(final long downloadId) {
        Uri file = null;
        // Only a successful download yields a Uri. getDownloadStatus reports 0 for a successful
        // download whose file is missing, so that case returns null as well.
        int statue = getDownloadStatus(downloadId);
        if (statue != DownloadManager.STATUS_SUCCESSFUL) {
            return file;
        }

        // From Honeycomb on, the DownloadManager's Uri is kept when its path names an existing
        // .apk file. Otherwise the local file name column is read and turned into a file Uri.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            file = mDownloadMgr.getUriForDownloadedFile(downloadId);
            boolean find = false;
            File appFile = new File(file.getPath());
            if (appFile.exists() && appFile.getAbsolutePath().endsWith(".apk")) {
                find = true;
            }
            if (!find) {
                Cursor cursor = null;
                try {
                    DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);
                    // 从下载管理器中查询下载好的APK
                    cursor = mDownloadMgr.query(query);
                    if (cursor == null) {
                        return null;
                    }
                    if (!cursor.moveToFirst()) {
                        return null;
                    }
                    String filePath = cursor
                            .getString(cursor
                                    .getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_FILENAME));
                    file = Uri.fromFile(new File(filePath));
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
            return file;
        }

        // --- copy to /sdcard/jj
        FileOutputStream outputStream = null;
        ParcelFileDescriptor.AutoCloseInputStream inputStream = null;
        try {
            ParcelFileDescriptor fd = mDownloadMgr.openDownloadedFile(downloadId);
            inputStream = new ParcelFileDescriptor.AutoCloseInputStream(fd);

            String basePath = Environment.getExternalStorageDirectory().getAbsolutePath().toString();
            basePath += "/jj/" + Calendar.getInstance().getTimeInMillis() + "_" + downloadId
                    + ".apk";
            File output = new File(basePath);
            if (!output.getParentFile().exists()) {
                output.getParentFile().mkdirs();
            }

            // Copy stream
            output.createNewFile();
            outputStream = new FileOutputStream(output);
            int length = -1;
            byte[] buffer = new byte[1024];
            while ((length = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, length);
            }

            file = Uri.fromFile(output);

        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (Exception e) {
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                }
            }
        }
        return file;
    }

    /**
     * GET to the before-download endpoint with package and vc parameters plus HttpUtil's extra
     * headers; the outcome is only logged and never affects the download.
     */
    private void reportBeforeDownload(StoreApp app) {
        AsyncHttpClient httpClient = new AsyncHttpClient();
        httpClient.setMaxConnections(5);
        RequestParams params = new RequestParams();
        params.put("package", app.appPackage);
        params.put("vc", app.appVersionCode);

        httpClient.get(mContext, mBeforeDownloadUrl,
                HttpUtil.getExtraHeader(mContext), params, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int status, Header[] headers, byte[] responseBody) {
                        Log.d(TAG, "Before onSuccess status=" + status);
                    }

                    @Override
                    public void onFailure(int status, Header[] headers, byte[] responseBody, Throwable error) {
                        error.printStackTrace();
                        Log.d(TAG, "Before onFailure status=" + status);
                    }
                });
    }

    /**
     * Same request as reportBeforeDownload, sent to the after-download endpoint.
     */
    private void reportAfterDownload(StoreApp app) {
        AsyncHttpClient httpClient = new AsyncHttpClient();
        httpClient.setMaxConnections(5);
        RequestParams params = new RequestParams();
        params.put("package", app.appPackage);
        params.put("vc", app.appVersionCode);

        httpClient.get(mContext, mAfterDownloadUrl,
                HttpUtil.getExtraHeader(mContext), params, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int status, Header[] headers, byte[] responseBody) {
                        Log.d(TAG, "After onSuccess status=" + status);
                    }

                    @Override
                    public void onFailure(int status, Header[] headers, byte[] responseBody, Throwable error) {
                        error.printStackTrace();
                        Log.d(TAG, "After onFailure status=" + status);
                    }
                });
    }

    /**
     * Returns 0 when there is no row. It also turns STATUS_SUCCESSFUL into 0 when the local file
     * no longer exists, which lets download start over for a deleted file. If reading the file
     * name throws, the file is assumed to exist and the status is kept.
     */
    private int getDownloadStatus(final long downloadId) {
        int status = 0;
        Cursor cursor = null;
        try {
            cursor = query(downloadId);
            if (cursor == null || !cursor.moveToFirst()) {
                return status;
            }

            status = cursor.getInt(cursor
                    .getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
            boolean fileExist = true;
            try {
                String localPath = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
                fileExist = FileUtil.isExist(localPath);
            } catch (Throwable e) {
            }
            if (status == DownloadManager.STATUS_SUCCESSFUL && !fileExist) {
                status = 0;
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return status;
    }

    private int getDownloadReason(final long downloadId) {
        // 0 stands for no row or a cursor that could not be opened; -1 is returned only when
        // reading the row throws.
        int reason = 0;
        Cursor cursor = null;
        try {
            cursor = query(downloadId);
            if (cursor == null || !cursor.moveToFirst()) {
                return reason;
            }

            reason = cursor.getInt(cursor
                    .getColumnIndexOrThrow(DownloadManager.COLUMN_REASON));
        } catch (Exception e) {
            reason = -1;
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return reason;
    }

    /**
     * Removes the DownloadManager entry, deletes the stored id and drops the app from the list, in
     * that order; an exception skips the steps after it and makes the result false.
     */
    public boolean remove(final StoreApp app) {
        boolean ret = false;
        if (app != null) {
            try {
                String url = app.appDownloadUrl;
                long downloadId = getDownloadId(url);
                mDownloadMgr.remove(downloadId);
                StoreBiz.getInstance().deleteDownloadId(url);
                onRemove(app);
                ret = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * SUCCESSFUL counts as downloading, so a completed file still on disk is not fetched again by
     * download.
     */
    private boolean isDownloading(final long downloadId) {
        int status = getDownloadStatus(downloadId);
        if (status == DownloadManager.STATUS_PENDING
                || status == DownloadManager.STATUS_RUNNING
                || status == DownloadManager.STATUS_SUCCESSFUL) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns null instead of throwing when the DownloadManager query fails, and every caller
     * treats null like an empty result.
     */
    private Cursor query(final long downloadId) {
        Cursor cursor = null;
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        try {
            cursor = mDownloadMgr.query(query);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cursor;
    }

    /**
     * Collects invalid apps first and removes them in a second pass, because remove edits the list
     * and doing that inside the first loop would break its iteration. remove takes this same lock
     * again, which Java permits because monitors are reentrant.
     */
    private void checkAndFilter() {
        List<StoreApp> invalidApps = new ArrayList<StoreApp>();
        synchronized (mDownloadStoreApps) {
            for (StoreApp app : mDownloadStoreApps) {
                if (app != null && AppUtil.checkStoreAppInvalid(mContext, app)) {
                    invalidApps.add(app);
                }
            }
            for (StoreApp app : invalidApps) {
                remove(app);
            }
        }
    }
}
