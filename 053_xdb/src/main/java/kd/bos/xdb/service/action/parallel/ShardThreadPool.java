/*
 * Wraps the executor of one parallel move. Call setTable and, if needed, setName first, then
 * start(), then submit the work; shutdown and isTerminated let the caller wait for the end. start
 * must run before submit, shutdown or isTerminated, because es stays null until then; close() is
 * the one method that checks for null.
 */
package kd.bos.xdb.service.action.parallel;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import kd.bos.threads.ThreadPools;
import kd.bos.xdb.service.ShardTaskConfig;

/**
 * The pool of one parallel move (xdb.shardingmoving.parallel.threads threads), closed with the
 * move.
 */
public class ShardThreadPool implements AutoCloseable {

	private String table;
	private String name = "XDB-ShardThreadPool-";
	private ExecutorService es;

	public void setTable(String table) {
		this.table = table;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void start() {
		// A configured count of 0 or below still gives one thread: a config of 0 yields 1.
		int threads = Math.max(1, ShardTaskConfig.getMovingParallelThreads());
		// The pool name is the prefix followed by the table, for example "XDB-ShardThreadPool-"
		// plus the table name; without setTable the suffix is "null".
		es = ThreadPools.newCachedExecutorService(name + table, threads, threads);
	}

	public <T> Future<T> submit(Callable<T> c) {
		return es.submit(c);
	}

	public void shutdown() {
		es.shutdown();
	}

	public boolean isTerminated() {
		return es.isTerminated();
	}

	@Override
	public void close() {
		if (es != null) {
			es.shutdown();
		}
	}
}
