package kd.bos.algo.util.memory;

import java.io.IOException;

/**
 * This interface must be implemented by classes that can write their content to a {@link MemorySegment}.
 * 
 * 
 */
public interface MemorySegmentWritable {

	/**
	 * Writes the entire object into the memory segment, starting at the given offset.
	 * 
	 * @param offset The offset in the memory segment.
	 * @throws IOException Thrown, when the object is not fully written because the memory segment is full.
	 */
	void write(MemorySegment segment, int offset, int numBytes) throws IOException;
}
