package kd.bos.xdb.task.service;

/**
 * The work on one shard table of a task node.
 */
public interface IWork {

	/**
	 * @return true when the work was paused
	 */
	boolean doWork() throws Exception;
}
