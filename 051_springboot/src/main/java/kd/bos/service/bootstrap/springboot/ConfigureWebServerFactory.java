/*
 * Picks the web-server configurer extension named by the webserver.type system property,
 * defaulting to "jetty", and runs its init.
 */
package kd.bos.service.bootstrap.springboot;

import kd.bos.extension.ExtensionFactory;
import kd.bos.service.bootstrap.springboot.webserver.AbstractConfigureWebServer;

public class ConfigureWebServerFactory {

    private static ExtensionFactory<AbstractConfigureWebServer> configureWebServerExtension = ExtensionFactory
            .getExtensionFacotry(AbstractConfigureWebServer.class);

    static void init() {
        AbstractConfigureWebServer configureWebServer = configureWebServerExtension
                .getExtension(System.getProperty("webserver.type", "jetty"));
        configureWebServer.init();
    }
}
