package com.apusic.boot.web.embedded.ams;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

import org.apache.catalina.startup.Tomcat;
import org.springframework.boot.web.embedded.tomcat.TomcatContextCustomizer;
import org.springframework.boot.web.embedded.tomcat.TomcatServletWebServerFactory;
import org.springframework.boot.web.embedded.tomcat.TomcatWebServer;

import com.apusic.ams.Context;
import com.apusic.ams.startup.Aas;

/**
 * Stand-in for the Apusic AAS server (not served by any registry): the Spring Boot servlet web
 * server factory of the aas profile, serving on Spring Boot's embedded Tomcat 9. The application's
 * context reaches postProcessContext and the customizers as an AAS Context that hands every call
 * on to the Tomcat context.
 */
public class AasServletWebServerFactory extends TomcatServletWebServerFactory {

	public AasServletWebServerFactory(String contextPath, int port) {
		super(contextPath, port);
	}

	public void addContextCustomizers(AasContextCustomizer... customizers) {
		for (AasContextCustomizer customizer : customizers) {
			TomcatContextCustomizer tomcatCustomizer = context -> customizer.customize(asAasContext(context));
			addContextCustomizers(tomcatCustomizer);
		}
	}

	/**
	 * The server runs the servlet container initializers of its own and of the application, not
	 * those of the Jetty libraries that share the class path.
	 */
	@Override
	protected final void postProcessContext(org.apache.catalina.Context context) {
		postProcessContext(asAasContext(context));
		String filter = context.getContainerSciFilter();
		context.setContainerSciFilter((filter == null || filter.isEmpty() ? "" : filter + "|") + "org\\.eclipse\\.jetty\\..*");
	}

	protected void postProcessContext(Context context) {
	}

	@Override
	protected final TomcatWebServer getTomcatWebServer(Tomcat tomcat) {
		return getAasWebServer(new Aas(tomcat));
	}

	protected AasWebServer getAasWebServer(Aas aas) {
		return new AasWebServer(aas, getPort() >= 0, getShutdown());
	}

	private static Context asAasContext(org.apache.catalina.Context context) {
		if (context instanceof Context) {
			return (Context) context;
		}
		return (Context) Proxy.newProxyInstance(Context.class.getClassLoader(), new Class<?>[] { Context.class },
				(proxy, method, args) -> {
					try {
						return method.invoke(context, args);
					} catch (InvocationTargetException e) {
						throw e.getTargetException();
					}
				});
	}
}
