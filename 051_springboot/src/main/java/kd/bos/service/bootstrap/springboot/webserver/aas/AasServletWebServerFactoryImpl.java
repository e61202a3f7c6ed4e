/*
 * Adjusts the embedded server contexts that the parent factory creates. The main context gets a
 * doc base and a websocket initializer filter. It also gets a default web.xml read through a jar:
 * URL, plus general and ierp-specific monitor and eye installations. A second context at the empty
 * path is added to the host with the general installations only. Any IOException during
 * installation becomes an Error, which aborts startup.
 */
package kd.bos.service.bootstrap.springboot.webserver.aas;

import com.apusic.ams.Context;
import com.apusic.ams.core.StandardContext;
import com.apusic.ams.startup.Aas;
import com.apusic.ams.startup.ContextConfig;
import com.apusic.boot.web.embedded.ams.AasServletWebServerFactory;
import com.apusic.boot.web.embedded.ams.AasWebServer;

import java.io.IOException;

import kd.bos.eye.httpserver.EyeInstaller;
import kd.bos.monitor.httpserver.MonitorInstaller;
import kd.bos.service.web.WebResourceUtils;

public class AasServletWebServerFactoryImpl extends AasServletWebServerFactory {

	public AasServletWebServerFactoryImpl(String contextPath, int port) {
		super(contextPath, port);
	}

	/**
	 * Checks the system property, then the environment variable, then the default. For example, a
	 * key set only in the environment returns the environment value.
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
	@Override
	protected void postProcessContext(Context contextIerp) {
		String webappPath = getProperty("JETTY_WEBAPP_PATH", "webapp");
		contextIerp.setDocBase(webappPath);
		contextIerp.setContainerSciFilter(
				"org.apache.tomcat.websocket.server.WsSci");
		ContextConfig contextConfig = new ContextConfig();
		// The fallback classpath lookup is evaluated as an argument, so it runs even when
		// JETTY_WEBXML_PATH is set.
		String source = getProperty("JETTY_WEBXML_PATH",
				AasServletWebServerFactoryImpl.class.getClassLoader().getResource(WebResourceUtils.getWebReousrceXmlPath()).getPath());
		// 设置默认的web.xml
		contextConfig.setDefaultWebXml("jar:" + source);

		// The ContextConfig listener applies the default web.xml when the context goes through its
		// lifecycle.
		contextIerp.addLifecycleListener(contextConfig);
		monitorInstall(contextIerp);
		
		// The ierp-specific installers run after the general ones from monitorInstall.
		try {
			MonitorInstaller.installIerp(contextIerp);
			EyeInstaller.installIerp(contextIerp);
		} catch (IOException e) {
			throw new Error("AasServletWebServerFactoryImpl MonitorInstaller.installIerp exception:" + e.getMessage(), e);
		}

		super.postProcessContext(contextIerp);
	}

	@Override
	protected AasWebServer getAasWebServer(Aas aas) {
		// With an empty path this becomes the root context. It is added to the host before
		// delegating, so the server the parent builds includes it.
		StandardContext context = new StandardContext();
		context.setPath("");
		context.setContainerSciFilter(
				"org.apache.tomcat.websocket.server.WsSci");
		
		context.addLifecycleListener(new Aas.FixContextListener());
		aas.getHost().addChild(context);

		monitorInstall(context);
		return super.getAasWebServer(aas);
	}

	/**
	 * Installs the monitor handlers first, then the eye handlers. Either IOException is rethrown
	 * as Error.
	 */
	private void monitorInstall(Context context) {
		try {
			MonitorInstaller.install(context);
			EyeInstaller.install(context);
		} catch (IOException e) {
			throw new Error("EmbedAasServer monitorInstall IOException:" + e.getMessage(), e);
		}
	}
}
