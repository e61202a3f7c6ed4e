/*
 * Immutable pair of a task Status and the profiler's reply text, both set once in the constructor.
 */
package kd.bos.eye.api.flamegraphs;

/**
 * Status of a flame graph task and the profiler's message.
 */
public class FlameGraphsMsg {

	private final Status status;
	private final String msg;

	public FlameGraphsMsg(Status status, String msg) {
		this.status = status;
		this.msg = msg;
	}

	public Status getStatus() {
		return status;
	}

	public String getMsg() {
		return msg;
	}
}
