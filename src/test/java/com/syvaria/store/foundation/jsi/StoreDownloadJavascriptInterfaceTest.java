/*
 * Tests the store.download object, through which the store page starts, queries, installs and
 * cancels APK downloads with the system DownloadManager. It also covers the completion broadcast
 * and rebuilding the downloader after a restart. A DownloadManager shadow answers queries with the
 * columns the interface reads, and a static map supplies each finished download's file. Before
 * each test one app record for URL is stored, the id counter is reset and the page is opened.
 * StoreBiz links each URL to its download id.
 */
package com.syvaria.store.foundation.jsi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.syvaria.store.StoreTestBase;
import com.syvaria.store.biz.StoreBiz;
import com.syvaria.store.biz.model.StoreApp;
import com.syvaria.store.foundation.AppDownloader;
import com.syvaria.v3.webengine.SyvariaWebView;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * Puts the shadow below in place of Robolectric's default for DownloadManager in every test of
 * this class.
 */
@Config(shadows = StoreDownloadJavascriptInterfaceTest.DownloadManagerShadow.class)
public class StoreDownloadJavascriptInterfaceTest extends StoreTestBase {

    private static final String URL = "http://127.0.0.1:18766/apk/com.example.notes-3.apk";

    /** Robolectric's DownloadManager, with the reason and local file columns that its query lacks. */
    @Implements(DownloadManager.class)
    public static class DownloadManagerShadow extends ShadowDownloadManager {
        /**
         * Local file path for each download id, filled by finish. An id with no entry gives a null
         * file column. The map is static, so its entries outlive a single test.
         */
        static final Map<Long, String> FILES = new HashMap<>();

        @Implementation
        @Override
        protected Cursor query(DownloadManager.Query query) {
            MatrixCursor cursor = new MatrixCursor(new String[] {DownloadManager.COLUMN_ID,
                    DownloadManager.COLUMN_STATUS, DownloadManager.COLUMN_REASON,
                    DownloadManager.COLUMN_TOTAL_SIZE_BYTES, DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR,
                    DownloadManager.COLUMN_LOCAL_FILENAME});
            for (long id : (long[]) ReflectionHelpers.getField(query, "mIds")) {
                DownloadManager.Request request = getRequest(id);
                if (request != null) {
                    ShadowRequest shadow = Shadow.extract(request);
                    // Values follow the column order of the array above.
                    cursor.addRow(new Object[] {id, shadow.getStatus(), 0, shadow.getTotalSize(),
                            shadow.getBytesSoFar(), FILES.get(id)});
                }
            }
            return cursor;
        }
    }

    private ShadowDownloadManager mDownloadShadow;
    private SyvariaWebView mPage;
    private StoreDownloadJavascriptInterface mStoreDownload;

    @Before
    public void knowTheApp() {
        // The record ties URL to com.example.notes version 3, the package and version that the
        // download reports carry.
        StoreBiz.getInstance().insertStoreApp(StoreApp.convertToStoreApp("{\"name\":\"Notes\",\"package\":"
                + "\"com.example.notes\",\"iconurl\":\"\",\"versioncode\":3,\"downloadurl\":\"" + URL + "\"}"));
        mDownloadShadow = Shadow.extract(app().getSystemService(Context.DOWNLOAD_SERVICE));
        // Robolectric counts download ids from 0, a device from 1
        ReflectionHelpers.setStaticField(ShadowDownloadManager.class, "queueCounter", 0L);
        mPage = openStore();
        mStoreDownload = (StoreDownloadJavascriptInterface) shadowOf(mPage).getJavascriptInterface("store.download");
    }

    private ShadowDownloadManager.ShadowRequest request(long id) {
        return Shadow.extract(mDownloadShadow.getRequest(id));
    }

    /**
     * Marks a download finished and gives it a fresh temp file as its local file, so install has
     * an APK to open.
     */
    private long finish(long id) throws Exception {
        File apk = File.createTempFile("notes", ".apk");
        DownloadManagerShadow.FILES.put(id, apk.getPath());
        request(id).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        return id;
    }

