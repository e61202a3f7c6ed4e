package kd.bos.algo.util.memory;

/**
 * Adds random access: setReadPosition moves the next read to a byte offset.
 */
public interface SeekableDataInputView extends DataInputView{
	/**
	 * Sets the read position (in bytes) of the view, so that the next read will occur at the given offset.
	 * @param position
	 */
	public void setReadPosition(long position);

}
