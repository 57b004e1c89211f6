/*
 * Checks that AppReceiver reports an app being installed, replaced and removed, and that
 * AppUpgrader keeps its version code in step. Each step fires the broadcast that Android would
 * send and then waits for the report to reach the store server. The steps share one package and
 * must run in this order, because the removal report is compared with the install report.
 */
package com.syvaria.store.foundation.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.syvaria.store.StoreTestBase;
import com.syvaria.store.foundation.AppUpgrader;

import java.util.List;

import org.junit.Test;

public class AppReceiverTest extends StoreTestBase {

    /** Robolectric registers manifest receivers without their data scheme, so the broadcast is
     * handed to the receiver that the manifest names for it. */
    private static void broadcast(String action) {
        Intent intent = new Intent(action, Uri.parse("package:com.example.notes"));
        List<ResolveInfo> receivers = app().getPackageManager().queryBroadcastReceivers(intent, 0);
        // Confirms that the manifest routes this intent to AppReceiver before calling it directly,
        // so a wrong manifest fails here instead of going unnoticed.
        assertEquals(AppReceiver.class.getName(), receivers.get(0).activityInfo.name);
        new AppReceiver().onReceive(app(), intent);
    }

    @Test
    public void installsAndRemovalsAreReported() {
        installApp("com.example.notes", 2);
        broadcast(Intent.ACTION_PACKAGE_ADDED);
        String added = waitForReport("install pn=com.example.notes type=1 vc=2 jj_mid=");
        // When the request lacks the jj_mid header, the server writes "jj_mid=null".
        assertFalse(added, added.contains("jj_mid=null"));
        assertEquals(2, AppUpgrader.getInstance().getVersionCode("com.example.notes"));

        installApp("com.example.notes", 3);
        broadcast(Intent.ACTION_PACKAGE_REPLACED);
        waitForReport("install pn=com.example.notes type=1 vc=3 ");

        shadowOf(app().getPackageManager()).removePackage("com.example.notes");
        broadcast(Intent.ACTION_PACKAGE_REMOVED);
        String removed = waitForReport("install pn=com.example.notes type=2 vc=3 ");
        // Compares everything from " jj_mid=" onward, so both identifying headers must be the same
        // on the install and removal reports.
        assertEquals(added.substring(added.indexOf(" jj_mid=")), removed.substring(removed.indexOf(" jj_mid=")));
        assertEquals(0, AppUpgrader.getInstance().getVersionCode("com.example.notes"));
    }
}
