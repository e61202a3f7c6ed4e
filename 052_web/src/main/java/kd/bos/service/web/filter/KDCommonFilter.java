/*
 * Routes every request through a chain assembled per URI from the configured KServlet and KFilter
 * handlers. doFilter strips the context path, then build may replace the container's chain end
 * with the first matching KServlet. It then wraps each matching filter around that end.
 * Microservice calls get a ThreadTruck flag for the request's duration, and each request is
 * counted in ServerManager's active counter, which ServiceInitListener's shutdown hook waits on.
 */
package kd.bos.service.web.filter;

import java.io.IOException;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import kd.bos.ha.manager.ServerManager;
import kd.bos.instance.Instance;
import kd.bos.service.invoke.MServiceFactory;
import kd.bos.service.web.servlet.KServlet;
import kd.bos.service.web.servlet.KServletConfig;
import kd.bos.service.web.servlet.KServletHandler;
import kd.bos.thread.OutOfMemoryObserver;
import kd.bos.thread.ThreadTruck;
import kd.bos.util.WebPortUtil;

/*
 * 统一入口过滤器：按uri匹配kdservlet和kdfilter配置，组装过滤链
 * */

public class KDCommonFilter implements Filter {
	/**
	 * KFilterConfig sorts this list by ascending filter-order, so index 0 runs first.
	 */
	private static List<KFilterHandler> filterList = KFilterConfig.getKFilters();

	public final static String ISMSERVICEREQUSET = "isMserviceRequset";

	private static List<KServletHandler> servletList = KServletConfig.getKServlets();
	/**
	 * Compared against the container chain's toString to decide whether its end may be swapped for
	 * a KServlet. Unless kdservlet.chain.pre is set, it is dispatcherServlet@ when
	 * springboot.enable is true and ChainEnd@ otherwise.
	 */
	private static String servletChainPre = System.getProperty("kdservlet.chain.pre",
			Boolean.getBoolean("springboot.enable") ? "dispatcherServlet@" : "ChainEnd@");

	private static FilterChain build(final String uri, final FilterChain filterChain) {
		FilterChain last = filterChain;

		if (servletList.size() > 0 && last.toString().startsWith(servletChainPre)) {
			int servletSize = servletList.size();
			for (int i = 0; i < servletSize; i++) {
				// 如果servlet已经命中，那么直接初始链
				final KServletHandler kservlet = servletList.get(i);
				// Once a servlet matches, the container's chain is no longer called, and later
				// servlets are not considered.
				if (kservlet.isMatch(uri)) {

					last = new FilterChain() {
						@Override
						public void doFilter(ServletRequest request, ServletResponse response)
								throws IOException, ServletException {
							KServlet servlet = kservlet.getServlet();
							servlet.service(request, response);
						}
					};
					break;
				}
			}
		}

		boolean isMserviceRequset = isMserviceRequest(uri);
		if (isMserviceRequset) {
			ThreadTruck.put(ISMSERVICEREQUSET, Boolean.TRUE.toString());
		}
		// Walking backwards makes the first list entry the outermost wrapper. With matching
		// filters A (order 1) and B (order 2), B wraps the end first and A wraps B, so a request
		// runs A, then B, then the servlet.
		for (int i = filterList.size() - 1; i >= 0; i--) {
			final KFilterHandler kfilter = filterList.get(i);

			// The provider entrance filter joins every microservice chain even when its own URL
			// patterns do not match.
			if (kfilter.isMatch(uri)
					|| (isMserviceRequset && "providerInterceptorEntranceFilter".equals(kfilter.getName()))) {
				final KFilter filter = kfilter.getFilter();
				final FilterChain next = last;
				last = new FilterChain() {
					@Override
					public void doFilter(ServletRequest request, ServletResponse response)
							throws IOException, ServletException {
						filter.doFilter(request, response, next);
					}
				};
			}
		}
		return last;
	}

	/**
	 * 判断是否是服务
	 */
	private static boolean isMserviceRequest(String uriOri) {
		// web容器
		if (WebPortUtil.isWebNode() && !Instance.isWebMserviceInOne()) {
			return false;
		}

		// 过滤XXXXXXX.do这种请求
		if (uriOri.endsWith(".do")) {
			return false;
		}

		if ("/health/handShake".equals(uriOri)) {
			return true;
		}

		// Only the two fixed names are compared without the leading slash, so
		// /kdDispatchServiceFeign matches. The service definition lookup below still receives the
		// original path.
		String uri = uriOri;
		// 去掉第一个/
		if (uri.startsWith("/")) {
			uri = uriOri.substring(1);
		}

		if ("kdDispatchServiceFeign".equals(uri) || "kdConverterServiceRequest".equals(uri)) {
			return true;
		}

		if (MServiceFactory.getServiceDefineByPath(uriOri) != null) {
			return true;
		}
		return false;
	}

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {

	}

	public void destroy() {

	}

	@Override
	public void doFilter(final ServletRequest request, final ServletResponse response, FilterChain filterChain)
			throws IOException, ServletException {
		String uri = getURI(request);
		final FilterChain chain = build(uri, filterChain);
		// Counted for the graceful stop of ServiceInitListener's shutdown hook.
		ServerManager.getManager().activeCounter().incrementAndGet();
		try {
			chain.doFilter(request, response);
		} catch (OutOfMemoryError e) {
			OutOfMemoryObserver.onOutOfMemory(e);
			throw e;
		} finally {
			// The counter is decremented and the flag cleared even on failure, so the next request
			// on this thread does not inherit the flag.
			ServerManager.getManager().activeCounter().decrementAndGet();
			ThreadTruck.remove(ISMSERVICEREQUSET);
		}
	}

	private String getURI(final ServletRequest request) {
		String uri = ((HttpServletRequest) request).getRequestURI();
		String contextPath = ((HttpServletRequest) request).getContextPath();
		// Drops anything after a question mark and then the context path prefix. For example,
		// /ierp/form/a.do with context path /ierp yields /form/a.do.
		uri = uri.split("\\?")[0];
		return uri.substring(contextPath.length(), uri.length());
	}
}
