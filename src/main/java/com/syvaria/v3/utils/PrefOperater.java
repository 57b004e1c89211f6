/*
 * A thin wrapper over one private SharedPreferences file; each put opens its own editor and
 * applies a single value.
 */
package com.syvaria.v3.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads and writes one named SharedPreferences file.
 */
public class PrefOperater
{
    private SharedPreferences mPref;

    public PrefOperater(Context context, String name)
    {
        mPref = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public void putString(String key, String value)
    {
        // apply updates memory at once and writes to disk in the background, so a get right after
        // sees the new value but a crash may lose it.
        mPref.edit().putString(key, value).apply();
    }

    public String getString(String key, String defValue)
    {
        return mPref.getString(key, defValue);
    }

    public void putLong(String key, long value)
    {
        mPref.edit().putLong(key, value).apply();
    }

    public long getLong(String key, long defValue)
    {
        // Reading a key that was stored with a different type throws ClassCastException.
        return mPref.getLong(key, defValue);
    }

    public void putBoolean(String key, boolean value)
    {
        mPref.edit().putBoolean(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defValue)
    {
        return mPref.getBoolean(key, defValue);
    }
}
