/*
 * Runs every checker in chain order and returns their results in one map keyed config, kafka,
 * logstash, es and logging.
 */
package kd.bos.eye.api.loghealth.service;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.eye.api.loghealth.checker.ConfigCompleteChecker;
import kd.bos.eye.api.loghealth.checker.ESChecker;
import kd.bos.eye.api.loghealth.checker.KafkaChecker;
import kd.bos.eye.api.loghealth.checker.LogstashChecker;
import kd.bos.eye.api.loghealth.entity.config.LogConfig;

/**
 * The whole log chain: the config, Kafka, Logstash and Elasticsearch, and how late the newest
 * log entry reached Elasticsearch.
 */
public class LogChainCheckHandler extends LogHealthHandler {

    @Override
    protected Object check(LogConfig config) throws Exception {
        // A LinkedHashMap keeps the insertion order, so the answer lists the stages in chain
        // order.
        Map<String, Object> chain = new LinkedHashMap<>(8);
        chain.put("config", ConfigCompleteChecker.check());
        // A stage whose section is incomplete throws IllegalConfigException here and ends the
        // whole check; an unreachable component only yields a status.
        chain.put("kafka", KafkaChecker.check(config));
        chain.put("logstash", LogstashChecker.check(config));
        chain.put("es", ESChecker.check(config));
        chain.put("logging", ESChecker.logging(config));
        return chain;
    }
}
