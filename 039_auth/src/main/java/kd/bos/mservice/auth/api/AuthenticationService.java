package kd.bos.mservice.auth.api;

/**
 * 认证服务
 *
 */
public interface AuthenticationService {
    
    
    /**
    * 认证
    *
    * @param tenantId
    * @param accountId
    * @param userId
    * @param appNumber
    * @param userToken
    * @return
    */
    AuthContext authenticate(String tenantId, String accountId, String userId,String appNumber,String userToken);
    
    
    /**
     * Never asks for renewal by default, so AuthServiceFactory keeps handing out its cached
     * context.
     */
    default  boolean isRenew(AuthContext ac) {
        return false;
    }
    
}
