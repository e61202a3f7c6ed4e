/*
 * Resolves the web context path and port when constructed and stores them in static fields.
 * Subclass configurations pass these values to their server factories. Every new instance re-runs
 * init and overwrites the shared values.
 */
package kd.bos.service.bootstrap.springboot.webserver;

import kd.bos.util.StringUtils;
import kd.bos.util.WebPortUtil;

public class AbstractConfigureWebServer implements ConfigureWebServer {
    private static String contextPath;
    private static int port;
    
    public AbstractConfigureWebServer() {
		init();
	}
    
	@Override
	public void init() {
        // webserver.context-path wins; if it is empty, JETTY_CONTEXT is used, defaulting to ierp.
        contextPath = System.getProperty("webserver.context-path");
        if (StringUtils.isEmpty(contextPath)) {
            contextPath = System.getProperty("JETTY_CONTEXT", "ierp");
        }
        // Normalises to a leading slash, e.g. "ierp" becomes "/ierp".
        if (!contextPath.startsWith("/")) {
            contextPath = "/" + contextPath;
        }
        // A non-numeric port string throws NumberFormatException here, during construction.
        String webport = WebPortUtil.getWebPort("8080");
        port = Integer.parseInt(webport);
	}

	public static String getContextPath() {
		return contextPath;
	}

	public static int getPort() {
		return port;
	}
	
}
