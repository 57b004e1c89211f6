/*
 * Reads a whole asset through FileUtil.readAll, which closes the stream, and decodes it as UTF-8;
 * any failure, not only a missing asset, gives null.
 */
package com.syvaria.v3.utils;

import android.content.Context;

public class AssetUtil
{
    /**
     * The asset as UTF-8 text, or null when there is no such asset.
     */
    public static String readAssetToString(Context context, String name)
    {
        try
        {
            return new String(FileUtil.readAll(context.getAssets().open(name)), "UTF-8");
        }
        catch (Exception e)
        {
            return null;
        }
    }
}
