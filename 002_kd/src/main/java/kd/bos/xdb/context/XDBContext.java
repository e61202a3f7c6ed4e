/*
 * Closeable, thread-scoped context: create() makes it current for this thread, and close()
 * restores the previous one.
 */
package kd.bos.xdb.context;

public interface XDBContext extends AutoCloseable {

	static XDBContext create() {
		return XDBContextImpl.create();
	}

	@Override
	public void close();

	void addShardingListener(ShardingListener sl);
}
