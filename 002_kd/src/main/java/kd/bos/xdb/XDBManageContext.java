/*
 * Closeable context whose close throws no checked exception, for try-with-resources.
 */
package kd.bos.xdb;

public interface XDBManageContext extends AutoCloseable {
	@Override
	public void close();
}
