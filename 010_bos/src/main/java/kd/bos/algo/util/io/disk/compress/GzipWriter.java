/*
 * Compresses each written buffer into one gzip stream over the file channel; close finishes that
 * stream.
 */
package kd.bos.algo.util.io.disk.compress;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.util.zip.GZIPOutputStream;

public class GzipWriter implements CompressWriter {

	private GZIPOutputStream gos;

	private boolean closed;

	public GzipWriter(FileChannel fileChannel) {
		try {
			gos = new GZIPOutputStream(Channels.newOutputStream(fileChannel));
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public int write(ByteBuffer bb) {
		try {
			// After close, or for an empty buffer, nothing is written and the buffer position does
			// not move.
			if (!closed && bb.hasRemaining()) {
				byte[] bufferByte = new byte[bb.remaining()];
				bb.get(bufferByte);
				gos.write(bufferByte);
				gos.flush();
			}
		} catch (IOException e) {
			throw new RuntimeException("remaining:" + bb.remaining(), e);
		}
		// Returns 1 whatever number of bytes was written.
		return 1;
	}

	@Override
	public void close() {
		if (gos != null) {
			try {
				// Closing writes the gzip trailer and, through Channels.newOutputStream, also
				// closes the file channel.
				gos.close();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
		closed = true;
	}

	@Override
	public boolean isClosed() {
		return closed;
	}

}
