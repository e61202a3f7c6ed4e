package kd.bos.mservice.auth.api;

/**
 * 过滤器调用链
 *
 */
public interface FilterChain {

    /**
     * 调用链中的某一个过滤器作用点
     * @param authContext
     */
    void doFilter(AuthContext authContext);
}
