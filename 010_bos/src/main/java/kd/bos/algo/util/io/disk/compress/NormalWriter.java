/*
 * Writes buffer contents to the file channel without compression, delegating to
 * IOUtils.writeCompletely; close only sets a flag and leaves the channel open.
 */
package kd.bos.algo.util.io.disk.compress;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import kd.bos.algo.util.io.IOUtils;

public class NormalWriter implements CompressWriter {

	private FileChannel fileChannel;

	private boolean closed;

	public NormalWriter(FileChannel fileChannel) {
		this.fileChannel = fileChannel;
	}

	@Override
	public int write(ByteBuffer bb) {
		try {
			IOUtils.writeCompletely(fileChannel, bb);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		// Returns 1 whatever number of bytes was written.
		return 1;
	}

	@Override
	public void close() {
		closed = true;
	}

	@Override
	public boolean isClosed() {
		return closed;
	}

}
