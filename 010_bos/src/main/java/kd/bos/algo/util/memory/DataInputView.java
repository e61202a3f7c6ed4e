package kd.bos.algo.util.memory;

import java.io.DataInput;
import java.io.IOException;

/**
 * This interface defines a view over some memory that can be used to sequentially read the contents of the memory.
 * The view is typically backed by one or more 
 * {@link MemorySegment}.
 * <p>
 * This interface extends {@link java.io.DataInput} by additional methods that respect the fact that the internal
 * memory is segmented.
 * The additional methods simplify implementing serializers.
 * </p>
 * 
 */
public interface DataInputView extends DataInput {
	
	/**
	 * Skips {@code numBytes} bytes of memory. In contrast to the {@link #skipBytes(int)} method, this method always
	 * skips the desired number of bytes or throws an {@link java.io.EOFException}.
	 * 
	 * @param numBytes The number of bytes to skip.
	 * @throws IOException Thrown, if any I/O related problem occurred such that the input could not be advanced
	 *                     to the desired position.
	 */
	void skipBytesToRead(int numBytes) throws IOException;
	
	/**
	 * Copies {@code len} bytes from the source to the target array starting at position {@code off}.
	 * 
	 * @param b The byte array to copy the bytes to.
	 * @param off The position in the array to start copying the bytes to.
	 * @param len The number of bytes to copy.
	 * @return The number of bytes actually copied. If the end of the view is reached before {@code len}
	 *         bytes have been copied, then this number will be smaller than {@code len}.
	 * @throws IOException Thrown, if any I/O related problem occurred.
	 */
	int read(byte[] b, int off, int len) throws IOException;

	/**
	 * Tries to fill the given byte array {@code toBuffer}. The return value tells how many bytes have been copied
	 * to {@code toBuffer} (which can be fewer than the bytes requested if {@code toBuffer} is larger than this views {@code remaining()}).
	 * 
	 * @param toBuffer The byte array to copy the bytes to.
	 * @return The number of bytes copied.
	 * @throws IOException Thrown, if any I/O related problem occurred.
	 */
	int read(byte[] toBuffer) throws IOException;
	
}
