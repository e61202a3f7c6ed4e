package kd.bos.mservice.auth.exception;

import java.io.Serializable;

/**
 * 错误码定义规范
 * 2XX: 成功
 * 4XX: 客户端错误
 * 5XX: 服务器端错误
 * 4XXX: 签名校验错误
 * 5XXX: 系统运行错误
 *
 */
public class AuthErrorCode  implements  Serializable {

	private static final long serialVersionUID = -4346584041272124055L;
	/**
	 * 错误码
	 */
	private String code;
	/**
	 * 错误描述
	 */
	private String message;

	/**
	 * Codes are strings, so compare them with equals.
	 */
	public AuthErrorCode(String errorCode, String message) {
		this.code = errorCode;
		this.message = message;
	}



	/**
     * 参数不合法
     */
	public static final AuthErrorCode DATA_INVALID = new AuthErrorCode("603", "Data is invalid");

	/**
	 * 没有登录或者token 无效
	 */
	public static final AuthErrorCode UNAUTHORIZED = new AuthErrorCode("401","Unauthorized or Token is invalid");


	/**
	 * 生成jwt 错误
	 */
	public static final AuthErrorCode GENERATE_ERROR=new AuthErrorCode("400","auth fail,generate jwt token error");
	
	
	/**
	 * Gets the value of code.
	 *
	 * @return the value of code
	 */
	public String getCode() {
		return code;
	}

	/**
	 * Sets the code.
	 *
	 * @param code the code to set
	 */
	public void setCode(String code) {
		// The static codes are shared instances, so calling this on one changes it for every
		// caller.
		this.code = code;
	}

	/**
	 * Gets the value of message.
	 *
	 * @return the value of message
	 */
	public String getMessage() {
		return message;
	}

	/**
	 * Sets the message.
	 *
	 * @param message the message to set
	 */
	public void setMessage(String message) {
		// Same as setCode: it changes the shared constant everywhere.
		this.message = message;
	}


}
