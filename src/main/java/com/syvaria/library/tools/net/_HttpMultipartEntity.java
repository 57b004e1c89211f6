/*
 * Builds a multipart/form-data HTTP request body from text fields, in-memory byte slices and local
 * files, and hands it to the Apache HttpClient entity interface. Callers add parts in order;
 * writeAll then writes each part's boundary line, headers, blank line and payload, and ends with
 * the closing delimiter. Every uncached getContentLength call and every writeTo runs that same
 * full pass, the first into a byte-counting stream and the second into the real one. The measured
 * length is cached until another part is added, and compressed data is cached per part, so both
 * passes produce the same bytes.
 */
package com.syvaria.library.tools.net;

import com.syvaria.library.tools.CharsetUtil;
import com.syvaria.library.tools.CompressUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.message.BasicHeader;

public class _HttpMultipartEntity implements HttpEntity
{
    /**
     * Used both as the file read buffer size and as the cap on the compression buffer's starting
     * capacity.
     */
    private static final int TEMP_BUFF_SIZE = 0x400;
    
    //
    // http constants
    //
    private static final String MULTIPART_FORM_DATA = "multipart/form-data";
    private static final String CONTENT_DISPOSITION = "Content-Disposition";
    private static final String FORM_DATA = "form-data";
    /**
     * Multipart line terminator, used after each header line, for the blank line that ends the
     * headers, and after each payload.
     */
    private static final String CR_LF = "\r\n";
    private static final String TWO_DASHES = "--";
    
    //
    // Boundary := 0*69<bchars> bcharsnospace
    // bchars := bcharsnospace / " "
    // bcharsnospace := DIGIT / ALPHA / "'" / "(" / ")" / "+" / "_"
    // / "," / "-" / "." / "/" / ":" / "=" / "?"
    //
    private static final char[] BOUNDARY_VALID_CHARS = 
            "_1234567890abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ"
                    .toCharArray();
    
    // one random boundary of 30 to 40 chars is shared by all entities
    private static final Random rand = new Random();
    /**
     * Declared before contentType because static initializers run in source order and
     * buildContentTypeString reads this field; in the other order the header would contain the
     * text null.
     */
    private static final String boundary = generateBoundary();
    /**
     * Static, so getContentType returns this one header object from every instance.
     */
    private static final Header contentType = new BasicHeader("Content-Type", buildContentTypeString());
    
    /**
     * Picks which PartItem fields apply and which writer writeAll calls for the part.
     */
    private static enum PartType
    {
        STRING,
        DATA,
        FILE,
    }
    
    /**
     * Plain record for one part; only the fields grouped under the part's type are filled, and the
     * rest keep their defaults.
     */
    private static class PartItem
    {
        public PartType type = null;
        public String name = null;
        
        // string
        public String string = null;
        public String charset = null;
        
        // data
        public byte[] data = null;
        public int dataOffs = 0; 
        public int dataSize = 0;
        
        // file
        public String localpath = null;
        
        // data & file
        public String filename = null;
        public String mimetype = null;
        public String encoding = null;
        
        // cache for zipped data
        public byte[] zippedData = null;
    }
    
    private List<PartItem> parts = new ArrayList<PartItem>();
    /**
     * -1 means not measured since the last change; any other value is the byte count from the last
     * successful getContentLength.
     */
    private long totalLengthCache = -1;
    
    
    /**
     * A null charset means the text is later encoded with CharsetUtil.DEFAULT_CHARSET_FOR_NET and
     * no Charset header line is written.
     */
    public void addStringPart(String name, String value, String charset)
    {
        PartItem item = new PartItem();
        item.type = PartType.STRING;
        item.name = name;
        item.string = value;
        item.charset = charset;
        parts.add(item);
        // Adding a part changes the body, so the cached length is dropped; every add method does
        // the same.
        dirty();
    }
    
    
    public void addDataPart(String name,
                            byte[] data,
                            String filename,
                            String mimetype,
                            String encoding)
    {
        // data must not be null, since its length is read here, and the whole array becomes the
        // part.
        addDataPart(name, data, 0, data.length, filename, mimetype, encoding);
    }
    
