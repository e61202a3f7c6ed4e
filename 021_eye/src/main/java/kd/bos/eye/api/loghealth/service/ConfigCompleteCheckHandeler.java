/*
 * Serves the config completeness check through LogHealthHandler.
 */
package kd.bos.eye.api.loghealth.service;

import kd.bos.eye.api.loghealth.checker.ConfigCompleteChecker;
import kd.bos.eye.api.loghealth.entity.config.LogConfig;

/**
 * 日志配置的完备度; it answers even when log.config is missing or wrong.
 */
public class ConfigCompleteCheckHandeler extends LogHealthHandler {

    @Override
    protected Object check() {
        return ConfigCompleteChecker.check();
    }

    /**
     * Both forms call ConfigCompleteChecker.check, which takes no arguments, so the answer never
     * depends on the config passed in.
     */
    @Override
    protected Object check(LogConfig config) {
        return ConfigCompleteChecker.check();
    }
}
