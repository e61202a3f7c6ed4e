package com.apusic.boot.web.embedded.ams;

import org.springframework.boot.web.embedded.tomcat.TomcatWebServer;
import org.springframework.boot.web.server.Shutdown;

import com.apusic.ams.startup.Aas;

/**
 * Stand-in for the Apusic AAS server (not served by any registry): the running embedded server,
 * Spring Boot's web server over the Tomcat inside the Aas.
 */
public class AasWebServer extends TomcatWebServer {

	public AasWebServer(Aas aas, boolean autoStart, Shutdown shutdown) {
		super(aas.getTomcat(), autoStart, shutdown);
	}
}