    /**
     * The array is kept by reference, not copied, and only the range from offs of length size is
     * written. A non-null encoding makes the writer compress that range once, using the algorithm
     * HttpUtil maps the encoding to.
     */
    public void addDataPart(String name,
                            byte[] data,
                            int offs,
                            int size,
                            String filename,
                            String mimetype,
                            String encoding)
    {
        PartItem item = new PartItem();
        item.type = PartType.DATA;
        item.name = name;
        item.data = data;
        item.dataOffs = offs;
        item.dataSize = size;
        item.filename = filename;
        item.mimetype = mimetype;
        item.encoding = encoding;
        parts.add(item);
        dirty();
    }
    
    
    /**
     * Only the path is stored; the file is opened and read again each time the body is measured or
     * written, so a missing file shows up then as an IOException. No encoding is set, so a part
     * added here gets no Content-Encoding header.
     */
    public void addFilePart(String name,
                            String localpath,
                            String filename,
                            String mimetype)
    {
        PartItem item = new PartItem();
        item.type = PartType.FILE;
        item.name = name;
        item.localpath = localpath;
        item.filename = filename;
        item.mimetype = mimetype;
        parts.add(item);
        dirty();
    }
    
    
    
    private static String generateBoundary()
    {
        // nextInt(11) yields 0 to 10, so the boundary is 30 to 40 characters, each picked from the
        // 63 characters above.
        final int PART_COUNT = 30 + rand.nextInt(11);
        StringBuilder buffer = new StringBuilder(PART_COUNT);
        for (int j = 0; j < PART_COUNT; j++)
        {
            buffer.append(BOUNDARY_VALID_CHARS[rand.nextInt(BOUNDARY_VALID_CHARS.length)]);
        }
        return buffer.toString();
    }
    
