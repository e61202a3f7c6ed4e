/*
 * Serves ESChecker.check for the config LogHealthHandler supplies; an incomplete Elasticsearch
 * section propagates as IllegalConfigException.
 */
package kd.bos.eye.api.loghealth.service;

import kd.bos.eye.api.loghealth.checker.ESChecker;
import kd.bos.eye.api.loghealth.entity.config.LogConfig;

/**
 * ES 的健康状态
 */
public class ESHealthCheckHandler extends LogHealthHandler {

    @Override
    protected Object check(LogConfig config) throws Exception {
        return ESChecker.check(config);
    }
}