    @Test
    public void pageDownloadsQueriesInstallsAndCancels() throws Exception {
        StoreAppJavascriptInterface storeApp =
                (StoreAppJavascriptInterface) shadowOf(mPage).getJavascriptInterface("store.app");
        storeApp.registerDownloadCallback("onDownloads");

        // The first call queues one request and stores its id under the URL. Its report must carry
        // a non-null mid and the store's aid, and the page's download callback must fire.
        assertTrue(mStoreDownload.downloadApkFile(URL, false));
        long id = StoreBiz.getInstance().queryDownloadId(URL);
        assertEquals(1, mDownloadShadow.getRequestCount());
        String report = waitForReport("download_before package=com.example.notes vc=3 jj_mid=");
        assertTrue(report, report.endsWith(" jj_aid=com.syvaria.store") && !report.contains("jj_mid=null"));
        waitFor("download callback", () -> "javascript:onDownloads()".equals(lastLoaded(mPage)));
        assertEquals(1, storeApp.getDownloadTaskCount());
        assertTrue(storeApp.getDownloadStoreAppInfo().contains("\"package\":\"com.example.notes\""));

        request(id).setStatus(DownloadManager.STATUS_RUNNING);
        request(id).setTotalSize(2048);
        request(id).setBytesSoFar(512);
        // A second call for a running download reuses the stored id and queues no new request.
        assertTrue(mStoreDownload.downloadApkFile(URL, false));
        assertEquals(id, StoreBiz.getInstance().queryDownloadId(URL));
        assertEquals(1, mDownloadShadow.getRequestCount());
        assertEquals(DownloadManager.STATUS_RUNNING, mStoreDownload.getDownloadStatus(URL));
        assertEquals(0, mStoreDownload.getDownloadReason(URL));

        assertTrue(mStoreDownload.queryDownloadTask(URL, "task"));
        String succeed = "javascript:task.succeed(" + JSONObject.quote(URL) + ",";
        assertTrue(lastLoaded(mPage), lastLoaded(mPage).startsWith(succeed));
        // The second succeed argument is a JSON string that holds the task object. Wrapping it in
        // {"t":...} lets JSONObject unquote it, and that string is then parsed as the task; the
        // substring drops the closing parenthesis.
        JSONObject task = new JSONObject(new JSONObject("{\"t\":" + lastLoaded(mPage)
                .substring(succeed.length(), lastLoaded(mPage).length() - 1) + "}").getString("t"));
        assertEquals(DownloadManager.STATUS_RUNNING, task.getInt("status"));
        assertEquals(2048, task.getInt("totalSize"));
        assertEquals(512, task.getInt("downloadSize"));
        String unknown = "http://127.0.0.1:18766/apk/unknown.apk";
        // A URL with no stored id makes the call return false and report failed with -1. An id the
        // DownloadManager doesn't hold returns true but still reports failed with -1, and its
        // status and reason read as 0.
        assertFalse(mStoreDownload.queryDownloadTask(unknown, "task"));
        assertEquals("javascript:task.failed(" + JSONObject.quote(unknown) + ", -1)", lastLoaded(mPage));
        StoreBiz.getInstance().insertDownloadId(unknown, id + 100);
        assertTrue(mStoreDownload.queryDownloadTask(unknown, "lost"));
        assertEquals("javascript:lost.failed(" + JSONObject.quote(unknown) + ", -1)", lastLoaded(mPage));
        assertEquals(0, mStoreDownload.getDownloadStatus(unknown));
        assertEquals(0, mStoreDownload.getDownloadReason(unknown));

        // Install refuses while the download is running. Once it has finished, the activity opens
        // the package installer on the local file.
        assertFalse(mStoreDownload.installApk(URL));
        finish(id);
        assertTrue(mStoreDownload.installApk(URL));
        Intent installer = shadowOf((Activity) mPage.getContext()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals(Uri.fromFile(new File(DownloadManagerShadow.FILES.get(id))), installer.getData());

        // Cancel removes the request, forgets the stored id, so queryDownloadId gives -1, and
        // drops the task from the page's count.
        assertTrue(mStoreDownload.cancelDownloadApk(URL));
        assertEquals(0, mDownloadShadow.getRequestCount());
        assertEquals(-1, StoreBiz.getInstance().queryDownloadId(URL));
        assertEquals(0, storeApp.getDownloadTaskCount());
    }

    @Test
    public void finishedDownloadIsReportedAndOpensTheInstaller() throws Exception {
        mStoreDownload.downloadApkFile(URL, false);
        long id = finish(StoreBiz.getInstance().queryDownloadId(URL));

        // A completion for an id the store never queued must not open the installer. waitForReport
        // idles the main looper, which delivers this broadcast before the check.
        app().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id + 100));
        waitForReport("download_before ");
        assertNull(shadowOf(app()).getNextStartedActivity());

        app().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        // A completion for the store's own id sends the after-download report and starts the
        // installer from the application context.
        waitForReport("download_after package=com.example.notes vc=3 ");
        Intent installer = shadowOf(app()).getNextStartedActivity();
        assertEquals(Uri.fromFile(new File(DownloadManagerShadow.FILES.get(id))), installer.getData());
    }

    @Test
    public void pendingDownloadIsListedAgainAfterARestart() {
        mStoreDownload.downloadApkFile(URL, false);
        // Dropping the downloader singleton acts as a restart. The new instance must rebuild its
        // pending list, URL included, from what was stored.
        ReflectionHelpers.setStaticField(AppDownloader.class, "sInstance", null);
        assertEquals(1, AppDownloader.getInstance().getDownloadCount());
        assertEquals(URL, AppDownloader.getInstance().getDownloadApps().get(0).appDownloadUrl);
    }
}
