/*
 * Extension point for an extra check based only on the user token string.
 */
package kd.bos.mservice.auth.api;

/**
 * 其他授权鉴权方式，依据userAuthToken进行
 */
public interface UserTokenAuthorization {

	void doAuth(String userToken);

}
