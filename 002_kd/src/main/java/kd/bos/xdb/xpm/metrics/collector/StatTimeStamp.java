/*
 * A timing handle whose close, declared without checked exceptions, ends a measurement. empty is a
 * handle that does nothing.
 */
package kd.bos.xdb.xpm.metrics.collector;

public interface StatTimeStamp extends AutoCloseable {
	static StatTimeStamp empty = () -> {
	};

	@Override
	void close();
}
