/*
 * Lets console handlers run inside Tomcat. addHandler registers an anonymous servlet per path on
 * the given Context and wraps each servlet request in a ServletExchangeImpl, so the JDK-style
 * handler can serve it.
 */
package kd.bos.eye.servletadapter;

import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Container;
import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;

import kd.bos.monitor.httpserver.HttpServerHandler;
import kd.bos.monitor.servletadapter.ServletExchangeImpl;

/**
 * The extension "tomcat" of HttpServerHandler (webserver.type=tomcat): mounts a console handler as a
 * servlet of a Tomcat Context, the path taken relative to the context. A path ending in "/" takes
 * everything below it, any other only itself; mounting a path again replaces its handler.
 */
public class TomcatHttpServerHandler implements HttpServerHandler {

	@Override
	public void addHandler(Object server, String context, HttpHandler handler) {
		// A null handler is ignored, leaving any handler already on the path in place.
		if (handler == null) {
			return;
		}
		// server must be a Tomcat Context; anything else fails with ClassCastException.
		Context ctx = (Context) server;
		String mapping = context.endsWith("/") ? context + "*" : context;
		// The servlet name comes from the mapping, so mounting the same path again finds the old
		// servlet by name.
		String name = "eye:" + mapping;
		// Locking the Context keeps the remove-then-add steps of two concurrent mounts from
		// interleaving.
		synchronized (ctx) {
			Container old = ctx.findChild(name);
			if (old != null) {
				// Both the mapping and the old child are removed, so addServlet can reuse the
				// name.
				ctx.removeServletMapping(mapping);
				ctx.removeChild(old);
			}
			Tomcat.addServlet(ctx, name, new HttpServlet() {
				private static final long serialVersionUID = 1L;

				@Override
				protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
					handler.handle(new ServletExchangeImpl(req, resp));
				}
			});
			ctx.addServletMappingDecoded(mapping, name);
		}
	}
}
