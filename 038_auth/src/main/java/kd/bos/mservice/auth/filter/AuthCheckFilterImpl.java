/*
 * Authenticates each request before handing it to the rest of the filter chain. The context's auth
 * type, or the AuthType default when that is empty, selects an AuthorizationService extension. An
 * unknown type, or any exception from the lookup or the service, stops the request with an
 * AuthException. The chain continues only after authorize returns without throwing; its boolean
 * result is not read.
 */
package kd.bos.mservice.auth.filter;

import kd.bos.bundle.BosRes;
import kd.bos.extension.ExtensionFactory;
import kd.bos.mservice.auth.api.AuthContext;
import kd.bos.mservice.auth.api.AuthorizationService;
import kd.bos.mservice.auth.api.Filter;
import kd.bos.mservice.auth.api.FilterChain;
import kd.bos.mservice.auth.constant.AuthType;
import kd.bos.mservice.auth.exception.AuthErrorCode;
import kd.bos.mservice.auth.exception.AuthException;
import kd.bos.mservice.sdk.extension.Activate;
import kd.bos.util.StringUtils;

/**
 * 认证检查过滤器
 */
@Activate(value = {"${mservice.auth.enable}", "${mservice.auth.check.filter.enable}"}, order = -900000)
public class AuthCheckFilterImpl implements Filter {


    @Override
    public void doFilter(AuthContext authContext, FilterChain filterChain) {
        // A null context is rejected as DATA_INVALID before any extension lookup.
        if (authContext == null) {
            throw new AuthException(AuthErrorCode.DATA_INVALID, BosRes.get("bos-mservice-auth", "authCheck3", "微服务鉴权不通过，缺少验权信息。"));
        }
        String authType = getAuthType(authContext);
        ExtensionFactory<AuthorizationService> extensionFactory = ExtensionFactory.getExtensionFacotry(AuthorizationService.class);
        //进行身份认证
        if (extensionFactory.existsExtension(authType)) {
            try {
                AuthorizationService authorizationService = extensionFactory.getExtension(authType);
                authorizationService.authorize(authContext);
            } catch (Exception e) {
                // Every failure inside the service is turned into UNAUTHORIZED, keeping the cause.
                throw new AuthException(e, AuthErrorCode.UNAUTHORIZED, BosRes.get("bos-mservice-auth", "authCheck2", "微服务鉴权不通过，认证信息不正确。"));
            }
        } else {
            // No registered service for the type is a data error, not an authorization failure.
            throw new AuthException(AuthErrorCode.DATA_INVALID, BosRes.get("bos-mservice-auth", "authCheck1", "微服务鉴权不通过，请选择有效的认证方式。"));
        }
        // Reached only after authentication succeeded.
        filterChain.doFilter(authContext);
    }

    private String getAuthType(AuthContext authContext) {
        String defaultAuthType = AuthType.getDefaultAuthType();
        // Null or empty auth types fall back to the default.
        return StringUtils.isNotEmpty(authContext.getAuthType()) ? authContext.getAuthType() : defaultAuthType;
    }
}
