/*
 * Guesses a text charset from at most the first 4096 bytes of a buffered stream;
 * AbstractFileService marks the stream before the call and resets it after.
 */
package kd.bos.fileservice.utils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

public class FileUtil {
    // Stays inside BufferedInputStream's default buffer, so the caller's reset() still works.
    private static final int PROBE_SIZE = 4096;

    /**
     * Guesses a text file's charset from its first bytes: a byte-order mark, else UTF-8 when they
     * decode as UTF-8, else GBK. Reads without resetting; the caller marks and resets.
     */
    public static String getFilecharset(BufferedInputStream in) throws IOException {
        byte[] head = new byte[PROBE_SIZE];
        // One read may return fewer bytes than asked; only the bytes actually read are checked.
        int len = in.read(head, 0, PROBE_SIZE);
        // An empty stream, where read returns -1, counts as UTF-8.
        if (len <= 0) {
            return "UTF-8";
        }
        // Byte-order marks are checked first, since they settle the charset without decoding.
        if (len >= 3 && head[0] == (byte) 0xEF && head[1] == (byte) 0xBB && head[2] == (byte) 0xBF) {
            return "UTF-8";
        }
        if (len >= 2 && head[0] == (byte) 0xFF && head[1] == (byte) 0xFE) {
            return "UTF-16LE";
        }
        if (len >= 2 && head[0] == (byte) 0xFE && head[1] == (byte) 0xFF) {
            return "UTF-16BE";
        }
        // A multi-byte character cut at the probe's end is not counted against UTF-8.
        int end = len;
        // Drops at most three trailing continuation bytes (10xxxxxx). For example, a probe ending
        // in E4 B8 loses B8 here and E4 in the next step.
        while (end > 0 && len - end < 3 && (head[end - 1] & 0xC0) == 0x80) {
            end--;
        }
        // Drops the lead byte (11xxxxxx) that started the cut character. A complete last character
        // is also dropped, which does not change the result.
        if (end > 0 && (head[end - 1] & 0xC0) == 0xC0) {
            end--;
        }
        try {
            StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                    .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(head, 0, end));
            return "UTF-8";
        } catch (CharacterCodingException e) {
            // Any malformed sequence, binary data included, yields GBK.
            return "GBK";
        }
    }
}
