/*
 * Builds one process-wide instance that records the device maker as a lower-case key; prepare must
 * run before getInstance, which returns null until then.
 */
package com.syvaria.common.sdk.oem;

import android.content.Context;
import android.os.Build;

import java.util.Locale;

/**
 * Tells which device maker (OEM) the app runs on.
 */
public class OemManager
{
    private static OemManager sInstance;

    private String mOemKey;

    public static void prepare(Context context)
    {
        if (sInstance == null)
        {
            sInstance = new OemManager();
        }
    }

    public static OemManager getInstance()
    {
        return sInstance;
    }

    private OemManager()
    {
        // String.valueOf turns a null MANUFACTURER into the text "null", and Locale.US keeps
        // lower-casing the same whatever the device language is.
        mOemKey = String.valueOf(Build.MANUFACTURER).toLowerCase(Locale.US);
    }

    public String getOemKey()
    {
        return mOemKey;
    }
}
