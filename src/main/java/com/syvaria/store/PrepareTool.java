/*
 * Starts up the store's shared services in a fixed order when the application is created: it
 * records the application in AppEnv, then prepares the OEM manager, the library, logger and crash
 * and event reporters, the store business layer, and finally the app filter and upgrader. Reporter
 * endpoints come from string resources, and both reporters send the same report version.
 */
package com.syvaria.store;

import android.content.Context;
import android.util.Pair;

import com.syvaria.common.sdk.oem.OemManager;
import com.syvaria.library.SyvariaLibrary;
import com.syvaria.library.log.JLogger;
import com.syvaria.library.statistics.CrashReporter;
import com.syvaria.library.statistics.EventReporter;
import com.syvaria.store.biz.StoreBiz;
import com.syvaria.store.foundation.AppStoreFilter;
import com.syvaria.store.foundation.AppUpgrader;
import com.syvaria.v3.AppEnv;
import com.syvaria.v3.IApplication;

import java.util.Arrays;
import java.util.List;

public class PrepareTool
{
    /**
     * Sent as the report version by both the crash reporter and the event reporter.
     */
    private final static String REPORT_VERSION = "1.5";
    
    /**
     * AppEnv.application must be set first, because every later step gets its Context through it.
     * OemManager is prepared before the reporters, and the event reporter's runtime info reads
     * getOemKey.
     */
    public static void prepare(IApplication application)
    {
        // self
        AppEnv.application = application;
        // OEM
        OemManager.prepare(application.getContext());
        // jlib
        initJlib(AppEnv.application.getContext());
        // biz
        initBiz(AppEnv.application.getContext());
        // filter & upgrader
        AppStoreFilter.prepare(AppEnv.application.getContext());
        AppUpgrader.prepare(AppEnv.application.getContext(), true);
    }
    
    private static void initBiz(Context context)
    {
        StoreBiz.prepare(context);
    }
    
    /**
     * The library is initialized before the logger and reporters. The logger is set up only if
     * nothing has initialized it yet, so an earlier setup with another tag stays in place.
     */
    private static void initJlib(Context context)
    {
        SyvariaLibrary.initialize(context);
        if (!JLogger.isInitialized()) {
            JLogger.initialize(context, "store");
        }
        // The reporters take their context from AppEnv rather than from the parameter; both are
        // the same object, because prepare passes AppEnv.application.getContext() in.
        initCrashRepoter(AppEnv.application.getContext());
        initEventReporter(AppEnv.application.getContext());
    }
    
    /*
     * Crash Report
     * */
    private static void initCrashRepoter(Context context) {
        String crashReportUrl = context.getString(R.string.crash_report_url);
        // The callback gives no cookie and no runtime info, and onCrash returns false for every
        // crash.
        CrashReporter.createInstance(context, null, crashReportUrl, 
                REPORT_VERSION, new CrashReporter.ICrashReporterCallback(){

            @Override
            public String getKnownCookie() {
                return null;
            }

            @Override
            public List<Pair<String, String>> getRuntimeInfo() {
                return null;
            }

            @Override
            public boolean onCrash(Thread thread, Throwable ex) {
                return false;
            }
        }, CrashReporter.CrashReportPolicy.REPORT_ONLY_WIFI);
    }
    
    /**
     * Event report
     * */
    private static void initEventReporter(final Context context){
        String eventReportUrl = context.getString(R.string.event_report_url);
        EventReporter.createInstance(context, null, eventReportUrl, REPORT_VERSION,
                new EventReporter.IReportCallback() {
                    
                    @Override
                    public List<Pair<String, String>> getRuntimeInfos() {
                        // Builds a one-entry list pairing oem_type with the current OEM key each
                        // time the reporter asks, so it reflects OemManager at report time rather
                        // than at setup.
                        return Arrays.asList(Pair.create("oem_type", getOemType(context)));
                    }
                }, EventReporter.EventReportPolicy.REPORT_HEADERS_WHEN_NON_WIFI);
    }
    
    /**
     * The context argument is unused; the value comes from the OemManager singleton, which prepare
     * sets up before this reporter is created.
     */
    private static String getOemType(Context context)
    {
        return OemManager.getInstance().getOemKey();
    }
}
