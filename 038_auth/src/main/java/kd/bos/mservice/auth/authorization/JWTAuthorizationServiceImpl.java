/*
 * Verifies the JWT carried by the auth context and then checks its claims in one of two ways. If
 * the context has user-token auth disabled and AuthUtils.isTianShuService() is true, the accountId
 * and tenantId claims are checked through AccountUtils. Otherwise the sourceAppNumber claim
 * selects a UserTokenAuthorization extension, which checks the userAuthToken claim. Every
 * rejection in this class is an exception, so authorize returns true whenever no step throws.
 */
package kd.bos.mservice.auth.authorization;

import com.auth0.jwt.algorithms.Algorithm;

import java.util.Map;

import kd.bos.bundle.BosRes;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.mservice.auth.api.AuthContext;
import kd.bos.mservice.auth.api.AuthorizationService;
import kd.bos.mservice.auth.api.UserTokenAuthorization;
import kd.bos.mservice.auth.context.JWTAuthContext;
import kd.bos.mservice.auth.exception.AuthErrorCode;
import kd.bos.mservice.auth.exception.AuthException;
import kd.bos.mservice.auth.factory.JWTAlgorithmFactory;
import kd.bos.mservice.auth.util.AuthUtils;
import kd.bos.mservice.auth.util.JWTUtils;
import kd.bos.mservice.sdk.extension.SdkExtensionFactory;

import org.jetbrains.annotations.NotNull;

/**
 * JWT签名认证
 */
public class JWTAuthorizationServiceImpl implements AuthorizationService {

    /**
     * Built once per class and shared by all calls; extensions are keyed by an auth type string.
     */
    private static final SdkExtensionFactory<UserTokenAuthorization> userTokenAuthorizationSdkExtensionFactory = SdkExtensionFactory.getExtensionFacotry(UserTokenAuthorization.class);

    @Override
    public boolean authorize(@NotNull AuthContext authContext) {
        // The cast requires a JWTAuthContext; any other context type throws ClassCastException,
        // which AuthCheckFilterImpl wraps as UNAUTHORIZED.
        String jwtCode = ((JWTAuthContext) authContext).getJwtToken();
        Algorithm algorithm = JWTAlgorithmFactory.getAlgorithm();
        Map<String, String> claims = JWTUtils.verifyJWT(algorithm, jwtCode);
        // The account check applies only when both conditions hold; all other cases go through the
        // user-token extension.
        if (!authContext.isEnableUserTokenAuth() && AuthUtils.isTianShuService()) {
            checkAccountInfo(claims);
        } else {
            checkUserToken(claims);
        }
        return true;
    }


    private void checkUserToken(Map<String, String> claims) {
        String authToken = claims.get("userAuthToken");
        String appNumber = claims.get("sourceAppNumber");
        // The extension key defaults to the app number itself, so appNumber "crm" uses extension
        // "crm" unless system property "crm.usertokenauthtype" names another.
        String authType = System.getProperty(appNumber + ".usertokenauthtype", appNumber);
        boolean existExctension = userTokenAuthorizationSdkExtensionFactory.existsExtension(authType);
        if (!existExctension) {
            throw new AuthException(AuthErrorCode.UNAUTHORIZED, BosRes.get("bos-mservice-auth", "authCheck6", "\u6ca1\u6709\u5e94\u7528\u5bf9\u5e94\u7684\u7528\u6237\u9a8c\u8bc1\u5668\uff0c\u5e94\u7528\uff1a" + appNumber));
        }
        UserTokenAuthorization userTokenAuthorization = userTokenAuthorizationSdkExtensionFactory.getExtension(authType);
        // Nothing is returned or checked here, so the extension must throw to reject the token.
        userTokenAuthorization.doAuth(authToken);
    }

    private void checkAccountInfo(Map<String, String> claims) {
        String accountId = claims.get("accountId");
        String tenantId = claims.get("tenantId");
        // The lookup's result is ignored; any exception it throws, for example on absent claims,
        // becomes UNAUTHORIZED with the original as cause.
        try {
            AccountUtils.getCorrectAccount(accountId, tenantId);
        } catch (Exception e) {
            throw new AuthException(e, AuthErrorCode.UNAUTHORIZED, BosRes.get("bos-mservice-auth", "authCheck4", "微服务鉴权不通过，不正确的租户信息。"));
        }
    }
}
