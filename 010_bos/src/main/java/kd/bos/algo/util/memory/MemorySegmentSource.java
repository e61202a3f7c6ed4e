package kd.bos.algo.util.memory;

/**
 * A MemorySegmentSource is an interface from  which iterators obtain {@link MemorySegment} instances.
 * It is used by implementations of {@link DataOutputView}, when the
 * current segment has no more space left to write the data to.
 */
public interface MemorySegmentSource {
	
	/**
	 * Gets the next memory segment. If no further segments are available, it returns null.
	 * 
	 * @return The next memory segment or null, if none available.
	 */
	MemorySegment nextSegment();
}
