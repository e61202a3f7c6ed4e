/*
 * Implements the user-token check as a no-op, so any token, null included, passes.
 */
package kd.bos.mservice.auth.authentication;

import kd.bos.mservice.auth.api.UserTokenAuthorization;

/**
 * 默认不做其他认证鉴权
 */
public class DefaultUserTokenAuthorization implements UserTokenAuthorization {

	@Override
	public void doAuth(String userToken) {
		
	}

}
