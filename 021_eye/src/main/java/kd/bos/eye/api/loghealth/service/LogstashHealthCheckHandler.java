/*
 * Answers the Logstash health endpoint by passing the loaded log config to LogstashChecker.check;
 * the base class turns errors into code -1.
 */
package kd.bos.eye.api.loghealth.service;

import kd.bos.eye.api.loghealth.checker.LogstashChecker;
import kd.bos.eye.api.loghealth.entity.config.LogConfig;

/**
 * Logstash 的健康状态
 */
public class LogstashHealthCheckHandler extends LogHealthHandler {

    @Override
    protected Object check(LogConfig config) throws Exception {
        return LogstashChecker.check(config);
    }
}
