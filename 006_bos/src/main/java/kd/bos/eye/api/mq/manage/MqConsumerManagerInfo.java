/*
 * Holds one consumer's name, started flag and formatted last start time for the JSON list built by
 * MqConsumerApiHandler.
 */
package kd.bos.eye.api.mq.manage;

public class MqConsumerManagerInfo {

	private String mqName;
	private String lastStartTime;
	private boolean isStarted;

	public String getMqName() {
		return mqName;
	}

	public void setMqName(String mqName) {
		this.mqName = mqName;
	}

	public String getLastStartTime() {
		return lastStartTime;
	}

	public void setLastStartTime(String lastStartTime) {
		// A null argument keeps the earlier value instead of clearing it.
		if (lastStartTime != null) {
			this.lastStartTime = lastStartTime;
		}
	}

	public boolean isStarted() {
		return isStarted;
	}

	public void setStarted(boolean isStarted) {
		this.isStarted = isStarted;
	}

}
