/*
 * A single init method that prepares web server settings before a factory is built.
 */
package kd.bos.service.bootstrap.springboot.webserver;

@FunctionalInterface
public interface ConfigureWebServer {

	void init();
	
}
