/*
 * Fills a segment's byte buffer from a file, possibly decompressing, and tracks closing.
 */
package kd.bos.algo.util.io.disk.compress;

import java.nio.ByteBuffer;

import kd.bos.algo.util.memory.MemorySegment;

public interface CompressReader {

	byte[] read(ByteBuffer bf, MemorySegment segment);

	void close();

	boolean isClosed();
}
