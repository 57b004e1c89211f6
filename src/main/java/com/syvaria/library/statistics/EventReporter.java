/*
 * createInstance copies its arguments into a new reporter and records it as the process-wide
 * instance, so each call replaces the reporter made before it.
 */
package com.syvaria.library.statistics;

import android.content.Context;
import android.util.Pair;

import java.util.List;

/**
 * Holds where and how events are reported: the report URL, the report version, the caller's
 * runtime infos and the policy. Nothing in the app reports an event yet.
 */
public class EventReporter
{
    /**
     * Supplies name/value pairs that describe the running app.
     */
    public interface IReportCallback
    {
        List<Pair<String, String>> getRuntimeInfos();
    }

    public static enum EventReportPolicy
    {
        REPORT_HEADERS_WHEN_NON_WIFI,
    }

    /**
     * Holds the most recently created reporter; each createInstance call overwrites it.
     */
    private static EventReporter sInstance;

    private Context mContext;
    private String mAppId;
    private String mReportUrl;
    private String mVersion;
    private IReportCallback mCallback;
    private EventReportPolicy mPolicy;

    /**
     * A null appId stands for the app's own id.
     */
    public static EventReporter createInstance(Context context, String appId, String reportUrl, String version,
                                               IReportCallback callback, EventReportPolicy policy)
    {
        EventReporter reporter = new EventReporter();
        reporter.mContext = context;
        reporter.mAppId = appId;
        reporter.mReportUrl = reportUrl;
        reporter.mVersion = version;
        reporter.mCallback = callback;
        reporter.mPolicy = policy;
        // Written without synchronization, so when calls race the last caller wins.
        sInstance = reporter;
        return reporter;
    }
}
