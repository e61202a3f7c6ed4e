/*
 * Plain bean for one sharding task and its state: fields with getters and setters, and no logic.
 * The type, node, status and warning are separate enums that are set independently, and nothing
 * here keeps them consistent with each other.
 */
package kd.bos.xdb.entity;

import kd.bos.xdb.enums.ShardTaskNodeEnum;
import kd.bos.xdb.enums.ShardTaskStatusEnum;
import kd.bos.xdb.enums.ShardTaskTypeEnum;
import kd.bos.xdb.enums.ShardTaskWarningStatusEnum;

/**
 * A row of t_cbs_shard_task: one sharding task (enable, disable or fast index move) and where it stands.
 */
public class ShardTaskEntity {

	private long id;
	private String entitynumber;
	private ShardTaskTypeEnum tasktype;
	private ShardTaskNodeEnum tasknode;
	private ShardTaskStatusEnum taskstatus;
	private ShardTaskWarningStatusEnum warningstatus;
	private String progresssign;
	/**
	 * fastIndex and lastFastIndex are independent strings; no setter copies one into the other.
	 */
	private String fastIndex;
	private String lastFastIndex;
	/**
	 * totalRecord and movingRecord are longs that default to 0; no setter checks how they relate
	 * to each other.
	 */
	private long totalRecord;
	private long movingRecord;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getEntitynumber() {
		return entitynumber;
	}

	public void setEntitynumber(String entitynumber) {
		this.entitynumber = entitynumber;
	}

	public ShardTaskTypeEnum getTasktype() {
		return tasktype;
	}

	public void setTasktype(ShardTaskTypeEnum tasktype) {
		this.tasktype = tasktype;
	}

	public ShardTaskNodeEnum getTasknode() {
		return tasknode;
	}

	public void setTasknode(ShardTaskNodeEnum tasknode) {
		this.tasknode = tasknode;
	}

	public ShardTaskStatusEnum getTaskstatus() {
		return taskstatus;
	}

	public void setTaskstatus(ShardTaskStatusEnum taskstatus) {
		this.taskstatus = taskstatus;
	}

	public ShardTaskWarningStatusEnum getWarningstatus() {
		return warningstatus;
	}

	public void setWarningstatus(ShardTaskWarningStatusEnum warningstatus) {
		this.warningstatus = warningstatus;
	}

	public String getProgresssign() {
		return progresssign;
	}

	public void setProgresssign(String progresssign) {
		this.progresssign = progresssign;
	}

	public String getFastIndex() {
		return fastIndex;
	}

	public void setFastIndex(String fastIndex) {
		this.fastIndex = fastIndex;
	}

	public String getLastFastIndex() {
		return lastFastIndex;
	}

	public void setLastFastIndex(String lastFastIndex) {
		this.lastFastIndex = lastFastIndex;
	}

	public long getTotalRecord() {
		return totalRecord;
	}

	public void setTotalRecord(long totalRecord) {
		this.totalRecord = totalRecord;
	}

	public long getMovingRecord() {
		return movingRecord;
	}

	public void setMovingRecord(long movingRecord) {
		this.movingRecord = movingRecord;
	}

}
