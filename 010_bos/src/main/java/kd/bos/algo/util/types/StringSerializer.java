/*
 * Writes and reads a nullable string as a length-prefixed UTF-8 byte block.
 */
package kd.bos.algo.util.types;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * A string as its UTF-8 byte count (-1 for null) and the bytes.
 */
public final class StringSerializer {

    private StringSerializer() {
    }

    public static void writeString(String value, DataOutput out) throws IOException {
        if (value == null) {
            // -1 separates null from the empty string, which is written as length 0.
            out.writeInt(-1);
            return;
        }
        // The prefix counts bytes, not characters, so "é" is written as length 2.
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    public static String readString(DataInput in) throws IOException {
        int len = in.readInt();
        // Any negative length is read back as null.
        if (len < 0) {
            return null;
        }
        byte[] bytes = new byte[len];
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
