/*
 * Writes a byte buffer's remaining bytes to a file, possibly compressed.
 */
package kd.bos.algo.util.io.disk.compress;

import java.nio.ByteBuffer;

public interface CompressWriter {

	int write(ByteBuffer bb);

	void close();

	boolean isClosed();
}
