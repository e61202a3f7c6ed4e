package com.apusic.ams.startup;

import org.apache.catalina.Host;
import org.apache.catalina.startup.Tomcat;

/**
 * Stand-in for the Apusic AAS server (not served by any registry): the embedded server, here the
 * embedded Tomcat 9 that AasServletWebServerFactory builds.
 */
public class Aas {

	private final Tomcat tomcat;

	public Aas(Tomcat tomcat) {
		this.tomcat = tomcat;
	}

	public Tomcat getTomcat() {
		return tomcat;
	}

	public Host getHost() {
		return tomcat.getHost();
	}

	/**
	 * Marks a context configured that has no web.xml.
	 */
	public static class FixContextListener extends Tomcat.FixContextListener {
	}
}
