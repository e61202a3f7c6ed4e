/*
 * Used in a fixed order: open once, call next only after hasNext returns true, then close.
 */
package kd.bos.algo;

/**
 * Reads the rows of one Input: open, then hasNext/next, then close.
 */
public interface InputExecutor<I extends Input> {

	void open();

	boolean hasNext();

	Row next();

	void close();
}
