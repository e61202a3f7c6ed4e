/*
 * Answers the Logstash pipeline statistics endpoint with LogstashChecker.sample on the loaded log
 * config, wrapped by the base class.
 */
package kd.bos.eye.api.loghealth.service;

import kd.bos.eye.api.loghealth.checker.LogstashChecker;
import kd.bos.eye.api.loghealth.entity.config.LogConfig;

/**
 * Logstash 管道的统计
 */
public class LogstashSampleHandler extends LogHealthHandler {

    @Override
    protected Object check(LogConfig config) throws Exception {
        return LogstashChecker.sample(config);
    }
}
