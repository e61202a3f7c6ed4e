/*
 * Registers a Spring configuration, only when the property webserver.type equals tomcat, that
 * builds the embedded Tomcat servlet factory and attaches a context customizer to it. Spring
 * injects the customizer bean into the factory method. The factory takes the context path and port
 * from the inherited base class.
 */
package kd.bos.service.bootstrap.springboot.webserver.tomcat;

import kd.bos.service.bootstrap.springboot.webserver.AbstractConfigureWebServer;
import kd.bos.service.bootstrap.springboot.webserver.ConfigureWebServer;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.web.embedded.tomcat.TomcatContextCustomizer;
import org.springframework.boot.web.embedded.tomcat.TomcatServletWebServerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * tomcat 配置类
 *
 */
@ConditionalOnProperty(name = "webserver.type", havingValue = "tomcat")
@Configuration
public class TomcatConfigureWebServer extends AbstractConfigureWebServer implements ConfigureWebServer {

    @Bean
    @ConditionalOnProperty(name = "webserver.type", havingValue = "tomcat")
    public TomcatServletWebServerFactory tomcatEmbeddedServletContainerFactory(TomcatContextCustomizer tomcatContextCustomizer) {
        // The context path and port come from inherited getters, so they are fixed when this bean
        // is created.
        TomcatServletWebServerFactory factory = new TomcatServletWebServerFactoryImpl(this.getContextPath(), this.getPort());
        factory.addContextCustomizers(tomcatContextCustomizer);
        return factory;
    }

    @Bean
    @ConditionalOnProperty(name = "webserver.type", havingValue = "tomcat")
    public TomcatContextCustomizer tomcatContextCustomizer() {
        // The lambda leaves the context unchanged; the Tomcat-specific setup happens in the
        // factory subclass's own hooks.
        return context -> {
        };
    }
}
