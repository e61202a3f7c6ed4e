/*
 * init receives the filter's configured name and parameters. doFilter handles one request and may
 * pass it on through the given chain.
 */
package kd.bos.service.web.filter;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * A filter named in kfilter.xml and run by KDCommonFilter.
 */
public interface KFilter {

	void init(KFilterParam param) throws ServletException;

	void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain)
			throws IOException, ServletException;
}
