/*
 * Mutable holder: the message can be replaced after construction, and stack texts are appended in
 * the order they are added.
 */
package kd.bos.audit;

import java.util.ArrayList;
import java.util.List;

/**
 * The warning text of a cost item, with the full stacks of its most frequent call paths.
 */
public class WarnningInfo {

	private String msg;
	/**
	 * The getter returns this same list, so a caller adding to it changes the holder directly.
	 */
	private final List<String> topStackMsgs = new ArrayList<>();

	public WarnningInfo(String msg) {
		this.msg = msg;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public List<String> getTopStackMsgs() {
		return topStackMsgs;
	}

	public void addTopStackMsg(String stackMsg) {
		topStackMsgs.add(stackMsg);
	}
}
