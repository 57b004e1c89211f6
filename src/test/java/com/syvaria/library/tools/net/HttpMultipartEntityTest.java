/*
 * Builds multipart/form-data bodies with _HttpMultipartEntity, writes them out, and splits them
 * back into parts to check each part's headers and bytes. Both tests also require the reported
 * content length to equal the bytes written, even when a part is added after the length was first
 * read. Bytes become text and back through ISO-8859-1, which maps each byte to one char, so binary
 * and compressed content survives the round trip unchanged.
 */
package com.syvaria.library.tools.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import org.junit.Test;

public class HttpMultipartEntityTest {

    private static final byte[] DATA = "a log line\na second log line\n".getBytes(StandardCharsets.UTF_8);

    /** The parts of a multipart body, each as its headers and its content. */
    private static String[][] parts(_HttpMultipartEntity entity, byte[] body) {
        // The boundary is everything after "boundary=" in the Content-Type value.
        String boundary = entity.getContentType().getValue().split("boundary=")[1];
        String text = new String(body, StandardCharsets.ISO_8859_1);
        assertTrue(text.endsWith("--" + boundary + "--\r\n"));
        // The closing delimiter is "--", the boundary, "--" and CRLF, so boundary length plus 6
        // chars are cut (boundary "b" drops the 7 chars "--b--\r\n"). The rest is split on each
        // opening delimiter line, and chunks[0], the text before the first delimiter, is skipped.
        String[] chunks = text.substring(0, text.length() - boundary.length() - 6).split("--" + boundary + "\r\n");
        String[][] parts = new String[chunks.length - 1][];
        for (int i = 1; i < chunks.length; i++) {
            // Headers end at the first blank line. The 2 chars dropped from the end of the content
            // are the CRLF that comes before the next delimiter.
            int split = chunks[i].indexOf("\r\n\r\n");
            parts[i - 1] = new String[] {chunks[i].substring(0, split),
                    chunks[i].substring(split + 4, chunks[i].length() - 2)};
        }
        return parts;
    }

    private static byte[] bytes(String latin1) {
        return latin1.getBytes(StandardCharsets.ISO_8859_1);
    }

    @Test
    public void stringDataAndFilePartsMakeAFormDataBody() throws Exception {
        File file = File.createTempFile("crash", ".txt");
        Files.write(file.toPath(), new byte[] {0, 1, 2, (byte) 0xff});
        _HttpMultipartEntity entity = new _HttpMultipartEntity();
        // With a null charset the part has no Charset header, and its text comes back as UTF-8, as
        // the asserts on part 0 show.
        entity.addStringPart("version", "1.5 é", null);
        // The header only names gzip, but the content unzips with GZIPInputStream back to DATA, so
        // the entity compresses the bytes itself.
        entity.addDataPart("log", DATA, "log.gz", "text/plain", "gzip");
        entity.addFilePart("dump", file.getPath(), "dump.bin", "application/octet-stream");

        ByteArrayOutputStream body = new ByteArrayOutputStream();
        entity.writeTo(body);
        assertTrue(entity.getContentType().getValue().startsWith("multipart/form-data; boundary="));
        assertEquals(body.size(), entity.getContentLength());

        String[][] parts = parts(entity, body.toByteArray());
        assertEquals(3, parts.length);
        assertEquals("Content-Disposition: form-data; name=\"version\"", parts[0][0]);
        assertEquals("1.5 é", new String(bytes(parts[0][1]), StandardCharsets.UTF_8));
        assertEquals("Content-Disposition: form-data; name=\"log\"; filename=\"log.gz\"\r\n"
                + "Content-Type: text/plain\r\nContent-Encoding: gzip", parts[1][0]);
        assertArrayEquals(DATA, new GZIPInputStream(new ByteArrayInputStream(bytes(parts[1][1]))).readAllBytes());
        assertEquals("Content-Disposition: form-data; name=\"dump\"; filename=\"dump.bin\"\r\n"
                + "Content-Type: application/octet-stream", parts[2][0]);
        assertArrayEquals(new byte[] {0, 1, 2, (byte) 0xff}, bytes(parts[2][1]));
    }

    @Test
    public void deflateDataPartAndAnAddedPartKeepTheLengthRight() throws Exception {
        _HttpMultipartEntity entity = new _HttpMultipartEntity();
        // Offset 2 and length 8 select "log line" from DATA. With "deflate" the content is a zlib
        // stream, read back with InflaterInputStream.
        entity.addDataPart("log", DATA, 2, 8, "log.z", "text/plain", "deflate");
        // This length is read before the second part exists and must grow afterwards, so the
        // entity may not keep a stale total.
        long before = entity.getContentLength();
        // With an explicit charset the part gets a Charset header and its text is encoded in that
        // charset, so "ü" is one byte and reads back directly from the ISO-8859-1 split.
        entity.addStringPart("charset", "ü", "ISO-8859-1");

        ByteArrayOutputStream body = new ByteArrayOutputStream();
        entity.writeTo(body);
        assertEquals(body.size(), entity.getContentLength());
        assertTrue(entity.getContentLength() > before);
        String[][] parts = parts(entity, body.toByteArray());
        assertArrayEquals("log line".getBytes(StandardCharsets.UTF_8),
                new InflaterInputStream(new ByteArrayInputStream(bytes(parts[0][1]))).readAllBytes());
        assertEquals("Content-Disposition: form-data; name=\"charset\"\r\nCharset: ISO-8859-1", parts[1][0]);
        assertEquals("ü", parts[1][1]);
    }
}
