/*
 * Installs itself as the process's default uncaught-exception handler and, on a crash, builds a
 * form post from the app id, device sign, version and stack trace, plus the callback's cookie and
 * runtime pairs. createInstance wires the handler chain. uncaughtException decides whether to
 * report, swallows any failure while reporting, then hands the crash to the handler that was
 * installed before. Reporting runs synchronously on the crashing thread, using NetworkCenter for
 * the Wi-Fi check, SystemUtil for the ids and HttpUtil to read the status.
 */
package com.syvaria.library.statistics;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import com.syvaria.library.tools.CharsetUtil;
import com.syvaria.library.tools.SystemUtil;
import com.syvaria.library.tools.net.HttpRespFd;
import com.syvaria.library.tools.net.HttpUtil;
import com.syvaria.library.tools.net.NetType;
import com.syvaria.library.tools.net.NetworkCenter;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Handles uncaught exceptions: unless the callback's onCrash takes the crash, a report goes to the
 * report URL as a form post, then the handler that was there before runs.
 */
public class CrashReporter implements Thread.UncaughtExceptionHandler
{
    private static final String TAG = "CrashReporter";

    public interface ICrashReporterCallback
    {
        String getKnownCookie();

        List<Pair<String, String>> getRuntimeInfo();

        /**
         * @return true when the crash was handled here and is not to be reported
         */
        boolean onCrash(Thread thread, Throwable ex);
    }

    public static enum CrashReportPolicy
    {
        REPORT_ONLY_WIFI,
    }

    private Context mContext;
    private String mAppId;
    private String mReportUrl;
    private String mVersion;
    private ICrashReporterCallback mCallback;
    private CrashReportPolicy mPolicy;
    private Thread.UncaughtExceptionHandler mPrevHandler;

    /**
     * Makes the reporter the handler of uncaught exceptions. A null appId stands for the app's own
     * id. A reporter made again takes the place of the earlier one.
     */
    public static CrashReporter createInstance(Context context, String appId, String reportUrl, String version,
                                               ICrashReporterCallback callback, CrashReportPolicy policy)
    {
        CrashReporter reporter = new CrashReporter();
        reporter.mContext = context;
        reporter.mAppId = appId != null ? appId : SystemUtil.getGeneralAppId(context);
        reporter.mReportUrl = reportUrl;
        reporter.mVersion = version;
        reporter.mCallback = callback;
        reporter.mPolicy = policy;
        Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
        // When the current default is itself a CrashReporter, its saved predecessor is taken
        // instead, so making reporters again and again never chains one reporter to another and
        // each crash is reported at most once.
        reporter.mPrevHandler = prev instanceof CrashReporter ? ((CrashReporter) prev).mPrevHandler : prev;
        // From here on, every thread without its own handler sends its uncaught exceptions to this
        // reporter.
        Thread.setDefaultUncaughtExceptionHandler(reporter);
        return reporter;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex)
    {
        try
        {
            // A null callback always reports; otherwise onCrash returning true suppresses only the
            // report, not the previous handler.
            if (mCallback == null || !mCallback.onCrash(thread, ex))
            {
                report(ex);
            }
        }
        catch (Throwable e)
        {
            // Any failure in the callback or the network post is only logged, so the previous
            // handler below still gets the original crash.
            Log.w(TAG, "crash report failed", e);
        }
        // With no previous handler, nothing more happens to the crash after reporting.
        if (mPrevHandler != null)
        {
            mPrevHandler.uncaughtException(thread, ex);
        }
    }

    private void report(Throwable ex) throws Exception
    {
        // With REPORT_ONLY_WIFI and no Wi-Fi (mobile or no network at all), the crash is dropped
        // silently; a null policy always reports.
        if (mPolicy == CrashReportPolicy.REPORT_ONLY_WIFI
                && NetworkCenter.getInstance(mContext).getNetType() != NetType.WIFI)
        {
            return;
        }
        // printStackTrace writes the full trace, causes included, into memory so it can go out as
        // a single form field.
        StringWriter stack = new StringWriter();
        ex.printStackTrace(new PrintWriter(stack));

        // Fixed fields come first and runtime pairs are appended after them; a runtime pair may
        // repeat a fixed name, because the list keeps every pair.
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("aid", mAppId));
        params.add(new BasicNameValuePair("mid", SystemUtil.getDeviceSign(mContext)));
        params.add(new BasicNameValuePair("version", mVersion));
        params.add(new BasicNameValuePair("stack", stack.toString()));
        // Cookie and runtime infos are each optional: a null from the callback just leaves them
        // out.
        if (mCallback != null)
        {
            String cookie = mCallback.getKnownCookie();
            if (cookie != null)
            {
                params.add(new BasicNameValuePair("cookie", cookie));
            }
            List<Pair<String, String>> infos = mCallback.getRuntimeInfo();
            if (infos != null)
            {
                for (Pair<String, String> info : infos)
                {
                    params.add(new BasicNameValuePair(info.first, info.second));
                }
            }
        }

        HttpPost post = new HttpPost(mReportUrl);
        // All fields are URL-encoded as UTF-8.
        post.setEntity(new UrlEncodedFormEntity(params, CharsetUtil.DEFAULT_CHARSET_FOR_NET.name()));
        // The post blocks the crashing thread until the server answers; only the status code is
        // read and the body is ignored.
        HttpRespFd fd = new HttpRespFd(new DefaultHttpClient().execute(post));
        Log.d(TAG, "crash report status=" + HttpUtil.getHttpRespStatusCode(fd));
    }
}
