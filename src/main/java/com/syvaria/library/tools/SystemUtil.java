/*
 * Derives identifiers for reports: a device sign from hashing ANDROID_ID, and an app id from the
 * package name.
 */
package com.syvaria.library.tools;

import android.content.Context;
import android.provider.Settings;

import java.security.MessageDigest;

public class SystemUtil
{
    /**
     * A stable sign of this device: the hex MD5 of its ANDROID_ID.
     */
    public static String getDeviceSign(Context context)
    {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        try
        {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            StringBuilder sb = new StringBuilder();
            // String.valueOf turns a missing ANDROID_ID into the text "null", so a sign is still
            // produced from that text.
            for (byte b : digest.digest(String.valueOf(androidId).getBytes(CharsetUtil.DEFAULT_CHARSET_FOR_NET)))
            {
                // Each signed byte becomes two lower-case hex digits (e.g. -1 becomes "ff"),
                // giving 32 characters for the 16-byte MD5.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        }
        catch (Exception e)
        {
            // Any failure, such as MD5 being unavailable, yields an empty sign.
            return "";
        }
    }

    /**
     * The id of the app itself: its package name.
     */
    public static String getGeneralAppId(Context context)
    {
        return context.getPackageName();
    }
}
