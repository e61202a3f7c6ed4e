/*
 * Starts the server by passing the boot arguments unchanged to SpringbootApplicationServer.main.
 */
package kd.bos.service.bootstrap.springboot;

import kd.bos.service.bootstrap.BootServer;

public class SpringbootServer implements BootServer {

    @Override
    public void start(String[] args) {
        SpringbootApplicationServer.main(args);
    }
}
