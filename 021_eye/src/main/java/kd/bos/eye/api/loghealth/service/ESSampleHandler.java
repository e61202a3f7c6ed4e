/*
 * Returns the SAMPLE_SIZE newest Elasticsearch entries by time through ESChecker.sample on the
 * supplied config.
 */
package kd.bos.eye.api.loghealth.service;

import kd.bos.eye.api.loghealth.checker.ESChecker;
import kd.bos.eye.api.loghealth.entity.config.LogConfig;

/**
 * ES 中最新的日志
 */
public class ESSampleHandler extends LogHealthHandler {

    @Override
    protected Object check(LogConfig config) throws Exception {
        return ESChecker.sample(config, SAMPLE_SIZE);
    }
}
