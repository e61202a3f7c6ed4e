/*
 * Contract for starting this node from its command-line arguments.
 */
package kd.bos.service.bootstrap;

/**
 * A way to start the node (SpringbootServer: as a Spring Boot application).
 */
public interface BootServer {

	void start(String[] args);
}
