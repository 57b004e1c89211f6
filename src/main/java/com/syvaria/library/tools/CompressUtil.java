/*
 * Wraps an output stream in GZIP or zlib-format deflate compression, and finishes such a wrapper
 * so the compressed trailer is written without closing the target stream.
 */
package com.syvaria.library.tools;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPOutputStream;

public class CompressUtil
{
    public static enum CompressionAlgorithm
    {
        GZIP,
        DEFLATE,
    }

    /**
     * A stream that compresses what is written to it into out; finish it before reading out.
     */
    public static OutputStream newCompressiveOutputStream(OutputStream out, CompressionAlgorithm algorithm) throws IOException
    {
        if (algorithm == CompressionAlgorithm.GZIP)
            return new GZIPOutputStream(out);
        if (algorithm == CompressionAlgorithm.DEFLATE)
            return new DeflaterOutputStream(out);
        // Reached only for a null algorithm, since both enum values return above.
        throw new IOException("unsupported compression: " + algorithm);
    }

    /**
     * The cast holds for both kinds because GZIPOutputStream extends DeflaterOutputStream; any
     * other stream throws ClassCastException.
     */
    public static void finishCompressiveOutputStream(OutputStream out) throws IOException
    {
        ((DeflaterOutputStream) out).finish();
    }
}
