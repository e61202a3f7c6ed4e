/*
 * Builds and runs an embedded Jetty server that hosts one web application. The constructor sets up
 * the port, context path, resource base, web.xml descriptor and the servlet at the end of the
 * chain. start and stop only delegate to the server. main can wrap the handler for a graceful stop
 * and then starts the server. All of them share the one Server field, so main must replace the
 * handler and set the stop timeout before start is called.
 */
package kd.bos.service.webserver;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.StatisticsHandler;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.webapp.WebAppContext;

import kd.bos.framework.lifecycle.SysServiceLayerManager;
import kd.bos.util.SystemProperties;
import kd.bos.util.WebPortUtil;

/**
 * The embedded web server of the light-weight start: one web application on the web port, under
 * webserver.context-path (else JETTY_CONTEXT, else ierp), with the web.xml that the service layer
 * names on the classpath and the static files of JETTY_WEBRES_PATH (else JETTY_WEBAPP_PATH). It
 * stops at JVM shutdown; its ServiceInitListener then stops the LifecycleManager. With
 * gov.grace.stop.enable=true the stop first waits, as the listener's shutdown hook does, for the
 * running requests (at most gov.grace.stop.wait.time seconds). The chain end that
 * KDCommonFilter recognises by its name ("ChainEnd@") is a DefaultServlet on /: a KServlet replaces it,
 * else it serves the static files.
 */
public class JettyServer {

	private final Server server;

	public JettyServer() {
		// The port comes back as text and is parsed here; a value that is not a number throws
		// NumberFormatException, and no server is built.
		server = new Server(Integer.parseInt(WebPortUtil.getWebPort()));
		String contextPath = System.getProperty("webserver.context-path");
		if (contextPath == null) {
			contextPath = System.getProperty("JETTY_CONTEXT", "ierp");
		}
		WebAppContext context = new WebAppContext();
		// A leading slash is added when it is missing: "ierp" becomes "/ierp", and "/ierp" stays
		// as it is.
		context.setContextPath(contextPath.startsWith("/") ? contextPath : "/" + contextPath);
		String resourceBase = SystemProperties.getWithEnv("JETTY_WEBRES_PATH");
		context.setResourceBase(resourceBase != null ? resourceBase : System.getProperty("JETTY_WEBAPP_PATH", "webapp"));
		// ClassLoader.getResource gives null when the named web.xml is not on the class path, and
		// construction then stops with a NullPointerException.
		context.setDescriptor(JettyServer.class.getClassLoader()
				.getResource(SysServiceLayerManager.getWebReousrceXmlPath()).toExternalForm());
		// the platform's classes come from the start's class path, shared with the server
		context.setParentLoaderPriority(true);
		// The holder name is what KDCommonFilter matches to find the container's chain end;
		// renaming it means no KServlet can take the place of this servlet.
		context.addServlet(new ServletHolder("ChainEnd", DefaultServlet.class), "/");
		server.setHandler(context);
	}

	public void start() throws Exception {
		server.start();
	}

	public void stop() throws Exception {
		server.stop();
	}

	public static void main(String[] args) throws Exception {
		JettyServer jetty = new JettyServer();
		if (Boolean.getBoolean("gov.grace.stop.enable")) {
			// The StatisticsHandler sits in front of the context and counts the requests in
			// flight; Jetty's graceful stop waits on it, for at most the stop timeout.
			StatisticsHandler requests = new StatisticsHandler();
			requests.setHandler(jetty.server.getHandler());
			jetty.server.setHandler(requests);
			int waitTime = Integer.getInteger("gov.grace.stop.wait.time", 2147483);
			// The time is in seconds and becomes milliseconds through the long multiplication: 30
			// gives 30000 ms. A negative value gives Integer.MAX_VALUE seconds, and the 1000L
			// keeps that product from overflowing int.
			jetty.server.setStopTimeout((waitTime < 0 ? Integer.MAX_VALUE : waitTime) * 1000L);
		}
		// Registers a JVM shutdown hook, so SIGTERM makes the server stop, gracefully when the
		// block above ran.
		jetty.server.setStopAtShutdown(true);
		jetty.start();
	}
}
