/*
 * Passes the context to the next filter unchanged; it only holds a place in the chain, active when
 * both properties in its Activate annotation are enabled.
 */
package kd.bos.mservice.auth.filter;

import kd.bos.mservice.auth.api.AuthContext;
import kd.bos.mservice.auth.api.Filter;
import kd.bos.mservice.auth.api.FilterChain;
import kd.bos.mservice.sdk.extension.Activate;

/**
 * 上下文过滤器，直接交给后续过滤器处理
 */
@Activate(value = {"${mservice.auth.enable}", "${mservice.auth.context.filter.enable}"}, order = -800000)
public class ContextFilterImpl implements Filter {
    @Override
    public void doFilter(AuthContext authContext, FilterChain filterChain) {
        filterChain.doFilter(authContext);
    }
}