    /**
     * With boundary abc the result is multipart/form-data; boundary=abc.
     */
    private static String buildContentTypeString()
    {
        final StringBuilder sb = new StringBuilder(256);
        sb.append(MULTIPART_FORM_DATA);
        sb.append("; ");
        sb.append("boundary");
        sb.append("=");
        sb.append(boundary);
        return sb.toString();
    }
    
    
    private void writeBeginPart(OutputStream outputStream) throws IOException
    {
        // nothing
    }
    
    
    /**
     * For name q, value hi and no charset it writes --boundary CRLF, Content-Disposition:
     * form-data; name="q" CRLF CRLF, hi CRLF. A charset adds a Charset line before the blank line.
     */
    private void doWriteStringPart(PartItem item, OutputStream outputStream) throws IOException
    {
        // boundary
        writeBoundary(outputStream);
        
        // field
        final StringBuilder sb = new StringBuilder();
        sb.append(CONTENT_DISPOSITION);
        sb.append(": ");
        sb.append(FORM_DATA);
        sb.append("; ");
        sb.append("name=\"");
        sb.append(item.name);
        sb.append("\"");
        if (item.charset != null)
        {
            sb.append(CR_LF);
            sb.append("Charset");
            sb.append(": ");
            sb.append(item.charset);
        }
        sb.append(CR_LF);
        sb.append(CR_LF);
        sb.append(item.string);
        sb.append(CR_LF);
        
        // write
        final String charset = item.charset == null ? CharsetUtil.DEFAULT_CHARSET_FOR_NET.name() : item.charset; 
        // Headers and value go out as one string, so the field name is encoded in the same charset
        // as the value.
        doWriteString(sb.toString(), outputStream, charset);
    }
    
    
    /**
     * Headers here are encoded with the platform default charset; the payload is either the
     * caller's slice or its compressed form.
     */
    private void doWriteDataPart(PartItem item, OutputStream outputStream) throws IOException
    {
        // boundary
        writeBoundary(outputStream);
        
        // field
        StringBuilder sb = new StringBuilder(256);
        sb.append(CONTENT_DISPOSITION);
        sb.append(": ");
        sb.append(FORM_DATA);
        sb.append("; ");
        sb.append("name=\"");
        sb.append(item.name);
        sb.append("\"; ");
        sb.append("filename=\"");
        sb.append(item.filename);
        sb.append("\"");
        sb.append(CR_LF);
        sb.append("Content-Type");
        sb.append(": ");
        sb.append(item.mimetype);
        if (item.encoding != null)
        {
            sb.append(CR_LF);
            sb.append("Content-Encoding");
            sb.append(": ");
            sb.append(item.encoding);
        }
        sb.append(CR_LF);
        sb.append(CR_LF);
        
        // write
        doWriteString(sb.toString(), outputStream, null);
        
        // Compression runs only on the first pass over this part; later passes reuse the cached
        // bytes, so the counted length matches what writeTo sends.
        if (item.encoding != null && item.zippedData == null)
        {
            // The starting capacity is at most TEMP_BUFF_SIZE; the stream grows, so a larger
            // compressed result still fits.
            ByteArrayOutputStream  bytesOuts = new ByteArrayOutputStream(Math.min(TEMP_BUFF_SIZE, item.dataSize));
            CompressUtil.CompressionAlgorithm compressionAlgorithm = HttpUtil.encodingToCompressionAlgorithm(item.encoding);
            OutputStream           encodingOuts = CompressUtil.newCompressiveOutputStream(bytesOuts, compressionAlgorithm);
            encodingOuts.write(item.data, item.dataOffs, item.dataSize);
            
            // Finishing comes before toByteArray so that compressed bytes still held by the
            // compressor end up in the cached array.
            CompressUtil.finishCompressiveOutputStream(encodingOuts);
            
            item.zippedData = bytesOuts.toByteArray();
            encodingOuts.close();
        }
        
        // Without an encoding the original slice is written straight from the caller's array.
        if (item.zippedData != null)
            outputStream.write(item.zippedData, 0, item.zippedData.length);
        else
            outputStream.write(item.data, item.dataOffs, item.dataSize);
        
        // line break
        doWriteString(CR_LF, outputStream, null);
    }
    
    
    /**
     * Same header layout as a data part, followed by the file's bytes copied in TEMP_BUFF_SIZE
     * chunks until read returns -1.
     */
    private void doWriteFilePart(PartItem item, OutputStream outputStream) throws IOException
    {
        // file
        File file = new File(item.localpath);
        
        // boundary
        writeBoundary(outputStream);
        
        // field
        StringBuilder sb = new StringBuilder(256);
        sb.append(CONTENT_DISPOSITION);
        sb.append(": ");
        sb.append(FORM_DATA);
        sb.append("; ");
        sb.append("name=\"");
        sb.append(item.name);
        sb.append("\"; ");
        sb.append("filename=\"");
        sb.append(item.filename);
        sb.append("\"");
        sb.append(CR_LF);
        sb.append("Content-Type");
        sb.append(": ");
        sb.append(item.mimetype);
        if (item.encoding != null)
        {
            sb.append(CR_LF);
            sb.append("Content-Encoding");
            sb.append(": ");
            sb.append(item.encoding);
        }
        sb.append(CR_LF);
        sb.append(CR_LF);
        
        // write 
        doWriteString(sb.toString(), outputStream, null);
        
        // file data, written uncompressed
        FileInputStream inputStream = null;
        try
        {
            inputStream = new FileInputStream(file);
            byte[] tempBuff = new byte[TEMP_BUFF_SIZE];
            
            while (true)
            {
                int readCb = inputStream.read(tempBuff);
                if (readCb == -1)
                    break;
                outputStream.write(tempBuff, 0, readCb);
            }
        }
        finally
        {
            // Runs even when a read or write throws, so the file handle is released on a failed
            // pass too.
            if (inputStream != null)
                inputStream.close();
        }
        
        // line break
        doWriteString(CR_LF, outputStream, null);
    }
    
    
    /**
     * Writes --boundary-- and CRLF, which marks the end of the body.
     */
    private void writeFinishPart(OutputStream outputStream) throws IOException
    {
        // two dashes
        doWriteString(TWO_DASHES, outputStream, null);
        
        // boundary
        doWriteString(boundary, outputStream, null);
        
        // two dashes
        doWriteString(TWO_DASHES, outputStream, null);
        
        // CR LF
        doWriteString(CR_LF, outputStream, null);
    }
    
    
    /**
     * Starts each part with --boundary and CRLF; the boundary holds only ASCII letters, digits and
     * underscore, so its bytes are the same in any ASCII-compatible default charset.
     */
    private void writeBoundary(OutputStream outputStream) throws IOException
    {
        doWriteBytes(TWO_DASHES.getBytes(), outputStream);
        doWriteBytes(boundary.getBytes(), outputStream);
        doWriteBytes(CR_LF.getBytes(), outputStream);
    }
    
    
    /**
     * A null charset means the platform default charset.
     */
    private static void doWriteString(String string, OutputStream outputStream, String charset) throws IOException
    {
        final byte[] bytes = doEncode(string, charset);
        doWriteBytes(bytes, outputStream);
    }
    
    
    private static void doWriteBytes(byte[] bytes, OutputStream outputStream) throws IOException
    {
        outputStream.write(bytes);
    }
    
    
    // returns null when the charset is not supported
    private static byte[] doEncode(String string, String charset)
    {
        try
        {
            // Charsets are looked up by name at write time, so a misspelled charset given to
            // addStringPart only fails here.
            return string.getBytes(charset == null ? Charset.defaultCharset().name() : charset);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }
    
    /**
     * Counts bytes and discards them, which lets getContentLength reuse writeAll. The inherited
     * single-array write forwards to the three-argument write, so whole-array writes are counted
     * too.
     */
    private static class LengthCounterOutputStream extends OutputStream
    {
        private int length = 0;
        
        @Override
        public void write(byte []buffer, int offset, int count) throws IOException
        {
            length += count;
        }
        
        @Override
        public void write(int oneByte) throws IOException
        {
            length += 1;
        }
        
        public int getLength()
        {
            return length;
        }
    }
    
    /**
     * The one serializer behind both getContentLength and writeTo; parts go out in the order they
     * were added.
     */
    private void writeAll(OutputStream outputStream) throws IOException
    {
        writeBeginPart(outputStream);
        
        for (PartItem item : parts)
        {
            switch (item.type)
            {
                case STRING:
                    doWriteStringPart(item, outputStream);
                    break;
                case DATA:
                    doWriteDataPart(item, outputStream);
                    break;
                case FILE:
                    doWriteFilePart(item, outputStream);
                    break;
                default:
                    break;
            }
        }
        
        writeFinishPart(outputStream);
    }
    
    
    /**
     * Called by every add method, so the next getContentLength measures again.
     */
    private void dirty()
    {
        totalLengthCache = -1;
    }
    
    
    @Override
    public Header getContentType()
    {
        return contentType;
    }

    @Override
    public long getContentLength()
    {
        long totalLength;
        // Measuring means a full write pass, which reads every file part and compresses every
        // encoded data part not yet cached.
        if (totalLengthCache != -1)
        {
            totalLength = totalLengthCache;
        }
        else
        {
            try
            {
                LengthCounterOutputStream outputStream = new LengthCounterOutputStream();
                writeAll(outputStream);
                // Example: one string part q=hi with a 32-character boundary in an
                // ASCII-compatible charset counts 36 for the boundary line, 48 for headers, blank
                // line and value, and 38 for the closing line, 122 in total.
                totalLengthCache = outputStream.getLength();
                totalLength = totalLengthCache;
            }
            catch (Exception e)
            {
                e.printStackTrace();
                // A failure reports -1, unknown, and is not cached, so the next call tries again.
                totalLength = -1;
            }
        }
        return totalLength;
    }

    @Override
    public Header getContentEncoding()
    {
        // Null because compression, when used, is declared on each part, not on the whole body.
        return null;
    }

    @Override
    public boolean isChunked()
    {
        return false;
    }

    @Override
    public boolean isRepeatable()
    {
        // True because the parts stay in the list and writeAll can run again: files are reopened
        // and compressed data is cached.
        return true;
    }

    @Override
    public boolean isStreaming()
    {
        // The body has no input stream; it is only produced by pushing it through writeTo.
        return false;
    }

    @Override
    public InputStream getContent() throws IOException
    {
        throw new IOException("getContent is not supported!");
    }

    @Override
    public void writeTo(OutputStream outputStream) throws IOException
    {
        // Each call writes the complete body again and leaves the stream open for the caller.
        writeAll(outputStream);
    }

    @Override
    public void consumeContent() throws IOException
    {
        throw new IOException("consumeContent is not supported!");
    }
}
