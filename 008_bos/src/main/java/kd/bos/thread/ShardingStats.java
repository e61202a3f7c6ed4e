/*
 * Holds one mutable record per thread. create binds a fresh record to the calling thread, and the
 * same thread later reads it back through get. The code here never removes the binding, so a
 * record stays readable on that thread until the next create.
 */
package kd.bos.thread;

/**
 * The sharding facts of the SQL that the current thread runs: the original SQL and how many
 * shards it was split into. The xdb executor creates it, the JDBC tracing reads it.
 */
public class ShardingStats {

	private static final ThreadLocal<ShardingStats> current = new ThreadLocal<>();

	private String originalSQL;
	/**
	 * Zero until setShardingCount is called.
	 */
	private int shardingCount;

	/**
	 * A new record for the current thread, replacing the previous one.
	 */
	public static ShardingStats create() {
		ShardingStats stats = new ShardingStats();
		current.set(stats);
		return stats;
	}

	/**
	 * The current thread's record, or null when it runs no sharded SQL.
	 */
	public static ShardingStats get() {
		return current.get();
	}

	public String getOriginalSQL() {
		return originalSQL;
	}

	public void setOriginalSQL(String originalSQL) {
		this.originalSQL = originalSQL;
	}

	public int getShardingCount() {
		return shardingCount;
	}

	public void setShardingCount(int shardingCount) {
		this.shardingCount = shardingCount;
	}
}
