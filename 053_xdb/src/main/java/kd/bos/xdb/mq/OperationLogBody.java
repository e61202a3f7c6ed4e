/*
 * Carries one operation log line of a sharding task: its own id, the task id, the entity name, the
 * log text, a progress type and a date. ShardLogRepository.insertOperationLog takes a whole body,
 * as an alternative to passing the fields one by one.
 */
package kd.bos.xdb.mq;

/**
 * An operation log line of a sharding task, as published for t_cbs_shard_log.
 */
public class OperationLogBody implements java.io.Serializable {

	private long id;
	private long taskId;
	private String entityName;
	private String log;
	private String progresstype;
	private java.util.Date date;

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

	public String getEntityName() {
		return entityName;
	}

	public void setEntityName(String entityName) {
		this.entityName = entityName;
	}

	public String getLog() {
		return log;
	}

	public void setLog(String log) {
		this.log = log;
	}

	public String getProgresstype() {
		return progresstype;
	}

	public void setProgresstype(String progresstype) {
		this.progresstype = progresstype;
	}

	public java.util.Date getDate() {
		return date;
	}

	public void setDate(java.util.Date date) {
		this.date = date;
	}

	/**
	 * The type is Serializable, so this fixed value must stay the same while bodies serialized
	 * earlier are still to be read back.
	 */
	private static final long serialVersionUID = 1L;

}
