/*
 * Wraps the eye HTTP server as a lifecycle service. start sets the started flag only when
 * EyeServerMain.start returns without an IOException.
 */
package kd.bos.eye.service;

import java.io.IOException;

import kd.bos.eye.EyeServerMain;
import kd.bos.framework.lifecycle.Service;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class EyeServerService implements Service {

    private static final Log log = LogFactory.getLog(EyeServerService.class);

    private boolean started = false;

    @Override
    public String getName() {
        return "EyeServerService";
    }

    @Override
    public boolean isStarted() {
        return started;
    }

    @Override
    public void start() {
        try {
            EyeServerMain.start();
            this.started = true;
        } catch (IOException e) {
            // the other services go on; the console stays down
            log.error("eye server start failed", e);
        }
    }

    @Override
    public void stop() {
        // Only clears the flag; nothing here calls into EyeServerMain.
        this.started = false;
    }
}
