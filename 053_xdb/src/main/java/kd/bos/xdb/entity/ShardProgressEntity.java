/*
 * Plain bean for one shard table's part of a sharding task: fields with getters and setters, and
 * no logic. It uses the same status enum as ShardTaskEntity, and both carry a progresssign string.
 */
package kd.bos.xdb.entity;

import kd.bos.xdb.enums.ShardTaskStatusEnum;

/**
 * A row of t_cbs_shard_progress: the sub task of a sharding task that moves one shard table.
 */
public class ShardProgressEntity {

	private long id;
	private long taskId;
	private String entitynumber;
	private String shardTable;
	/**
	 * shardIndex and shardTotalRecord are longs and default to 0, so an unset row cannot be told
	 * from a real 0.
	 */
	private long shardIndex;
	private long shardTotalRecord;
	/**
	 * Null until it is set; the setter accepts any ShardTaskStatusEnum value without checking the
	 * order of states.
	 */
	private ShardTaskStatusEnum status;
	private String progresssign;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getTaskId() {
		return taskId;
	}

	public void setTaskId(long taskId) {
		this.taskId = taskId;
	}

	public String getEntitynumber() {
		return entitynumber;
	}

	public void setEntitynumber(String entitynumber) {
		this.entitynumber = entitynumber;
	}

	public String getShardTable() {
		return shardTable;
	}

	public void setShardTable(String shardTable) {
		this.shardTable = shardTable;
	}

	public long getShardIndex() {
		return shardIndex;
	}

	public void setShardIndex(long shardIndex) {
		this.shardIndex = shardIndex;
	}

	public long getShardTotalRecord() {
		return shardTotalRecord;
	}

	public void setShardTotalRecord(long shardTotalRecord) {
		this.shardTotalRecord = shardTotalRecord;
	}

	public ShardTaskStatusEnum getStatus() {
		return status;
	}

	public void setStatus(ShardTaskStatusEnum status) {
		this.status = status;
	}

	public String getProgresssign() {
		return progresssign;
	}

	public void setProgresssign(String progresssign) {
		this.progresssign = progresssign;
	}

}
