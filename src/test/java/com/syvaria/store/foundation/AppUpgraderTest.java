/*
 * Drives AppUpgrader's periodic upgrade check against the test server, reading its private handler
 * thread, try count and upload task by reflection. advance moves Robolectric's clock on the main
 * looper, then runs whatever came due on the upgrader's own looper, so delayed checks fire without
 * real waiting. The tests cover a successful check that stores the list and calls the page back,
 * reuse of the saved list after a restart, sending only on Wi-Fi, package filter patterns, and a
 * retry delay that grows by ten minutes per failed try.
 */
package com.syvaria.store.foundation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;

import com.syvaria.store.StoreConfig;
import com.syvaria.store.StoreTestBase;
import com.syvaria.store.biz.StoreBiz;
import com.syvaria.store.foundation.jsi.StoreAppJavascriptInterface;
import com.syvaria.v3.webengine.SyvariaWebView;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class AppUpgraderTest extends StoreTestBase {

    private static final long TEN_MINUTES = 10 * 60 * 1000L;

    private static Looper upgraderLooper() {
        // The upgrader's work runs on the Looper of this private HandlerThread.
        return ((HandlerThread) ReflectionHelpers.getField(AppUpgrader.getInstance(), "mThread")).getLooper();
    }

    /** Moves Robolectric's clock on, and lets the upgrader's thread run what came due. */
    private static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        shadowOf(upgraderLooper()).idle();
    }

    private static int tryCount() {
        return ReflectionHelpers.getField(AppUpgrader.getInstance(), "mTryCount");
    }

    private static long nextCheckIn() {
        // Time until the earliest task queued on the upgrader's looper, counted from Robolectric's
        // current uptime.
        return shadowOf(upgraderLooper()).getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis();
    }

    @Test
    public void checkOnWifiListsNewerVersionsAndTellsThePage() {
        setNetwork(ConnectivityManager.TYPE_WIFI);
        installApp("com.example.notes", 1);
        installApp("com.example.weather", 12);
        SyvariaWebView page = openStore();
        StoreAppJavascriptInterface storeApp =
                (StoreAppJavascriptInterface) shadowOf(page).getJavascriptInterface("store.app");
        storeApp.registerUpgradeCallback("onUpgrades");

        // After the first check, only notes, installed at version 1, is listed. The server's
        // version 3 record is also stored, while weather at version 12 stays out of the count.
        advance(5000);
        waitFor("upgrade list", () -> storeApp.getUpgradeStoreCount() == 1);
        assertTrue(storeApp.getUpgradeStoreAppInfo().contains("\"package\":\"com.example.notes\""));
        assertTrue(StoreConfig.getInstance().getUpgradeAppJson().startsWith("{\"status\":1,"));
        assertNotNull(StoreBiz.getInstance().queryStoreApp("com.example.notes", 3));
        waitFor("upgrade callback", () -> "javascript:onUpgrades()".equals(lastLoaded(page)));

        // Simulates a restart while offline. The new instance must take its count of 1 from the
        // list saved in StoreConfig, since no check can run without a network.
        AppUpgrader.unprepare();
        ReflectionHelpers.setStaticField(AppUpgrader.class, "sInstance", null);
        setNetwork(-1);
        AppUpgrader.prepare(app(), true);
        assertEquals(1, AppUpgrader.getInstance().getUpgradeCount());
        setNetwork(ConnectivityManager.TYPE_WIFI);
        advance(5000);
        // After a successful check the next one is more than 23 × 6 ten-minute steps away, that is
        // more than 23 hours.
        assertTrue(nextCheckIn() > 23 * 6 * TEN_MINUTES);
    }

    @Test
    public void checkSendsOnlyOnWifiLeavesFilteredPackagesOutAndRetriesLater() {
        for (String pn : new String[] {"com.example.notes", "com.example.chess", "com.example.weather", "org.sample.game"}) {
            installApp(pn, 1);
        }
        Object filter = ReflectionHelpers.getField(AppUpgrader.getInstance(), "mFilter");
        // Marks the filter as loaded and adds patterns to it directly. The leading, middle and
        // trailing wildcards should each exclude one installed package.
        ReflectionHelpers.setField(filter, "isInited", true);
        ((List<String>) ReflectionHelpers.getField(filter, "mFilterPackages"))
                .addAll(Arrays.asList("*.chess", "com.*.weather", "org.sample.*"));
        ReflectionHelpers.setField(AppUpgrader.getInstance(), "mUploadUrl", "http://127.0.0.1:18766/report/upgrade");
        Runnable check = ReflectionHelpers.getField(AppUpgrader.getInstance(), "UPLOAD_TASK");
        Handler handler = ReflectionHelpers.getField(AppUpgrader.getInstance(), "mWorkHandler");

        // On mobile data the upload task must not be left queued on the work handler.
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        advance(5000);
        assertFalse(handler.hasCallbacks(check));

        setNetwork(ConnectivityManager.TYPE_WIFI);
        // Once on Wi-Fi, preparing again lets a check be scheduled and sent.
        AppUpgrader.prepare(app(), true);
        advance(5000);
        String sent = waitForReport("upgrade content=");
        // Packages go out as "name,versionCode" strings, and none of the three filtered packages
        // may appear.
        assertTrue(sent, sent.contains("\"com.example.notes,1\"") && sent.contains("\"sdk\":35}"));
        assertFalse(sent, sent.contains("chess") || sent.contains("weather") || sent.contains("org.sample"));
        // An answer without status 1 counts as a failure. The try count becomes 1 and the next
        // check is one ten-minute step away.
        waitFor("retry after an answer without status 1", () -> tryCount() == 1);
        assertEquals(TEN_MINUTES, nextCheckIn());

        // A path that makes the next request fail gives a second failure and puts the next check 2
        // × 10 minutes away, so the delay is the try count times ten minutes.
        ReflectionHelpers.setField(AppUpgrader.getInstance(), "mUploadUrl", "http://127.0.0.1:18766/api/app/none");
        advance(TEN_MINUTES);
        waitFor("retry after a failed request", () -> tryCount() == 2);
        assertEquals(2 * TEN_MINUTES, nextCheckIn());
    }
}
