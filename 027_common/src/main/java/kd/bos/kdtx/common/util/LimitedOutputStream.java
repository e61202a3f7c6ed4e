/*
 * Wraps a stream and counts bytes before passing them on, throwing once the running total would
 * pass the limit.
 */
package kd.bos.kdtx.common.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import kd.bos.kdtx.common.exception.KdtxException;

/**
 * Refuses to write more than kdtx.serialization.limit bytes (10 MiB) to the stream it wraps.
 */
public class LimitedOutputStream extends FilterOutputStream {

    /**
     * Read once per instance from the system property; the default is 10 * 1024 * 1024 = 10485760
     * bytes.
     */
    private final long limit = Long.getLong("kdtx.serialization.limit", 10L * 1024 * 1024);
    private long count;

    public LimitedOutputStream(OutputStream out) {
        super(out);
    }

    @Override
    public void write(int b) throws IOException {
        count(1);
        out.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        // FilterOutputStream's own array write goes byte by byte through write(int), which would
        // count each byte twice; this override counts len once and writes straight to out.
        count(len);
        out.write(b, off, len);
    }

    private void count(int len) {
        // The count is raised before the check and stays raised; with limit 10 and 8 bytes
        // written, a 3-byte write gives 11 and throws without writing any of the 3.
        count += len;
        if (count > limit) {
            throw new KdtxException("serialized parameters exceed " + limit + " bytes");
        }
    }
}
