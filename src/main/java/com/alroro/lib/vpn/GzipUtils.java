/*
 * Wraps okio's gzip sink and source to turn text into gzip bytes and back, always as UTF-8.
 */
package com.alroro.lib.vpn;

import android.content.Context;

import java.io.IOException;

import okio.Buffer;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.GzipSink;
import okio.GzipSource;
import okio.Okio;

/**
 * Gzip for the API's request and reply bodies.
 */
public class GzipUtils {

    /**
     * The client always takes gzip replies and sends gzip bodies; the server says per reply
     * (X-Content-Encoding) whether it used it.
     */
    public static boolean isGzipEnabled(Context context) {
        // Ignores the context and never returns false.
        return true;
    }

    public static byte[] compress(String text) throws IOException {
        Buffer result = new Buffer();
        // Closing the sink writes the gzip trailer, so the buffer is read only after the try block
        // ends.
        try (BufferedSink sink = Okio.buffer(new GzipSink(result))) {
            sink.writeUtf8(text);
        }
        return result.readByteArray();
    }

    /**
     * The UTF-8 text of gzip data; null when data is null or not gzip.
     */
    public static String decompress(byte[] data) {
        // Null data throws from Buffer.write, and data that is not gzip throws IOException; both
        // end in the null return.
        try (BufferedSource source = Okio.buffer(new GzipSource(new Buffer().write(data)))) {
            return source.readUtf8();
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }
}
