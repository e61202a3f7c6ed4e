/*
 * A timeout scope whose close throws no checked exception, so try-with-resources needs no catch.
 */
package kd.bos.xdb;

/**
 * The query timeout set for the current thread until it is closed.
 */
public interface QueryTimeout extends AutoCloseable {

	@Override
	void close();
}
