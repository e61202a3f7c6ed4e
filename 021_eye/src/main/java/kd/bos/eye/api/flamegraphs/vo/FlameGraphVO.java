/*
 * Plain data carrier for one flame graph task: the target node (app and instance), the sampling
 * event and duration, who created it, its status and error, and where its result file lives. Every
 * field is a string except the status list, and no setter validates or converts its value.
 */
package kd.bos.eye.api.flamegraphs.vo;

import java.util.List;

/**
 * A flame graph task of a node and its result (the HTML file).
 */
public class FlameGraphVO {

	/**
	 * Row identifier of the task; flameGraphId below is a separate value that this class never
	 * links to it.
	 */
	private String id;
	private String appName;
	private String instanceId;
	private String event;
	/**
	 * Seconds as text, the same form as FlameConfigVO's maximum, so comparing the two needs
	 * parsing by the caller.
	 */
	private String sampleTimeSeconds;
	private String remark;
	private String flameGraphId;
	private String fileSource;
	private String creatorUser;
	private String taskStatus;
	/**
	 * Holds several statuses alongside the single taskStatus; nothing here keeps the two
	 * consistent.
	 */
	private List<String> taskStatusList;
	private String errorMsg;
	/**
	 * Times are stored as already formatted strings, not dates.
	 */
	private String createTime;
	private String updateTime;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getInstanceId() {
		return instanceId;
	}

	public void setInstanceId(String instanceId) {
		this.instanceId = instanceId;
	}

	public String getEvent() {
		return event;
	}

	public void setEvent(String event) {
		this.event = event;
	}

	public String getSampleTimeSeconds() {
		return sampleTimeSeconds;
	}

	public void setSampleTimeSeconds(String sampleTimeSeconds) {
		this.sampleTimeSeconds = sampleTimeSeconds;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getFlameGraphId() {
		return flameGraphId;
	}

	public void setFlameGraphId(String flameGraphId) {
		this.flameGraphId = flameGraphId;
	}

	public String getFileSource() {
		return fileSource;
	}

	public void setFileSource(String fileSource) {
		this.fileSource = fileSource;
	}

	public String getCreatorUser() {
		return creatorUser;
	}

	public void setCreatorUser(String creatorUser) {
		this.creatorUser = creatorUser;
	}

	public String getTaskStatus() {
		return taskStatus;
	}

	public void setTaskStatus(String taskStatus) {
		this.taskStatus = taskStatus;
	}

	public List<String> getTaskStatusList() {
		return taskStatusList;
	}

	public void setTaskStatusList(List<String> taskStatusList) {
		this.taskStatusList = taskStatusList;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public String getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(String updateTime) {
		this.updateTime = updateTime;
	}
}
