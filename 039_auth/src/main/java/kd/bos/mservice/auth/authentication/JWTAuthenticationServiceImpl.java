/*
 * Issues HMAC-signed JWTs that carry the tenant, account and user ids, and decides when an issued
 * token should be replaced. authenticate builds a claims map, gets the algorithm from
 * JWTAlgorithmFactory and the lifetime from a system property, then wraps the token in a context
 * tagged with the JWT type code. isRenew reads the token's own expireTime claim.
 */
package kd.bos.mservice.auth.authentication;

import com.auth0.jwt.algorithms.Algorithm;

import java.util.HashMap;
import java.util.Map;

import kd.bos.mservice.auth.api.AuthContext;
import kd.bos.mservice.auth.api.AuthenticationService;
import kd.bos.mservice.auth.constant.AuthType;
import kd.bos.mservice.auth.constant.Constants;
import kd.bos.mservice.auth.context.JWTAuthContext;
import kd.bos.mservice.auth.exception.AuthErrorCode;
import kd.bos.mservice.auth.exception.AuthException;
import kd.bos.mservice.auth.factory.JWTAlgorithmFactory;
import kd.bos.mservice.auth.util.JWTUtils;

/**
 * JWT认证实现
 *
 */
public class JWTAuthenticationServiceImpl implements AuthenticationService {



    @Override
    public AuthContext authenticate(String tenantId, String accountId, String userId,String appNumber,String userToken) {
        try {
            // generateJWT adds expireTime to this same map, so the map must be mutable.
            Map<String, String> params = new HashMap<>();
            params.put(Constants.TENANT_ID, tenantId);
            params.put(Constants.ACCOUNT_ID, accountId);
            params.put(Constants.USER_ID, userId);
            if(userToken!=null){
                params.put(Constants.USER_TOKEN, userToken);
            }
            if(userToken!=null){
                params.put(Constants.SOURCE_APPNUMBER, appNumber);//调用方应用编码
            }
            Algorithm algorithm = JWTAlgorithmFactory.getAlgorithm();
            int expireSeconds = getExpireSeconds();
            String jwt = JWTUtils.generateJWT(algorithm, params, expireSeconds);
            return assembleAuthContext(jwt);
        }catch(Exception e) {
            // Any exception from getting the algorithm or signing is rethrown as AuthException
            // with GENERATE_ERROR.
            throw new AuthException(e, AuthErrorCode.GENERATE_ERROR);
        }
    }
    

	@Override
	public boolean isRenew(AuthContext ac) {
	    JWTAuthContext authContext =  (JWTAuthContext) ac;
	    if(authContext != null && authContext.getJwtToken() != null && !"".equals(authContext.getJwtToken())) {
	        long endTime = JWTUtils.getExpireTime(authContext.getJwtToken());
	        // With the defaults of 7200 and 3600 seconds, the threshold is now plus 3600 s, so a
	        // two-hour token is renewed once less than one hour remains. An expireTime of 0, which
	        // getExpireTime returns on a parse failure, always gives true.
	        return endTime < JWTUtils.getCurMillisTime(getExpireSeconds() - getValidRenewTime());
	    }else {
	        return false;
	    }
	}

    private int getValidRenewTime() {
       // Integer.getInteger falls back to the default when the property is absent or is not an
       // integer.
       return Integer.getInteger(Constants.RENEW_MIN_EFFECT_TIME_K, Constants.RENEW_MIN_EFFECT_TIME);
    }

    private int getExpireSeconds() {
        return Integer.getInteger(Constants.JWT_EXPIRE_TIME_K, Constants.JWT_EXPIRE_TIME_V);
    }

    private JWTAuthContext assembleAuthContext(String jwt) {
        JWTAuthContext authInfo = new JWTAuthContext();
        authInfo.setJwtToken(jwt);
        authInfo.setAuthType(AuthType.JWT.getCode());
        return authInfo;
    }



}
