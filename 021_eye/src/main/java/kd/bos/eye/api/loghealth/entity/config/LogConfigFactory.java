/*
 * Parses the log.config system property on each call into a new LogConfig. It then decodes the
 * Elasticsearch and Logstash passwords with Encrypters, so the checkers get plain values.
 */
package kd.bos.eye.api.loghealth.entity.config;

import com.alibaba.fastjson.JSON;

import kd.bos.encrypt.Encrypters;
import kd.bos.eye.api.loghealth.exception.IllegalConfigException;
import kd.bos.util.StringUtils;

/**
 * Reads the setting log.config (JSON of LogConfig); passwords may be Encrypters values.
 */
public class LogConfigFactory {

    public static final String KEY = "log.config";

    public static LogConfig getLogConfig() throws IllegalConfigException {
        String value = System.getProperty(KEY);
        // A blank value, null included, fails at once with the key and the value.
        if (StringUtils.isBlank(value)) {
            throw new IllegalConfigException(KEY, value);
        }
        LogConfig config;
        try {
            config = JSON.parseObject(value, LogConfig.class);
        } catch (RuntimeException e) {
            // the text may hold passwords: only the parser's message is shown
            throw new IllegalConfigException(KEY, "...", e.getMessage());
        }
        // Only non-empty passwords are decoded; an empty one stays as parsed.
        if (StringUtils.isNotEmpty(config.getLogEsConfig().getPassword())) {
            config.getLogEsConfig().setPassword(Encrypters.decode(config.getLogEsConfig().getPassword()));
        }
        if (StringUtils.isNotEmpty(config.getLogstashConfig().getPassword())) {
            config.getLogstashConfig().setPassword(Encrypters.decode(config.getLogstashConfig().getPassword()));
        }
        return config;
    }
}
