package kd.bos.algo.util.memory;

import java.io.IOException;

/**
 * A simple Iterator interface that provides a method for depleting it. Allows objects
 * to be reused on deserialization. Similar to the Iterator interface in the Java collections.
 * 
 * 
 * @param <E> The type of the records returned by the iterator.
 */
public interface MutableObjectIterator<E> {
	

	/**
	 * Gets the next record from the input. If no more records are available, {@code null} is
	 * returned.
	 * <p>
	 * This method tries to deserialize the next record into the given object to help
	 * object reuse. It may not be possible for all types to reuse the record. In that case,
	 * a new object is returned. This decision must not be assumed by the caller and the
	 * method must always be used to get the next record. The reuse object is guaranteed to
	 * only be used for one record at a time.
	 * <p>
	 * To indicate the end of input, this method may return {@code null} or may raise an
	 * {@link java.io.EOFException}. 
	 * 
	 * @param reuse The object to deserialize the next record into, if possible.
	 * @return The object the next record was deserialized into. Note that this may be a different
	 *         object instance than the {@code reuse}, for example when the object is immutable
	 *         and could not be reused with the next record.
	 * @throws IOException Forwards all exceptions thrown during the deserialization.
	 */
	E next(E reuse) throws IOException;

	
	/**
	 * Gets the next record from the input. If no more records are available, {@code null} is
	 * returned.
	 * <p>
	 * Since this method does not deserialize in place, its performance may be worse than the
	 * method {@link #next(Object)}, which deserializes in place. This method should be
	 * typically used only when caching elements, for example for sorting algorithms.
	 * 
	 * @return The next record in the iterator, or {@code null}, if the iterator is exhausted.
	 * @throws IOException Forwards all exceptions thrown during the deserialization.
	 */
	E next() throws IOException;
}
