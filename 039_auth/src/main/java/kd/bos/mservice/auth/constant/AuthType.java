/*
 * One enum constant per auth method. getDefaultAuthType reads the system property named by
 * Constants.DEFAULT_AUTH_TYPE_K on each call, falling back to JWT's code.
 */
package kd.bos.mservice.auth.constant;

/**
 * 认证方式: code 即 AuthenticationService / AuthorizationService 扩展的登记名
 */
public enum AuthType {

	JWT("JWT");

	private final String code;

	AuthType(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}

	/**
	 * 默认认证方式: 系统属性 mservice.auth.type, 未设时 JWT
	 */
	public static String getDefaultAuthType() {
		return System.getProperty(Constants.DEFAULT_AUTH_TYPE_K, JWT.getCode());
	}
}
