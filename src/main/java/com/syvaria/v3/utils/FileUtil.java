/*
 * File helpers for directories, existence, text and MD5. All the readers go through readAll, which
 * buffers the whole stream in memory and always closes it, and the public readers turn any failure
 * into null.
 */
package com.syvaria.v3.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

public class FileUtil
{
    public static boolean makeDirs(File dir)
    {
        // True when the directory already exists or was created along with all its parents; false
        // if a plain file sits at that path.
        return dir.isDirectory() || dir.mkdirs();
    }

    public static boolean isExist(String path)
    {
        // A null path counts as absent instead of throwing.
        return path != null && new File(path).exists();
    }

    /**
     * The whole file as UTF-8 text, or null when it can't be read.
     */
    public static String readToString(String path)
    {
        try
        {
            return new String(readAll(new FileInputStream(path)), "UTF-8");
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * Lower-case hex MD5 of the file's bytes, or null when it can't be read.
     */
    public static String getMd5ByFile(File file)
    {
        try
        {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            StringBuilder sb = new StringBuilder();
            for (byte b : digest.digest(readAll(new FileInputStream(file))))
            {
                // Two lower-case hex digits per byte give a 32-character result.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * The caller hands over the stream and must not use it afterwards, because it is closed here
     * even when reading fails.
     */
    static byte[] readAll(InputStream in) throws IOException
    {
        try
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Reads in 1 KB chunks; for example, a 2500-byte file takes reads of 1024, 1024 and
            // 452 bytes before read returns -1.
            byte[] buffer = new byte[1024];
            int length;
            while ((length = in.read(buffer)) != -1)
            {
                out.write(buffer, 0, length);
            }
            return out.toByteArray();
        }
        finally
        {
            in.close();
        }
    }
}
