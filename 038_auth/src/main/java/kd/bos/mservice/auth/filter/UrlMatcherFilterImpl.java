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
 * URL匹配过滤器，直接交给后续过滤器处理
 */
@Activate(value = {"${mservice.auth.enable}", "${mservice.auth.match.filter.enable}"}, order = -600000)
public class UrlMatcherFilterImpl implements Filter {
    @Override
    public void doFilter(AuthContext authContext, FilterChain filterChain) {
        filterChain.doFilter(authContext);
    }
}
