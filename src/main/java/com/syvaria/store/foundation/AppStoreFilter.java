/*
 * Loads a list of package names once and answers whether a given package is on it. prepare builds
 * the shared instance, which reads its lines through FlatConfigUtil.linesFromFirst, given a system
 * etc file path followed by a bundled asset path. getInstance returns null until prepare has run.
 */
package com.syvaria.store.foundation;

import android.content.Context;
import android.text.TextUtils;

import com.syvaria.library.tools.FlatConfigUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AppStoreFilter {

    private static final String SYVARIA_ETC_STORE_FILTER = "file:///system/etc/syvaria/store_filter";
    private static final String SYVARIA_ASSET_STORE_FILTER = "asset://store/store_filter";

    private static final Object _instanceLocker = new Object();
    private static AppStoreFilter _instance = null;

    private Context mContext;
    private List<String> mFilterPackages = new ArrayList<String>();

    /**
     * Double-checked creation; only the first call's context is kept, and later calls with another
     * context do nothing.
     */
    public static void prepare(Context context) {
        if (_instance == null) {
            synchronized (_instanceLocker) {
                if (_instance == null) {
                    _instance = new AppStoreFilter(context);
                }
            }
        }
    }

    public static AppStoreFilter getInstance() {
        return _instance;
    }

    public AppStoreFilter(Context context) {
        mContext = context;
        init();
    }

    /**
     * Empty lines are skipped; a null iterable leaves the list empty, so isFilter then returns
     * false for every package.
     */
    private void init() {
        Iterable<String> iter = FlatConfigUtil.linesFromFirst(mContext,
                SYVARIA_ETC_STORE_FILTER, SYVARIA_ASSET_STORE_FILTER);
        if (iter != null) {
            Iterator<String> i = iter.iterator();
            while (i.hasNext()) {
                String line = i.next();
                if (!TextUtils.isEmpty(line)) {
                    mFilterPackages.add(line);
                }
            }
        }
    }

    /**
     * Exact, case-sensitive equality against the stored lines, with no trimming here, so a line
     * with trailing spaces never matches the bare package name.
     */
    public boolean isFilter(String packageName) {
        return mFilterPackages.contains(packageName);
    }

    private static class FilterPackage {
        private String packageName;

    }

}
