package kd.bos.mservice.auth.api;

/**
 * 授权服务
 * 用于鉴权，校验调用那个API的权限。<br>
 *
 */
public interface AuthorizationService {

    /**
     * 授权
     *
     * @param authContext
     */
    boolean authorize(AuthContext authContext);
}
