/*
 * When webserver.type is aas, registers a no-op context customizer and an embedded servlet server
 * factory. The factory uses the context path and port that the superclass constructor resolved,
 * and the customizer is attached to it.
 */
package kd.bos.service.bootstrap.springboot.webserver.aas;

import com.apusic.boot.web.embedded.ams.AasContextCustomizer;
import com.apusic.boot.web.embedded.ams.AasServletWebServerFactory;

import kd.bos.service.bootstrap.springboot.webserver.AbstractConfigureWebServer;
import kd.bos.service.bootstrap.springboot.webserver.ConfigureWebServer;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@ConditionalOnProperty(name = "webserver.type", havingValue = "aas")
@Configuration
public class AasConfigureWebServer extends AbstractConfigureWebServer implements ConfigureWebServer {

	@Bean
	@ConditionalOnProperty(name = "webserver.type", havingValue = "aas")
	public AasContextCustomizer aasContextCustomizer() {
		// Does nothing to the context. It exists so that a customizer bean is available for
		// injection into the factory method below.
		return ((context) -> {
			
		});
	}

	/**
	 * Spring injects the customizer bean. The static getters return values filled in when this
	 * configuration instance was constructed, so they are set before the factory is created.
	 */
	@Bean
	@ConditionalOnProperty(name = "webserver.type", havingValue = "aas")
	public AasServletWebServerFactory aasEmbeddedServletContainerFactory(AasContextCustomizer aasContextCustomizer) {
		AasServletWebServerFactory factory = new AasServletWebServerFactoryImpl(
				getContextPath(), getPort());
		factory.addContextCustomizers(aasContextCustomizer);
		return factory;
	}
	
}
