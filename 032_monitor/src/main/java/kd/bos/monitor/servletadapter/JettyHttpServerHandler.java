/*
 * Lets monitor handlers written for the JDK's HttpHandler run inside Jetty. Each added handler
 * becomes an anonymous servlet, which wraps every request and response in a ServletExchangeImpl
 * and calls the handler with it.
 */
package kd.bos.monitor.servletadapter;

import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Arrays;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.servlet.ServletMapping;

import kd.bos.monitor.httpserver.HttpServerHandler;

/**
 * The extension "jetty" of HttpServerHandler: mounts a monitor handler as a servlet of a Jetty
 * ServletContextHandler. A path ending in "/*" or "/" takes everything below it, any other only
 * itself; mounting a path again replaces its handler.
 */
public class JettyHttpServerHandler implements HttpServerHandler {

	@Override
	public void addHandler(Object server, String context, HttpHandler handler) {
		// A null handler is ignored and nothing is mounted.
		if (handler == null) {
			return;
		}
		String mapping = context.endsWith("/") ? context + "*" : context;
		// server must be a ServletContextHandler; anything else throws ClassCastException.
		ServletHandler servlets = ((ServletContextHandler) server).getServletHandler();
		ServletMapping[] mappings = servlets.getServletMappings();
		if (mappings != null) {
			// Drops every mapping that already lists this path spec before the new servlet is
			// added, so the new handler alone answers it.
			servlets.setServletMappings(Arrays.stream(mappings)
					.filter(m -> !Arrays.asList(m.getPathSpecs()).contains(mapping)).toArray(ServletMapping[]::new));
		}
		((ServletContextHandler) server).addServlet(new ServletHolder(new HttpServlet() {
			private static final long serialVersionUID = 1L;

			@Override
			protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
				handler.handle(new ServletExchangeImpl(req, resp));
			}
		}), mapping);
	}
}
