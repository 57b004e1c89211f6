/*
 * Exercises the store application's startup and its configuration helpers under Robolectric.
 * Starting the application must set up the shared singletons, the store database and the wake
 * service, and the manifest must route the wake broadcast to its receiver. Two tests cover lookup
 * order. StoreConfig answers from saved preferences first, then from a system file read by
 * NamedValueReader, then from defaults. FlatConfigUtil takes the first source in its list that can
 * be read.
 */
package com.syvaria.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.syvaria.library.tools.FlatConfigUtil;

import com.syvaria.store.biz.StoreBiz;
import com.syvaria.store.biz.StoreDB;
import com.syvaria.store.biz.model.StoreApp;
import com.syvaria.store.foundation.AppStoreFilter;
import com.syvaria.store.foundation.AppUpgrader;
import com.syvaria.store.foundation.wake.WakeAppReceiver;
import com.syvaria.store.foundation.wake.WakeConsts;
import com.syvaria.store.foundation.wake.WakeService;
import com.syvaria.v3.AppEnv;
import com.syvaria.v3.utils.NamedValueReader;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class StoreApplicationTest extends StoreTestBase {

    @Test
    public void startPreparesTheStoreAndStartsTheWakeService() {
        StoreApplication application = (StoreApplication) app();
        assertTrue(application.isMainProcess());
        assertEquals(application, AppEnv.application);
        assertNotNull(AppStoreFilter.getInstance());
        assertNotNull(AppUpgrader.getInstance());

        StoreApp app = new StoreApp();
        app.appPackage = "com.example.notes";
        app.appVersionCode = 3;
        // Inserting a record returns true, and it can then be found by package and version code.
        assertTrue(StoreBiz.getInstance().insertStoreApp(app));
        assertEquals("com.example.notes", StoreBiz.getInstance().queryStoreApp("com.example.notes", 3).appPackage);
        app.appVersionCode = 4;
        StoreBiz.getInstance().insertStoreApp(app);
        // After a second insert of the same package at version 4, the database's update count is
        // 2. It is read through StoreBiz's private mStoreDb field.
        assertEquals(2, ((StoreDB) ReflectionHelpers.getField(StoreBiz.getInstance(), "mStoreDb")).queryUpdateStoreAppCount());

        // The first service the application started must be the wake service.
        Intent started = shadowOf(application).getNextStartedService();
        assertEquals(WakeService.class.getName(), started.getComponent().getClassName());

        // With no running processes listed, the process name can't be looked up. A new application
        // attached to the same context must still count as the main process.
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.emptyList());
        StoreApplication unnamed = new StoreApplication();
        unnamed.attachBaseContext(app());
        assertTrue(unnamed.isMainProcess());
    }

    @Test
    public void wakeBroadcastReachesWakeAppReceiver() {
        Intent wake = new Intent(WakeConsts.WAKE_APP_ACION);
        List<BroadcastReceiver> receivers = shadowOf(app()).getReceiversForIntent(wake);
        assertEquals(1, receivers.size());
        assertTrue(receivers.get(0) instanceof WakeAppReceiver);
        app().sendBroadcast(wake);
        // Idling the main looper delivers the queued broadcast before its record is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(wake.getAction(), shadowOf(app()).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void storeConfigTakesPreferencesThenTheSystemFileThenTheDefault() throws Exception {
        StoreConfig config = StoreConfig.getInstance();
        // Defaults: no upgrade JSON and a request time of 0. isFirstUseAlerted() gives true until
        // setFirstUseAlerted() is called and false after, as the last assert shows.
        assertNull(config.getUpgradeAppJson());
        assertEquals(0L, config.getCloudAppRequestTime());
        assertTrue(config.isFirstUseAlerted());

        File system = File.createTempFile("store_config", "");
        Files.write(system.toPath(), "PREF_UPGRADE_APP_JSON=from-system\nPREF_CLOUD_APP_RESP_TIME=42\n".getBytes());
        // Swaps in a reader over a temp file of NAME=value lines, so the getters fall back to it
        // while preferences hold nothing.
        ReflectionHelpers.setField(config, "mNVReader", new NamedValueReader(app(), system.getPath(), ""));
        assertEquals("from-system", config.getUpgradeAppJson());
        assertEquals(42L, config.getCloudAppRequestTime());

        // Values saved through the setters win over the file's "from-system" and 42.
        config.setUpgradeAppJson("from-preferences");
        config.setCloudAppRequestTime(7L);
        config.setFirstUseAlerted();
        assertEquals("from-preferences", config.getUpgradeAppJson());
        assertEquals(7L, config.getCloudAppRequestTime());
        assertFalse(config.isFirstUseAlerted());
    }

    @Test
    public void flatConfigReadsTheFirstReadableSource() throws Exception {
        File file = File.createTempFile("filter", "");
        Files.write(file.toPath(), "com.example.one\ncom.example.two\n".getBytes());
        // The missing file is passed over and the temp file's two lines come back, so the first
        // readable source answers.
        assertEquals(Arrays.asList("com.example.one", "com.example.two"), FlatConfigUtil.linesFromFirst(app(),
                "file:///no/such/filter", "file://" + file.getPath(), "asset://store/store_filter"));
        // The store_filter asset reads as no lines and gives an empty list. When every source
        // fails the result is null instead, so callers must tell the two apart.
        assertEquals(Collections.emptyList(), FlatConfigUtil.linesFromFirst(app(),
                "file:///no/such/filter", "asset://store/store_filter"));
        assertNull(FlatConfigUtil.linesFromFirst(app(), "file:///no/such/filter", "asset://store/no_such_filter"));
    }
}
