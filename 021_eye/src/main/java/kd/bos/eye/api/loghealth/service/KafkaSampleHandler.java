/*
 * Returns up to SAMPLE_SIZE of the newest messages from each partition of the log topic through
 * KafkaChecker.sample.
 */
package kd.bos.eye.api.loghealth.service;

import kd.bos.eye.api.loghealth.checker.KafkaChecker;
import kd.bos.eye.api.loghealth.entity.config.LogConfig;

/**
 * 日志 topic 最新的消息
 */
public class KafkaSampleHandler extends LogHealthHandler {

    @Override
    protected Object check(LogConfig config) throws Exception {
        return KafkaChecker.sample(config, SAMPLE_SIZE);
    }
}
