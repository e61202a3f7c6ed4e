/*
 * Detects the Tianshu deployment when the isTianshu system property is exactly "true", case
 * included.
 */
package kd.bos.mservice.auth.util;

/**
 * 认证相关工具
 *
 */
public class AuthUtils {
	
	private static final String ISTIANSHU_KEY = "isTianshu";
	
	public static boolean isTianShuService() {
		return Boolean.TRUE.toString().equals(System.getProperty(ISTIANSHU_KEY));
	}

}
