/*
 * Serves KafkaChecker.check, which covers broker reachability and consumer lag, for the config
 * LogHealthHandler supplies.
 */
package kd.bos.eye.api.loghealth.service;

import kd.bos.eye.api.loghealth.checker.KafkaChecker;
import kd.bos.eye.api.loghealth.entity.config.LogConfig;

/**
 * Kafka 的健康状态
 */
public class KafkaHealthCheckHandler extends LogHealthHandler {

    @Override
    protected Object check(LogConfig config) throws Exception {
        return KafkaChecker.check(config);
    }
}
