/*
 * Shared Robolectric base for the store tests. It provides a class-level server that collects
 * report lines, per-test cleanup of the app's singletons, and helpers that set the network,
 * install packages, open the store page and wait for results from other threads. Tests wait
 * through waitFor or waitForReport, which idle the main looper over and over, so posted callbacks
 * run while background threads reach the server. Every access to sServer.reports locks that list,
 * because the server appends to it from other threads.
 */
package com.syvaria.store;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.syvaria.common.sdk.oem.OemManager;
import com.syvaria.library.tools.net.NetworkCenter;
import com.syvaria.store.biz.StoreBiz;
import com.syvaria.store.foundation.AppDownloader;
import com.syvaria.store.foundation.AppStoreFilter;
import com.syvaria.store.foundation.AppUpgrader;
import com.syvaria.store.foundation.StoreAppInfoFetcher;
import com.syvaria.store.ui.StoreActivity;
import com.syvaria.stubs.StoreServer;
import com.syvaria.v3.webengine.SyvariaWebView;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric starts StoreApplication from the manifest before each test. The store server
 * stand-in from stubs/ runs for each test class. The app's singletons outlive Robolectric's
 * application, so they are dropped after each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StoreTestBase {

    /**
     * Started once per test class and shared by its tests. A test that stops it must start it
     * again on the same port before it ends, or later tests and stopServer fail.
     */
    protected static StoreServer sServer;

    @BeforeClass
    public static void startServer() throws Exception {
        sServer = StoreServer.start(StoreServer.PORT, StoreServer.CATALOG);
    }

    @AfterClass
    public static void stopServer() {
        sServer.stop();
    }

    @After
    public void dropSingletons() {
        // unprepare is called while the upgrader instance still exists, before the loop below
        // clears its sInstance.
        AppUpgrader.unprepare();
        // Each listed class keeps its singleton in a static sInstance field. Clearing it makes the
        // next test's getInstance build a new object for that test's application instead of
        // reusing one bound to the old application.
        for (Class<?> c : new Class<?>[] {StoreBiz.class, AppUpgrader.class, StoreConfig.class, AppDownloader.class,
                StoreAppInfoFetcher.class, NetworkCenter.class, OemManager.class}) {
            ReflectionHelpers.setStaticField(c, "sInstance", null);
        }
        // AppStoreFilter keeps its singleton in a field named _instance, so it is cleared on its
        // own.
        ReflectionHelpers.setStaticField(AppStoreFilter.class, "_instance", null);
        // Emptied so that waitForReport in the next test cannot match a line left by this one.
        synchronized (sServer.reports) {
            sServer.reports.clear();
        }
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    protected static void setNetwork(int type) {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A negative type clears the active network, which is how tests go offline. Any other type
        // becomes a connected active network of that type.
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Opens the store screen after its first-use question, and gives its page. */
    protected static SyvariaWebView openStore() {
        // The first-use question is marked answered before the activity is built. The page
        // returned is the top of the activity's web view stack.
        StoreConfig.getInstance().setFirstUseAlerted();
        return Robolectric.buildActivity(StoreActivity.class).setup().get().getWebViewStack().peek();
    }

    /** The page's last script or URL. */
    protected static String lastLoaded(SyvariaWebView webView) {
        return shadowOf(webView).getLastLoadedUrl();
    }

    /** Installs a package with a launcher activity, as the upgrade check looks for them. */
    protected static void installApp(String pn, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = pn;
        info.versionCode = versionCode;
        info.versionName = "v" + versionCode;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pn;
        // Registers the package, then a Main activity with a MAIN/LAUNCHER filter, so lookups for
        // launchable apps find it. addIntentFilterForActivity declares a checked exception, which
        // is rethrown as an AssertionError.
        shadowOf(app().getPackageManager()).installPackage(info);
        ComponentName main = new ComponentName(pn, pn + ".Main");
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter("android.intent.action.MAIN");
        filter.addCategory("android.intent.category.LAUNCHER");
        try {
            shadowOf(app().getPackageManager()).addIntentFilterForActivity(main, filter);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper until the condition holds, for at most about ten seconds. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        // Each round idles the main looper before testing the condition, so callbacks posted by
        // worker threads get to run. An interrupt stops waiting early and ends in the same timeout
        // failure.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                break;
            }
        }
        fail("timed out waiting for " + what);
    }

    /** Waits for the report line that starts with prefix, and returns it. */
    protected static String waitForReport(String prefix) {
        // A one-element array lets the lambda hand out the matched line. The first line in list
        // order that has the prefix wins.
        String[] found = new String[1];
        waitFor("report " + prefix, () -> {
            synchronized (sServer.reports) {
                for (String line : sServer.reports) {
                    if (line.startsWith(prefix)) {
                        found[0] = line;
                        return true;
                    }
                }
            }
            return false;
        });
        return found[0];
    }
}
