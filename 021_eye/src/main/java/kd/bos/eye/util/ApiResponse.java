/*
 * Mutable, generic envelope that handlers fill with setters and serialize as JSON; msg and data
 * stay null unless set.
 */
package kd.bos.eye.util;

/**
 * The console's JSON answer: code 0 is success (the default), msg the text, data the payload.
 */
public class ApiResponse<T> {

	private int code;
	private String msg;
	private T data;

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public T getData() {
		return data;
	}

	public void setData(T data) {
		this.data = data;
	}
}
