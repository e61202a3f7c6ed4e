package kd.bos.mservice.auth.intercept;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.mservice.auth.api.AuthContext;
import kd.bos.mservice.auth.api.AuthenticationService;
import kd.bos.mservice.auth.api.FilterChain;
import kd.bos.mservice.auth.constant.AuthType;
import kd.bos.mservice.auth.constant.Constants;
import kd.bos.mservice.sdk.extension.SdkExtensionFactory;

public class AuthServiceFactory {
    
    
    /**
     * Resolved once at class load; a later change to the default auth type is not picked up.
     */
    private static AuthenticationService authenticationService = SdkExtensionFactory.getExtensionFacotry(AuthenticationService.class).getExtension(AuthType.getDefaultAuthType());
    
    /**
     * Unbounded: one entry per distinct key, replaced only on renewal.
     */
    private static Map<String, AuthContext> authMaps = new ConcurrentHashMap<String, AuthContext>(2);

    /**
     * 生成 签名/认证信息
     * 
     * @return
     */
    public static AuthContext createAuthContext(String tenantId, String accountId, String userId) {
        return createAuthContext(tenantId,accountId,userId,null,null);
    }

    public static AuthContext createAuthContextWithUserToken(String appNumber, String userToken){
        return createAuthContext(null,null,null,appNumber,userToken);
    }

    /**
     * Create AuthContext
     * @param tenantId tenantId
     * @param accountId accountId
     * @param userId userId
     * @param appNumber appNumber
     * @param userToken userToken
     * @return AuthContext
     */

    public static AuthContext createAuthContext(String tenantId, String accountId, String userId,String appNumber,String userToken) {
		// Callers get null when auth is off and must handle it.
		if (!authEnable()) {
			return null;// 如果不需要鉴权，直接返回null;
		}
		// Null parts concatenate as "null": tenant "t1", account "a1", user "u1", no app or token
		// gives "t1a1u1nullnull". tenantId is part of the key.
		String key = tenantId + accountId + userId + appNumber + userToken;
		// computeIfAbsent runs authenticate at most once per absent key, even under concurrent
		// calls.
		AuthContext ac = authMaps.computeIfAbsent(key, k -> authenticationService.authenticate(tenantId, accountId, userId, appNumber, userToken));
		// An expiring context is replaced in the cache, so later calls reuse the fresh token.
		if(authenticationService.isRenew(ac)) {
			ac = authenticationService.authenticate(tenantId, accountId, userId, appNumber, userToken);
			authMaps.put(key, ac);
		}
		
		return ac;
	}
    
    

    private static boolean authEnable() {
        // True only when the property equals "true", ignoring case.
        return Boolean.getBoolean(Constants.AUTH_ENABLE_STR);  
    }

    /**
     * 鉴权
     *
     * @param ac
     */
    public static void doAuth(AuthContext ac) {
        // 执行过滤
    	FilterChain filterChain = CommonFilter.buildFilterChain(null, null);
    	// A new chain is built per call with no parameters or group. With no active filters, every
    	// context passes.
    	filterChain.doFilter(ac);
    }

    
}
