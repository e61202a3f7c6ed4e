/*
 * Reads uncompressed file bytes straight from the channel into the buffer; close only sets a flag
 * and leaves the channel open.
 */
package kd.bos.algo.util.io.disk.compress;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import kd.bos.algo.util.memory.MemorySegment;

public class NormalReader implements CompressReader {

	private FileChannel fileChannel;

	private boolean closed;

	public NormalReader(FileChannel fileChannel) {
		this.fileChannel = fileChannel;
	}

	@Override
	public byte[] read(ByteBuffer bb, MemorySegment segment) {
		try {
			// A single channel read may fill less than the buffer's remaining space; it reads at
			// the channel's current position and advances it.
			fileChannel.read(bb);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return bb.array();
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
