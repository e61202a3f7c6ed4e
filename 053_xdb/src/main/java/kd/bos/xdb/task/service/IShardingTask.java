/*
 * One step in a sharding task's chain. sharding() runs the step, and any exception it throws
 * reaches the caller.
 */
package kd.bos.xdb.task.service;

/**
 * A node of a sharding task's chain.
 */
public interface IShardingTask {

	void sharding() throws Exception;
}
