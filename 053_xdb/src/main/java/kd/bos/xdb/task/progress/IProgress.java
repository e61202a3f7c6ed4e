/*
 * Declares the progress kept by a sharding task or sub task: the last key moved, the shard index,
 * a text in three levels, the SQL being run, and storing all of this.
 */
package kd.bos.xdb.task.progress;

/**
 * Progress of a sharding task or of one of its sub tasks, stored so that a later run resumes.
 */
public interface IProgress {

	boolean isContinueSharding();

	boolean isNeedDel();

	void setNeedDel(boolean needDel);

	/** the last key moved */
	Object getToPk();

	void setToPk(Object toPk);

	void setMovingShardingIndex(long movingShardingIndex);

	void setProgressDesc(String key, Object value);

	void setProgressDesc_1(Object value);

	void setProgressDesc_2(Object value);

	void setProgressDesc_3(Object value);

	void setExecSql(String execSql);

	/**
	 * In SubProgress, store(true) also updates and logs the main progress, while store(false)
	 * writes only the sub task row.
	 */
	void store(boolean isLog);

	void store();
}
