/*
 * Plain bean for one log line of a sharding task: fields with getters and setters, and no logic.
 * taskid and id are longs that default to 0.
 */
package kd.bos.xdb.entity;

/**
 * A row of t_cbs_shard_log: one operation log line of a sharding task.
 */
public class ShardLogEntity {

	private long id;
	private long taskid;
	private String entitynumber;
	private String operationlog;
	private String progresstype;
	/**
	 * The Date is kept by reference: the getter returns the very object the setter was given.
	 */
	private java.util.Date createtime;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getTaskid() {
		return taskid;
	}

	public void setTaskid(long taskid) {
		this.taskid = taskid;
	}

	public String getEntitynumber() {
		return entitynumber;
	}

	public void setEntitynumber(String entitynumber) {
		this.entitynumber = entitynumber;
	}

	public String getOperationlog() {
		return operationlog;
	}

	public void setOperationlog(String operationlog) {
		this.operationlog = operationlog;
	}

	public String getProgresstype() {
		return progresstype;
	}

	public void setProgresstype(String progresstype) {
		this.progresstype = progresstype;
	}

	public java.util.Date getCreatetime() {
		return createtime;
	}

	public void setCreatetime(java.util.Date createtime) {
		this.createtime = createtime;
	}

}
