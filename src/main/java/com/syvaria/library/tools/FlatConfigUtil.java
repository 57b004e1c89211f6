/*
 * Tries candidate sources in order and returns the lines of the first one that opens and reads
 * without error, decoded as UTF-8. Sources with an unknown scheme are skipped, and any exception
 * while opening or reading moves on to the next source. Line breaks are removed and empty lines
 * are kept.
 */
package com.syvaria.library.tools;

import android.content.Context;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Line-per-entry config files, given as "file://" paths or "asset://" names.
 */
public class FlatConfigUtil
{
    private static final String FILE_SCHEME = "file://";
    private static final String ASSET_SCHEME = "asset://";

    /**
     * The lines of the first source that can be read, or null when none can.
     */
    public static Iterable<String> linesFromFirst(Context context, String... uris)
    {
        // A null entry throws at startsWith, and the catch below turns that into a skip to the
        // next entry.
        for (String uri : uris)
        {
            try
            {
                InputStream in;
                if (uri.startsWith(FILE_SCHEME))
                {
                    in = new FileInputStream(uri.substring(FILE_SCHEME.length()));
                }
                else if (uri.startsWith(ASSET_SCHEME))
                {
                    in = context.getAssets().open(uri.substring(ASSET_SCHEME.length()));
                }
                else
                {
                    continue;
                }
                // Lines are collected in full before returning, so a read failure partway through
                // discards this source entirely rather than returning part of it.
                List<String> lines = new ArrayList<String>();
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, CharsetUtil.DEFAULT_CHARSET_FOR_NET));
                try
                {
                    String line;
                    while ((line = reader.readLine()) != null)
                    {
                        lines.add(line);
                    }
                }
                finally
                {
                    // Closing the reader also closes the underlying stream, whether reading
                    // succeeded or not.
                    reader.close();
                }
                return lines;
            }
            catch (Exception e)
            {
            }
        }
        // Returns null rather than an empty list when no source could be read, which includes an
        // empty uris array.
        return null;
    }
}
