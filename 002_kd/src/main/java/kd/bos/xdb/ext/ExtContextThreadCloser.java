/*
 * An AutoCloseable whose close declares no checked exception, so try-with-resources needs no
 * catch.
 */
package kd.bos.xdb.ext;

public interface ExtContextThreadCloser extends AutoCloseable {

	@Override
	void close();
}
