/*
 * Reading helpers that always decode text as UTF-8. A missing resource gives an empty string, and
 * a resource read error becomes a ScriptException. readString passes IOException on to the caller.
 * getCanonicalPath falls back to the absolute path.
 */
package kd.sdk.kingscript.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import kd.sdk.kingscript.exception.ScriptException;

public final class FileUtil {

    /**
     * Reads a classpath resource as UTF-8; a missing resource gives "".
     */
    public static String readResource(String resourcePath) {
        // A path without a leading '/' is resolved against this class's package.
        // Try-with-resources closes the stream on every path out of the method.
        try (InputStream is = FileUtil.class.getResourceAsStream(resourcePath)) {
            if (is == null) {
                return "";
            }
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            // The buffer size only limits each read; the whole resource is held in memory before
            // it is decoded.
            byte[] buf = new byte[8192];
            int len;
            while ((len = is.read(buf)) != -1) {
                os.write(buf, 0, len);
            }
            // Decoding once at the end keeps multi-byte UTF-8 characters intact when they are
            // split across two reads.
            return new String(os.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new ScriptException("Read resource error: " + resourcePath, e);
        }
    }

    public static String readString(Path path) throws IOException {
        return new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
    }

    public static String getCanonicalPath(File file) {
        try {
            return file.getCanonicalPath();
        } catch (IOException e) {
            // The absolute path is not resolved, so it may still contain "..", symbolic links or
            // relative parts.
            return file.getAbsolutePath();
        }
    }
}
