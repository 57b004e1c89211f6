/*
 * Tests the store.app object that the store page calls from script. It covers questions about the
 * store and installed packages, launching apps, saved page data, and fetching app records from the
 * server. A fetch answers later by loading a javascript: URL that calls succeed or failed on the
 * name the page passed, so the tests wait on the page's last loaded URL. Fetched records are kept
 * through StoreBiz by package and version. getStoreAppInfo gives an empty string when none is
 * usable.
 */
package com.syvaria.store.foundation.jsi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;

import com.syvaria.store.StoreTestBase;
import com.syvaria.store.biz.StoreBiz;
import com.syvaria.store.biz.model.StoreApp;
import com.syvaria.stubs.StoreServer;
import com.syvaria.v3.webengine.SyvariaWebView;

import org.json.JSONObject;
import org.junit.Test;

public class StoreAppJavascriptInterfaceTest extends StoreTestBase {

    private static StoreAppJavascriptInterface storeApp(SyvariaWebView page) {
        return (StoreAppJavascriptInterface) shadowOf(page).getJavascriptInterface("store.app");
    }

    @Test
    public void pageAsksAboutTheStoreAndInstalledApps() {
        SyvariaWebView page = openStore();
        StoreAppJavascriptInterface store = storeApp(page);
        assertEquals(1, store.getProtocolVersion());
        assertTrue(store.getFullScreen());
        assertFalse(store.isFilter("com.example.notes"));
        assertFalse(store.isMiuiPlatform());

        installApp("com.example.notes", 2);
        // An installed package counts only for its exact version code: 2 matches, 3 does not.
        assertTrue(store.isInstalled("com.example.notes", 2));
        assertFalse(store.isInstalled("com.example.notes", 3));
        assertFalse(store.isInstalled("com.example.absent", 1));

        // startApp opens the package's launcher activity, which installApp registered as Main. A
        // package with no such activity gives false.
        assertTrue(store.startApp("com.example.notes"));
        Intent started = shadowOf(app()).getNextStartedActivity();
        assertEquals("com.example.notes.Main", started.getComponent().getClassName());
        assertFalse(store.startApp("com.example.absent"));

        store.saveJsData("cart", "[1,2]");
        assertEquals("[1,2]", store.getJsData("cart"));

        // Starts an ACTION_SEARCH activity carrying the term under SearchManager.QUERY.
        store.startXiaomiStore("chess");
        Intent search = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEARCH, search.getAction());
        assertEquals("chess", search.getStringExtra(SearchManager.QUERY));
    }

    @Test
    public void fetchedAppIsStoredAnsweredAndDeleted() throws Exception {
        SyvariaWebView page = openStore();
        StoreAppJavascriptInterface store = storeApp(page);
        // With nothing stored the answer is the empty string, not null.
        assertEquals("", store.getStoreAppInfo("com.example.weather", 12));

        // Returns true once the request is started. The result shows up later as a call to
        // info.succeed.
        assertTrue(store.fetchStoreAppInfo("com.example.weather", 12, "info"));
        waitFor("succeed", () -> lastLoaded(page).startsWith("javascript:info.succeed("));
        JSONObject stored = new JSONObject(store.getStoreAppInfo("com.example.weather", 12));
        assertEquals("Weather", stored.getString("name"));
        // The type from the server appears both in the JSON given to the page and in the stored
        // record.
        assertEquals(2, stored.getInt("type"));
        assertEquals(2, StoreBiz.getInstance().queryStoreApp("com.example.weather", 12).appType);

        assertTrue(store.deleteStoreAppInfo("com.example.weather"));
        assertEquals("", store.getStoreAppInfo("com.example.weather", 12));
        // A second delete finds no record and returns false.
        assertFalse(store.deleteStoreAppInfo("com.example.weather"));
    }

    @Test
    public void fetchFailsForAnUnknownAppAndWhenTheServerIsDown() throws Exception {
        SyvariaWebView page = openStore();
        StoreAppJavascriptInterface store = storeApp(page);
        store.fetchStoreAppInfo("com.example.absent", 1, "info");
        // An app the server doesn't know fails with -1003. A server that can't be reached fails
        // with -1002.
        waitFor("-1003", () -> "javascript:info.failed(-1003)".equals(lastLoaded(page)));

        sServer.stop();
        try {
            store.fetchStoreAppInfo("com.example.notes", 3, "down");
            waitFor("-1002", () -> "javascript:down.failed(-1002)".equals(lastLoaded(page)));
        } finally {
            // Restarted in finally so that later tests in the class, and stopServer, find a
            // running server.
            sServer = StoreServer.start(StoreServer.PORT, StoreServer.CATALOG);
        }
    }

    @Test
    public void storedRecordWithASpaceInItsUrlIsFetchedAgain() {
        SyvariaWebView page = openStore();
        StoreAppJavascriptInterface store = storeApp(page);
        StoreApp cached = new StoreApp();
        cached.appPackage = "com.example.notes";
        cached.appVersionCode = 3;
        cached.appDownloadUrl = "http://127.0.0.1:18766/apk/notes 3.apk";
        StoreBiz.getInstance().insertStoreApp(cached);
        // A stored record whose download URL holds a space is not handed to the page, so the app
        // reads as not stored.
        assertEquals("", store.getStoreAppInfo("com.example.notes", 3));

        // Fetching again replaces the record with the server's download URL, and nothing is left
        // stored under the old URL.
        store.fetchStoreAppInfo("com.example.notes", 3, "info");
        waitFor("succeed", () -> lastLoaded(page).startsWith("javascript:info.succeed("));
        assertEquals("http://127.0.0.1:18766/apk/com.example.notes-3.apk",
                StoreBiz.getInstance().queryStoreApp("com.example.notes", 3).appDownloadUrl);
        assertNull(StoreBiz.getInstance().queryStoreApp("http://127.0.0.1:18766/apk/notes 3.apk"));
    }
}
