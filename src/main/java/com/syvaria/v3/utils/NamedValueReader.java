/*
 * Parses the whole file once, in the constructor, into a map, then answers each lookup by putting
 * the prefix in front of the name. When a name repeats, the later line overwrites the earlier one.
 */
package com.syvaria.v3.utils;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads "name=value" lines from a file, such as a system config file. Each name is looked up with
 * the given prefix in front of it. A missing file or name gives the caller's default.
 */
public class NamedValueReader
{
    private Map<String, String> mValues = new HashMap<String, String>();
    private String mPrefix;

    public NamedValueReader(Context context, String path, String prefix)
    {
        // A null prefix becomes empty, so names are looked up as given.
        mPrefix = prefix == null ? "" : prefix;
        String content = FileUtil.isExist(path) ? FileUtil.readToString(path) : null;
        if (content != null)
        {
            for (String line : content.split("\r?\n"))
            {
                int index = line.indexOf('=');
                // Lines without '=', or starting with it, are skipped; only the first '=' splits,
                // so "a.b = x=y " stores key "a.b" with value "x=y".
                if (index > 0)
                {
                    mValues.put(line.substring(0, index).trim(), line.substring(index + 1).trim());
                }
            }
        }
    }

    public String readStringValue(String name, String defValue)
    {
        String value = mValues.get(mPrefix + name);
        return value == null ? defValue : value;
    }

    public long readLongValue(String name, long defValue)
    {
        try
        {
            // A missing name passes null to parseLong, whose NumberFormatException, like any text
            // that does not parse, yields defValue.
            return Long.parseLong(readStringValue(name, null));
        }
        catch (Exception e)
        {
            return defValue;
        }
    }
}
