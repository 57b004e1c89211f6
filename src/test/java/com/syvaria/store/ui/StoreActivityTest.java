/*
 * Drives StoreActivity under Robolectric against the loopback store server. It covers the
 * first-use network prompt, links kept in a stack of pages or sent out to other apps, the APP_INFO
 * intent, and the error hint chosen by network state. It also covers full screen set through the
 * JavaScript bridge and assets served under a cache policy. Each test builds a fresh activity. The
 * prompt shows only while first use is unrecorded; accepting it or calling setFirstUseAlerted
 * records it, and a later launch then loads at once.
 */
package com.syvaria.store.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.syvaria.store.R;
import com.syvaria.store.StoreConfig;
import com.syvaria.store.StoreTestBase;
import com.syvaria.store.foundation.jsi.StoreAppJavascriptInterface;
import com.syvaria.store.foundation.jsi.StoreDownloadJavascriptInterface;
import com.syvaria.v3.webengine.JsDataCache;
import com.syvaria.v3.webengine.SyvariaWebView;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class StoreActivityTest extends StoreTestBase {

    /**
     * Port 18766 is the default that the stub StoreServer listens on.
     */
    private static final String SITE = "http://127.0.0.1:18766/store/index.html";
    private static final String APP_INFO = "http://127.0.0.1:18766/store/app_info.html";

    @Test
    public void firstOpenAsksThenLoadsTheStoreInStackedPages() throws Exception {
        StoreActivity activity = Robolectric.buildActivity(StoreActivity.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        String question = ((TextView) dialog.findViewById(R.id.v3_id_text_alert_info)).getText().toString();
        assertEquals(activity.getString(R.string.use_network_alert), question);
        // No page exists until the prompt is answered.
        assertTrue(activity.getWebViewStack().isEmpty());

        dialog.findViewById(R.id.v3_id_btn_ok).performClick();
        SyvariaWebView page = activity.getWebViewStack().peek();
        assertEquals(SITE, lastLoaded(page));
        assertTrue(shadowOf(page).getJavascriptInterface("store.app") instanceof StoreAppJavascriptInterface);
        assertTrue(shadowOf(page).getJavascriptInterface("store.download") instanceof StoreDownloadJavascriptInterface);
        // Reads the page straight from the server so the output shows what the store served.
        System.out.println("store screen: asked \"" + question + "\", then loaded " + lastLoaded(page)
                + " with store.app and store.download; the page holds:\n"
                + new String(new URL(SITE).openStream().readAllBytes(), StandardCharsets.UTF_8));

        // A link on the store host is handled in the app by pushing a second page, so the stack
        // grows from 1 to 2.
        assertTrue(page.getSyvariaWebViewClient().shouldOverrideUrlLoading(page, APP_INFO));
        assertEquals(2, activity.getWebViewStack().size());
        assertEquals(APP_INFO, lastLoaded(activity.getWebViewStack().peek()));
        // A link to another host is still consumed, but it leaves the stack at 2 and goes out as
        // an intent carrying that URL.
        assertTrue(page.getSyvariaWebViewClient().shouldOverrideUrlLoading(page, "https://example.org/"));
        assertEquals(2, activity.getWebViewStack().size());
        assertEquals("https://example.org/", shadowOf(activity).getNextStartedActivity().getDataString());
        // Back pops only the top page; with one page left, the activity keeps running.
        activity.onBackPressed();
        assertEquals(1, activity.getWebViewStack().size());
        assertFalse(activity.isFinishing());

        // No click is needed this time, because the first test's OK click recorded first use.
        StoreActivity again = Robolectric.buildActivity(StoreActivity.class).setup().get();
        assertEquals(SITE, lastLoaded(again.getWebViewStack().peek()));
    }

    @Test
    public void cancelOnTheFirstOpenFinishes() {
        StoreActivity activity = Robolectric.buildActivity(StoreActivity.class).setup().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.v3_id_btn_cancel).performClick();
        assertTrue(activity.isFinishing());
        assertTrue(activity.getWebViewStack().isEmpty());
    }

    @Test
    public void appInfoIntentSavesTheAppAndLoadsItsPage() {
        // Marks first use as recorded so that no prompt holds up loading.
        StoreConfig.getInstance().setFirstUseAlerted();
        Intent intent = new Intent("com.syvaria.store.APP_INFO")
                .putExtra("packageName", "com.example.chess").putExtra("versionCode", 5);
        StoreActivity activity = Robolectric.buildActivity(StoreActivity.class, intent).setup().get();
        assertEquals(APP_INFO, lastLoaded(activity.getWebViewStack().peek()));
        // The page reads this exact JSON, spacing included, from JsDataCache under "app_info".
        assertEquals("{\"package\":\"com.example.chess\", \"versioncode\":5}",
                JsDataCache.getInstance().getJsData("app_info"));

        // The same intent with versionCode 0 no longer opens app info and falls back to the store
        // home page.
        intent.putExtra("versionCode", 0);
        activity = Robolectric.buildActivity(StoreActivity.class, intent).setup().get();
        assertEquals(SITE, lastLoaded(activity.getWebViewStack().peek()));
    }

    @Test
    public void loadErrorShowsTheHintForTheNetwork() {
        SyvariaWebView page = openStore();
        StoreActivity activity = (StoreActivity) page.getContext();
        TextView hint = activity.findViewById(R.id.text_error_hint);

        // Both errors use code -2 (WebViewClient.ERROR_HOST_LOOKUP), so only the network state
        // decides which hint is shown.
        setNetwork(-1);
        page.getSyvariaWebViewClient().onReceivedError(page, -2, "offline", SITE);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_error).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.layout_webview_container).getVisibility());
        assertEquals(activity.getString(R.string.web_err_network_error), hint.getText().toString());

        setNetwork(ConnectivityManager.TYPE_WIFI);
        page.getSyvariaWebViewClient().onReceivedError(page, -2, "failed", SITE);
        assertEquals(activity.getString(R.string.web_err_error), hint.getText().toString());
    }

    @Test
    public void pageSetsAndClearsFullScreenFromItsBridgeThread() throws Exception {
        SyvariaWebView page = openStore();
        StoreActivity activity = (StoreActivity) page.getContext();
        // The bridge is found under "syvaria.webview" and called by reflection; setAccessible lets
        // the call through even when its class isn't public.
        Object bridge = shadowOf(page).getJavascriptInterface("syvaria.webview");
        Method setSystemUIStatus = bridge.getClass().getMethod("setSystemUIStatus", boolean.class);
        setSystemUIStatus.setAccessible(true);

        // Passing false must turn full screen on and true must turn it off, so the second pass
        // undoes the first.
        for (boolean show : new boolean[] {false, true}) {
            // The call comes from a separate thread, as page bridges run off the main thread. The
            // window change therefore lands later and is polled with waitFor rather than asserted
            // right after join.
            Thread bridgeThread = new Thread(() -> {
                try {
                    setSystemUIStatus.invoke(bridge, show);
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            });
            bridgeThread.start();
            bridgeThread.join();
            waitFor("full screen " + !show, () -> ((activity.getWindow().getAttributes().flags
                    & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0) == !show);
        }
    }

    @Test
    public void cachePolicyServesListedUrlsFromAssets() throws Exception {
        SyvariaWebView page = openStore();
        File policy = File.createTempFile("policy", ".txt");
        // The policy file holds one URL prefix after an empty line.
        Files.write(policy.toPath(), "\nhttp://127.0.0.1:18766/cached/\n".getBytes(StandardCharsets.UTF_8));
        page.setCachePolicy("file://" + policy.getPath(), "asset://store/store_cache_policy.txt", "store/");

        WebView view = page;
        // A URL under a listed prefix whose file exists in the asset folder gets a response. A
        // missing file or an unlisted prefix gives null, which leaves the request to the network.
        assertNotNull(page.getSyvariaWebViewClient().shouldInterceptRequest(view, "http://127.0.0.1:18766/cached/store_filter"));
        assertNull(page.getSyvariaWebViewClient().shouldInterceptRequest(view, "http://127.0.0.1:18766/cached/missing.js"));
        assertNull(page.getSyvariaWebViewClient().shouldInterceptRequest(view, "http://127.0.0.1:18766/store/store_filter"));
    }
}
