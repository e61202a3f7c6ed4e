/*
 * Helpers for NIO channel writes.
 */
package kd.bos.algo.util.io;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;

/**
 * Channel helpers.
 */
public final class IOUtils {

    private IOUtils() {
    }

    /**
     * Writes until the buffer has no bytes left.
     */
    public static void writeCompletely(WritableByteChannel channel, ByteBuffer src) throws IOException {
        // One write may take fewer bytes than remain, so it repeats until the buffer is drained.
        while (src.hasRemaining()) {
            channel.write(src);
        }
    }
}
