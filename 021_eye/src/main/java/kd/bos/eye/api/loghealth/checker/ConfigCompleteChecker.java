/*
 * Builds a health result for the application's log configuration. The result starts as CORRECT and
 * becomes ERROR when the loaded config lists no "kafka" appender or when loading throws
 * IllegalConfigException. It is returned with the loaded config attached, after the Elasticsearch
 * and Logstash passwords in that config are overwritten with asterisks.
 */
package kd.bos.eye.api.loghealth.checker;

import java.util.List;

import kd.bos.eye.api.loghealth.entity.config.LogConfig;
import kd.bos.eye.api.loghealth.entity.config.LogConfigFactory;
import kd.bos.eye.api.loghealth.entity.result.ConfigCheckResult;
import kd.bos.eye.api.loghealth.entity.status.ConfigStatus;
import kd.bos.eye.api.loghealth.exception.IllegalConfigException;

/**
 * 这个类用来探测当前应用日志配置的信息的完备度，主要是根据log.config的appenders中是否配置了kafka来分析与kafka相关的健康状态
 */
public class ConfigCompleteChecker {

    public static ConfigCheckResult check() {
        ConfigCheckResult configCheckResult = new ConfigCheckResult();
        configCheckResult.setConfigStatus(ConfigStatus.CORRECT);
        configCheckResult.setMessage(ConfigStatus.CORRECT.getDesc());
        LogConfig logConfig = null;
        try {
            logConfig = LogConfigFactory.getLogConfig();
            if (!isConfigedKafkaOutput(logConfig)) {
                configCheckResult.setConfigStatus(ConfigStatus.ERROR);
                configCheckResult.setMessage("日志配置项[log.config]中没有配置日志写入到Kafka");
            }
        } catch (IllegalConfigException illegalConfigException) {
            configCheckResult.setConfigStatus(ConfigStatus.ERROR);
            configCheckResult.setMessage(illegalConfigException.getMessage());
        }
        // The config is still null when loading threw, so masking is skipped and the result
        // carries no config. The masking changes the object returned by the factory in place.
        if (logConfig != null) {
            logConfig.getLogEsConfig().setPassword("******");
            logConfig.getLogEsConfig().setCertPassword("******");
            logConfig.getLogstashConfig().setPassword("******");
        }
        configCheckResult.setLogConfig(logConfig);
        return configCheckResult;
    }

    private static boolean isConfigedKafkaOutput(LogConfig logConfig) {
        List<String> appenders = logConfig.getAppenders();
        // List.contains uses equals, so only an appender named exactly "kafka", with the same
        // case, counts.
        return appenders.contains("kafka");
    }
}
