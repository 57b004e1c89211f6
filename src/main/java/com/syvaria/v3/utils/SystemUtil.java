/*
 * Answers package and platform version queries; getVersionCode maps a missing package, or any
 * other failure, to 0, so 0 cannot tell absence apart from a real versionCode of 0.
 */
package com.syvaria.v3.utils;

import android.content.Context;
import android.os.Build;

public class SystemUtil
{
    /**
     * The installed versionCode of the package, 0 when it is not installed.
     */
    public static int getVersionCode(Context context, String packageName)
    {
        try
        {
            return context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
        }
        catch (Exception e)
        {
            return 0;
        }
    }

    public static int getSdkVersion()
    {
        return Build.VERSION.SDK_INT;
    }
}
