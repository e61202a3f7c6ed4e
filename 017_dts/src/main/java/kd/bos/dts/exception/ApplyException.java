/*
 * Unchecked failure of a write to a sync target that carries its message and the keys of the rows
 * it covers.
 */
package kd.bos.dts.exception;

import java.util.List;

/**
 * 写入同步目标失败, 带失败的数据id
 */
public class ApplyException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	private final String msg;
	/**
	 * Holds every key of a batch when the whole request failed, or only the failing ones.
	 */
	private final List<Object> errorIds;

	public ApplyException(String msg, List<Object> errorIds, Throwable cause) {
		super(msg, cause);
		this.msg = msg;
		this.errorIds = errorIds;
	}

	public String getMsg() {
		return msg;
	}

	public List<Object> getErrorIds() {
		return errorIds;
	}
}
