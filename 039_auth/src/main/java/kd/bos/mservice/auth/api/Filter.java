/*
 * One step of an authentication chain. It receives the context and the rest of the chain.
 */
package kd.bos.mservice.auth.api;

/**
 * 签名认证过滤器
 *
 */
public interface Filter {

    void doFilter(AuthContext authContext, FilterChain filterChain);

}
