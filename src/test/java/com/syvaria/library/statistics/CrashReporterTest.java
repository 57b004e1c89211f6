/*
 * Checks that the default uncaught-exception handler turns a crash on a background thread into a
 * report line on the test server, but only while the active network is Wi-Fi. A crash on mobile
 * data must leave no line with its message among the server's reports.
 */
package com.syvaria.library.statistics;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.ConnectivityManager;

import com.syvaria.store.StoreApplication;
import com.syvaria.store.StoreTestBase;

import org.junit.Test;

public class CrashReporterTest extends StoreTestBase {

    /**
     * Throws on a fresh thread and joins it, so the default handler has run before the caller
     * checks anything. join returns normally, because the exception ends only the worker.
     */
    private static void crashOnAWorkerThread(String message) throws InterruptedException {
        Thread worker = new Thread(() -> {
            throw new IllegalStateException(message);
        }, "worker-crash");
        worker.start();
        worker.join();
    }

    @Test
    public void uncaughtExceptionIsReportedOnWifiOnly() throws Exception {
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashReporter);
        assertTrue(app() instanceof StoreApplication);

        setNetwork(ConnectivityManager.TYPE_WIFI);
        crashOnAWorkerThread("crash on wifi");
        String report = waitForReport("crash aid=com.syvaria.store mid=");
        assertTrue(report, report.contains(" stack=java.lang.IllegalStateException: crash on wifi version=1.5 "));

        setNetwork(ConnectivityManager.TYPE_MOBILE);
        crashOnAWorkerThread("crash on mobile");
        synchronized (sServer.reports) {
            assertFalse(sServer.reports.toString().contains("crash on mobile"));
        }
    }
}
