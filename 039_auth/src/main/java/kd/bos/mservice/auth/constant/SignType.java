/*
 * Lists the sign methods; each constant's code equals its name, and SIMPLE is the only one.
 */
package kd.bos.mservice.auth.constant;

/**
 * 签名方式: code 即 SignProvider 扩展的登记名
 */
public enum SignType {

	SIMPLE("SIMPLE");

	private final String code;

	SignType(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}
