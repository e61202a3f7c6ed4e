/*
 * Reads a watermark image fully into memory and places it, base64-encoded, as a data URL in a CSS
 * rule that repeats it as the page background.
 */
package kd.bos.fileservice.utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.Base64;

/**
 * Turns a watermark image into HTML that a preview page carries in its head.
 */
public class WatermarkUtil {

    /**
     * A style that tiles the image over the page body; empty when the stream holds nothing.
     */
    public static String iconHtmlStr(InputStream icon) throws IOException {
        // This reads the caller's stream to its end; the method never closes it.
        byte[] bytes = icon.readAllBytes();
        if (bytes.length == 0) {
            return "";
        }
        // The bytes go through a fresh ByteArrayInputStream because guessContentTypeFromStream
        // needs mark/reset support. When the sniffing finds no type, the data URL says image/png.
        String type = URLConnection.guessContentTypeFromStream(new ByteArrayInputStream(bytes));
        return "<style type=\"text/css\">body{background-image:url(data:" + (type == null ? "image/png" : type)
                + ";base64," + Base64.getEncoder().encodeToString(bytes) + ");background-repeat:repeat;}</style>";
    }
}
