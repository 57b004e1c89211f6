/*
 * Being initialized means only that a tag is set; initialize may run again and replaces the tag,
 * and a null tag leaves it uninitialized.
 */
package com.syvaria.library.log;

import android.content.Context;

/**
 * The library's logger, started once per process with the tag its lines carry.
 */
public class JLogger
{
    private static String sTag = null;

    public static boolean isInitialized()
    {
        return sTag != null;
    }

    public static void initialize(Context context, String tag)
    {
        sTag = tag;
    }
}
