/*
 * One eagerly created instance holds a thread-safe map, so a value saved by one page can be read
 * by another, from any thread, for the life of the process.
 */
package com.syvaria.v3.webengine;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Process-wide name to value store that pages share through their JavaScript interfaces.
 */
public class JsDataCache
{
    private static final JsDataCache sInstance = new JsDataCache();

    private ConcurrentHashMap<String, String> mData = new ConcurrentHashMap<String, String>();

    public static JsDataCache getInstance()
    {
        return sInstance;
    }

    /**
     * A null value removes the name.
     */
    public void saveJsData(String name, String value)
    {
        // This branch is needed because ConcurrentHashMap rejects null values.
        if (value == null)
            mData.remove(name);
        else
            mData.put(name, value);
    }

    public String getJsData(String name)
    {
        return mData.get(name);
    }
}
