/*
 * Static helpers that query the PackageManager about installed packages and read an installed
 * package's APK file from disk. Failures become a sentinel value (null, false or -1) instead of an
 * exception, so callers need no try blocks.
 */
package com.syvaria.store.foundation.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.syvaria.store.biz.model.StoreApp;
import com.syvaria.v3.utils.FileUtil;

import java.io.File;

public class AppUtil {

    /**
     * @param context
     * @param packageName
     * @return bool
     * judge if exist the app in the device
     */
    public static boolean isInstalled(Context context, String packageName) {
        // Presence is judged only by whether the lookup returned info, so any lookup failure also
        // counts as not installed.
        PackageInfo info = getPackageInfo(context, packageName);
        return info != null;
    }

    /**
     * @param context
     * @param app
     * @return whether the app object is invalid: installed at its version or a later one
     */
    public static boolean checkStoreAppInvalid(Context context, StoreApp app) {
        boolean invalid = false;
        if (app != null) {
            PackageInfo info = getPackageInfo(context, app.appPackage);
            // With installed versionCode 12 and app.appVersionCode 10 or 12 the result is true;
            // with installed 9 it stays false, as it does for a null app or a package that is not
            // installed.
            if (info != null && info.versionCode >= app.appVersionCode) {
                invalid = true;
            }
        }
        return invalid;
    }

    /**
     * To retrieve package info
     * @param ctx
     * @param packageName
     * @return packageInfo
     */
    public static PackageInfo getPackageInfo(Context ctx, String packageName) {
        PackageManager pm = ctx.getPackageManager();
        PackageInfo info = null;
        try {
            // Flags 0 requests no extra data; a missing package throws, and the empty catch turns
            // that into a null return.
            info = pm.getPackageInfo(packageName, 0);
        } catch (Exception e) {
        }
        return info;
    }

    /**
     * appMd5
     * @param packageName
     * @return appMd5
     */
    public static String getApkMd5(String packageName) {
        String md5 = null;
        // Tries names ending -1.apk, -2.apk and -3.apk under /data/app in that order, stopping at
        // the first that exists or at the first error; the result stays null when none is found.
        for (int i = 1; i < 4; i++) {
            try {
                File file = new File("/data/app/" + packageName + "-" + i + ".apk");
                if (file.exists()) {
                    md5 = FileUtil.getMd5ByFile(file);
                    break;
                }
            } catch (Throwable e) {
                e.printStackTrace();
                break;
            }
        }
        return md5;
    }

    public static int getClientAppVersionCode(Context ctx, String appPackage) {
        // Stays -1 when the package is missing or the lookup throws any Exception or Error.
        int versionCode = -1;
        try {
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(appPackage, 0);
            if (pi != null) {
                versionCode = pi.versionCode;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }
        return versionCode;
    }

}
