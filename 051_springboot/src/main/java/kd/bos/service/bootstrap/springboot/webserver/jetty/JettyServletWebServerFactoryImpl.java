/*
 * Extends Spring Boot's Jetty factory. When the server is built, it wraps the server's existing
 * handler in a collection with a monitoring servlet context and two message websocket contexts.
 * For the web app context, it sets the resource base and loads web.xml from a jar: resource. It
 * then caps the form size, turns off directory listing, and installs the monitor and eye handlers
 * before delegating. Handler-install failures are only logged, but web app context failures exit
 * the process.
 */
package kd.bos.service.bootstrap.springboot.webserver.jetty;

import java.io.IOException;

import kd.bos.eye.httpserver.EyeInstaller;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.monitor.httpserver.MonitorInstaller;
import kd.bos.msgjet.websocket.jetty.MsgWebSocketHandler;
import kd.bos.service.web.WebResourceUtils;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.webapp.StandardDescriptorProcessor;
import org.eclipse.jetty.webapp.WebAppContext;
import org.springframework.boot.web.embedded.jetty.JettyServletWebServerFactory;
import org.springframework.boot.web.embedded.jetty.JettyWebServer;

public class JettyServletWebServerFactoryImpl extends JettyServletWebServerFactory {

	private static final Log log = LogFactory.getLog(JettyServletWebServerFactoryImpl.class);

	/**
	 * Set in getJettyWebServer and read by install, so install must run after the assignment.
	 */
	private Server server;

	public JettyServletWebServerFactoryImpl() {
		super();
	}

	public JettyServletWebServerFactoryImpl(int port) {
		super(port);
	}

	public JettyServletWebServerFactoryImpl(String contextPath, int port) {
		super(contextPath, port);
	}

	@Override
	protected JettyWebServer getJettyWebServer(Server server) {
		this.server = server;
		// Since setHandler is the last step of install, a failure leaves the server's original
		// handler in place and startup continues.
		try {
			install();
		} catch (Exception e) {
			log.warn(e);
		}
		JettyWebServer jetty = super.getJettyWebServer(server);
		return jetty;
	}

	@Override
	protected void postProcessWebAppContext(WebAppContext webAppContext) {
		// JETTY_WEBRES_PATH may come from a system property or the environment. The
		// JETTY_WEBAPP_PATH fallback is read from system properties only, and a trailing slash is
		// appended either way.
		String webResourcPath = getProperty("JETTY_WEBRES_PATH", null);
		if (null != webResourcPath) {
			webAppContext.setResourceBase(webResourcPath + "/");
		} else {
			String webappPath = System.getProperty("JETTY_WEBAPP_PATH", "webapp");
			webAppContext.setResourceBase(webappPath + "/");
		}

		try {
			// The value gets a jar: prefix, so it must be a jar-entry path, such as getPath of a
			// classpath resource inside a jar.
			String source = System.getProperty("JETTY_WEBXML_PATH", JettyServletWebServerFactoryImpl.class
					.getClassLoader().getResource(WebResourceUtils.getWebReousrceXmlPath()).getPath());
			Resource webInfResource = webAppContext.newResource("jar:" + source);
			webAppContext.getMetaData().setWebXml(webInfResource);
			webAppContext.getMetaData().addDescriptorProcessor(new StandardDescriptorProcessor());

			// Read through Integer.getInteger from system properties, defaulting to 200000000.
			int max = Integer.getInteger("org.eclipse.jetty.server.Request.maxFormContentSize", 200000000);
			webAppContext.setMaxFormContentSize(max);
			webAppContext.setInitParameter("org.eclipse.jetty.servlet.Default.dirAllowed", "false");
			
			// For lightweight deployment, file-mapped buffers are disabled under both the short
			// and the Jetty-prefixed parameter name.
			if (Instance.isLightWeightDeploy()) {
				webAppContext.setInitParameter("useFileMappedBuffer", "false");
				webAppContext.setInitParameter("org.eclipse.jetty.servlet.Default.useFileMappedBuffer", "false");
			}
			
			// The general and ierp-specific installers all run before the parent's
			// post-processing.
			MonitorInstaller.install(webAppContext);
			EyeInstaller.install(webAppContext);
			MonitorInstaller.installIerp(webAppContext);
			EyeInstaller.installIerp(webAppContext);
			
			super.postProcessWebAppContext(webAppContext);
		} catch (Exception e) {
			log.warn(e);
			// Any failure above logs the exception and terminates the JVM with status -1.
			System.exit(-1);
		}
	}

	private void install() throws IOException {
		ServletContextHandler monitorContext = new ServletContextHandler();
		MonitorInstaller.install(monitorContext);
		EyeInstaller.install(monitorContext);
		MonitorInstaller.installIerp(monitorContext);
		EyeInstaller.installIerp(monitorContext);

		MsgWebSocketHandler msgHandler = new MsgWebSocketHandler();

		// the message websocket handler is reachable both under the context path and at the root
		ContextHandler msgWebsocketContext = new ContextHandler();
		// The same handler instance serves both the path under the context path and the root path.
		msgWebsocketContext.setContextPath(this.getContextPath() + "/msgwatch/*");
		msgWebsocketContext.setHandler(msgHandler);
		
		ContextHandler msgWebsocketContext1 = new ContextHandler();
		msgWebsocketContext1.setContextPath("/msgwatch/*");
		msgWebsocketContext1.setHandler(msgHandler);

		// The server's original handler is added first, and the monitor and websocket contexts sit
		// beside it in the collection.
		ContextHandlerCollection handler = new ContextHandlerCollection();
		handler.addHandler(server.getHandler());
		handler.addHandler(monitorContext);
		handler.addHandler(msgWebsocketContext);
		handler.addHandler(msgWebsocketContext1);

		this.server.setHandler(handler);
	}

	/**
	 * Checks the system property, then the environment variable, then the default; a key set in
	 * neither place returns the default, possibly null.
	 */
	private static String getProperty(String key, String defaultValue) {
		String value = System.getProperty(key);
		if (value != null)
			return value;
		value = System.getenv(key);
		if (value != null)
			return value;
		return defaultValue;
	}
}
