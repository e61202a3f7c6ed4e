package kd.bos.eye.service;

import java.io.IOException;

import kd.bos.eye.EyeServerMain;
import kd.bos.framework.lifecycle.Service;

public class EyeServerService implements Service {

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
        } catch (IOException e) {
            // ignore.
            this.started = true;
        }
        this.started = true;
    }

    @Override
    public void stop() {
        this.started = false;
    }
}
