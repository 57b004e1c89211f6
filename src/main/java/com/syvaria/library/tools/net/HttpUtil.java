/*
 * Reads an HttpRespFd's status line and body through its package-private response, and maps an
 * encoding name to a compression algorithm.
 */
package com.syvaria.library.tools.net;

import com.syvaria.library.tools.CharsetUtil;
import com.syvaria.library.tools.CompressUtil;

import org.apache.http.util.EntityUtils;

public class HttpUtil
{
    /**
     * "gzip" and "deflate" (any case), else null.
     */
    public static CompressUtil.CompressionAlgorithm encodingToCompressionAlgorithm(String encoding)
    {
        if ("gzip".equalsIgnoreCase(encoding))
            return CompressUtil.CompressionAlgorithm.GZIP;
        if ("deflate".equalsIgnoreCase(encoding))
            return CompressUtil.CompressionAlgorithm.DEFLATE;
        // Any other value, null included, gives null; equalsIgnoreCase on a null argument returns
        // false rather than throwing.
        return null;
    }

    public static int getHttpRespStatusCode(HttpRespFd fd)
    {
        // Reads only the status line and leaves the entity unconsumed.
        return fd.response.getStatusLine().getStatusCode();
    }

    /**
     * The body as text in the given charset (null: UTF-8), or null when it can't be read.
     */
    public static String getHttpRespContent(HttpRespFd fd, String charset)
    {
        try
        {
            return EntityUtils.toString(fd.response.getEntity(),
                    charset == null ? CharsetUtil.DEFAULT_CHARSET_FOR_NET.name() : charset);
        }
        catch (Exception e)
        {
            // Any failure gives null; this covers an I/O error partway through the body, an
            // unsupported charset name, or a response with no entity.
            return null;
        }
    }
}
