/*
 * Compresses and decompresses whole byte arrays with GZIP in memory.
 */
package kd.bos.algo.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * GZIP of byte arrays; null stays null.
 */
public final class ZipUtil {

    private ZipUtil() {
    }

    public static byte[] zip(byte[] data) throws IOException {
        if (data == null) {
            return null;
        }
        // The initial size is only a guess; the stream grows as needed.
        ByteArrayOutputStream bos = new ByteArrayOutputStream(data.length / 2 + 16);
        // Closing the GZIP stream writes its trailer, so toByteArray must run after this block.
        try (GZIPOutputStream gos = new GZIPOutputStream(bos)) {
            gos.write(data);
        }
        return bos.toByteArray();
    }

    public static byte[] unZip(byte[] data) throws IOException {
        if (data == null) {
            return null;
        }
        // Input that is not GZIP data fails here with an IOException.
        try (GZIPInputStream gis = new GZIPInputStream(new ByteArrayInputStream(data))) {
            // Guesses an output twice the compressed size; the stream grows if more is needed.
            ByteArrayOutputStream bos = new ByteArrayOutputStream(data.length * 2);
            byte[] buf = new byte[8192];
            int n;
            // Stops when read returns -1 at the end of the stream.
            while ((n = gis.read(buf)) > 0) {
                bos.write(buf, 0, n);
            }
            return bos.toByteArray();
        }
    }
}
