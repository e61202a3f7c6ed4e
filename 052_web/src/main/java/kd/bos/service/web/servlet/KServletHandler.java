/*
 * Pairs one servlet with its url patterns and answers whether a uri belongs to it, by the same
 * matching rules as KFilterHandler.
 */
package kd.bos.service.web.servlet;

import java.util.List;

import kd.bos.service.web.filter.KFilterHandler;

/**
 * A loaded KServlet with its url patterns.
 */
public class KServletHandler {

	private final KServlet servlet;

	private final List<String> urlPatterns;

	public KServletHandler(KServlet servlet, List<String> urlPatterns) {
		this.servlet = servlet;
		this.urlPatterns = urlPatterns;
	}

	public KServlet getServlet() {
		return servlet;
	}

	public boolean isMatch(String uri) {
		return KFilterHandler.isMatch(urlPatterns, uri);
	}
}
