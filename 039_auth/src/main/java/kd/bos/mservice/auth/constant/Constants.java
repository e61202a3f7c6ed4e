/*
 * Names of JWT claims and system properties, with their default values, used across
 * authentication. The claim keys here become entries in the token payload.
 */
package kd.bos.mservice.auth.constant;

/**
 * 签名相关常量
 *
 */
public class Constants {
    
    public static final String ACCOUNT_ID =  "accountId";
    public static final String TENANT_ID =  "tenantId";
    public static final String USER_ID =  "userId";
    /**
     * The claim is named userAuthToken, which differs from the constant's name.
     */
    public static final String USER_TOKEN =  "userAuthToken";
    public static final String SOURCE_APPNUMBER="sourceAppNumber";
    
    public static final String GUEST_USER_ID = "-1";
    
    
    /**
     * The ${...} forms are placeholders. AUTH_ENABLE_STR is the plain key that Boolean.getBoolean
     * reads.
     */
    public static final String AUTH_ENABLE = "${mservice.auth.enable}";
    public static final String AUTH_ENABLE_STR = "mservice.auth.enable";
    public static final String AUTH_CHECK_FILTER_ENABLE = "${mservice.auth.check.filter.enable}";
    public static final String AUTH_CONTEXT_FILTER_ENABLE = "${mservice.auth.context.filter.enable}";
    public static final String AUTH_MATCH_FILTER_ENABLE = "${mservice.auth.match.filter.enable}"; 
    
    
    public static final String DEFAULT_AUTH_TYPE_K = "mservice.auth.type";
    public static final String JWT_SIGN_TYPE_KEY = "mservice.auth.jwt.sign.type";
    
    public static final String JWT_EXPIRE_TIME_K = "mservice.auth.jwt.expire.seconds";
    /**
     * In seconds: 7200 gives a token lifetime of two hours.
     */
    public static final int JWT_EXPIRE_TIME_V = 7200;
    
    public static final String RENEW_MIN_EFFECT_TIME_K = "mservice.auth.valid.expire.seconds";
    /**
     * Remaining seconds below which a token is renewed. With a 7200-second lifetime, renewal
     * starts after one hour.
     */
    public static final int RENEW_MIN_EFFECT_TIME = 3600;
    
    
    public static final String SIGN_KEY = "mservice.auth.sign.simple.key";
    
}
