/*
 * Keys and values for the JSON envelopes written to API responses, such as
 * {"state":"success","data":...} or {"state":"error","errorCode":...,"errorMsg":...}.
 */
package kd.bos.api;

/**
 * 与内置应用相关的api开发框架常量
 */
public interface ApiConstants {
	
	public static final String KEY_STATE = "state";
	
	public static final String KEY_ERRORCODE = "errorCode";
	
	public static final String KEY_ERRORMESSAGE = "errorMsg";
	
	public static final String KEY_DATA = "data";
	
	public static final String SUCCESS = "success";
	
	public static final String ERROR = "error";
	
	public static final String MESSAGE = "message";
	
	public static final String KEY_STATUS = "status";
	
}
