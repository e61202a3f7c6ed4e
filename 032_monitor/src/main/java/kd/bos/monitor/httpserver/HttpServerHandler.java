/*
 * Takes the server as Object, so each extension casts it to its own server type; the handler is
 * the same JDK HttpHandler the monitor's own server mounts.
 */
package kd.bos.monitor.httpserver;

import com.sun.net.httpserver.HttpHandler;

/**
 * Mounts a monitor handler on a web server of another kind (the extension named by
 * webserver.type, e.g. jetty).
 */
public interface HttpServerHandler {

	void addHandler(Object server, String context, HttpHandler handler);
}
