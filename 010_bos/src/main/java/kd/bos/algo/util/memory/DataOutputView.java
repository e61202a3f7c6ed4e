package kd.bos.algo.util.memory;

import java.io.DataOutput;
import java.io.IOException;

/**
 * This interface defines a view over some memory that can be used to sequentially write contents to the memory.
 * The view is typically backed by one or more 
 * {@link MemorySegment}.
 * <p>
 * This interface extends {@link java.io.DataOutput} by additional methods that respect the fact that the internal
 * memory is segmented. The additional methods simplify implementing serializers.
 * </p>
 * 
 * 
 */
public interface DataOutputView extends DataOutput {
	
	/**
	 * Skips {@code numBytes} bytes memory. If some program reads the memory that was skipped over, the
	 * results are undefined. 
	 * 
	 * @param numBytes The number of bytes to skip.
	 * @throws IOException Thrown, if any I/O related problem occurred. 
	 */
	void skipBytesToWrite(int numBytes) throws IOException;
	
	/**
	 * Copies {@code numBytes} bytes from the source to this view.
	 * 
	 * @param source The source to copy the bytes from.
	 * @param numBytes The number of bytes to copy.
	 * @throws IOException Thrown, if any I/O related problem occurred.
	 */
	void write(DataInputView source, int numBytes) throws IOException;
}
