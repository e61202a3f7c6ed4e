/*
 * Provides the default web server setup. When webserver.type is jetty or unset, it registers a
 * Jetty factory built from the superclass-resolved context path and port. It also registers a
 * server customizer that sizes the request thread pool and publishes pool metrics.
 */
package kd.bos.service.bootstrap.springboot.webserver.jetty;

import kd.bos.metric.MetricSystem;
import kd.bos.service.bootstrap.springboot.webserver.AbstractConfigureWebServer;
import kd.bos.service.bootstrap.springboot.webserver.ConfigureWebServer;

import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.web.embedded.jetty.JettyServerCustomizer;
import org.springframework.boot.web.embedded.jetty.JettyServletWebServerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class JettyConfigureWebServer extends AbstractConfigureWebServer implements ConfigureWebServer {

	@Bean
	@ConditionalOnProperty(name = "webserver.type", havingValue = "jetty", matchIfMissing = true)
	public JettyServletWebServerFactory jettyEmbeddedServletContainerFactory(
			JettyServerCustomizer jettyServerCustomizer) {
		JettyServletWebServerFactory factory = new JettyServletWebServerFactoryImpl(
				getContextPath(), getPort());
		// The customizer bean below is injected here and applied when the factory builds the
		// server.
		factory.addServerCustomizers(jettyServerCustomizer);
		return factory;
	}

	@Bean
	@ConditionalOnProperty(name = "webserver.type", havingValue = "jetty", matchIfMissing = true)
	public JettyServerCustomizer jettyServerCustomizer() {
		return (server) -> {
			// JETTY_MAXTHREADS defaults to 200; a non-numeric value throws NumberFormatException
			// when the server is customised.
			Integer maxThreads = Integer.parseInt(System.getProperty("JETTY_MAXTHREADS", "200"));
			// The QueuedThreadPool is taken from the server's beans; its minimum is fixed at 20
			// whatever the maximum is.
			QueuedThreadPool threadPool = server.getBean(QueuedThreadPool.class);
			threadPool.setMaxThreads(maxThreads);
			threadPool.setMinThreads(20);
			threadPool.setName("http-request-pool");
			
		    // The maxThreads gauge reports the captured constant. The busyThreads gauge reads the
		    // pool on every sample.
		    MetricSystem.registerGauge("kd.metrics.jettyserver.http.threadpool.maxThreads", () -> maxThreads);
		    MetricSystem.registerGauge("kd.metrics.jettyserver.http.threadpool.busyThreads", () -> threadPool.getBusyThreads());
		};
	}
}
