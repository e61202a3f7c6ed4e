/*
 * Binds the JSON of log.config to one object per stage of the log chain, and each checker takes
 * its own part. KafkaChecker reads logKafkaConfig, LogstashChecker reads logstashConfig and
 * ESChecker reads logEsConfig. Every stage object starts out empty rather than null, so a text
 * that leaves a section out still gets a part whose fields are null.
 */
package kd.bos.eye.api.loghealth.entity.config;

import java.util.ArrayList;
import java.util.List;

import kd.bos.eye.api.log.datasource.LogDataSourceInfo;

/**
 * The log chain of the setting log.config: the appenders the logs go to, the Kafka topic they are
 * written to, the Logstash that moves them on and the Elasticsearch that keeps them.
 */
public class LogConfig {
    private List<String> appenders = new ArrayList<>();
    private LogKafkaConfig logKafkaConfig = new LogKafkaConfig();
    private LogEsConfig logEsConfig = new LogEsConfig();
    private LogstashConfig logstashConfig = new LogstashConfig();

    public List<String> getAppenders() { return appenders; }
    public void setAppenders(List<String> appenders) { this.appenders = appenders; }
    public LogKafkaConfig getLogKafkaConfig() { return logKafkaConfig; }
    public void setLogKafkaConfig(LogKafkaConfig logKafkaConfig) { this.logKafkaConfig = logKafkaConfig; }
    public LogEsConfig getLogEsConfig() { return logEsConfig; }
    public void setLogEsConfig(LogEsConfig logEsConfig) { this.logEsConfig = logEsConfig; }
    public LogstashConfig getLogstashConfig() { return logstashConfig; }
    public void setLogstashConfig(LogstashConfig logstashConfig) { this.logstashConfig = logstashConfig; }

    public static class LogKafkaConfig {
        /**
         * Handed as is to the Kafka bootstrap.servers setting.
         */
        private String servers;
        /**
         * The log topic whose partitions are checked and sampled.
         */
        private String topic;
        /** the consumer group that reads the topic (Logstash's) */
        private String groupId;

        public String getServers() { return servers; }
        public void setServers(String servers) { this.servers = servers; }
        public String getTopic() { return topic; }
        public void setTopic(String topic) { this.topic = topic; }
        public String getGroupId() { return groupId; }
        public void setGroupId(String groupId) { this.groupId = groupId; }
    }

    /**
     * Extends LogDataSourceInfo, so the Elasticsearch part carries url, index, user and password
     * like a query data source, plus a certificate path and password.
     */
    public static class LogEsConfig extends LogDataSourceInfo {
        private String certPath;
        private String certPassword;

        public String getCertPath() { return certPath; }
        public void setCertPath(String certPath) { this.certPath = certPath; }
        public String getCertPassword() { return certPassword; }
        public void setCertPassword(String certPassword) { this.certPassword = certPassword; }
    }

    /**
     * When a user is set, the user and password go into a Basic Authorization header.
     */
    public static class LogstashConfig {
        /** the monitoring API, e.g. http://host:9600 */
        private String url;
        private String user;
        private String password;

        public String getUrl() { return url; }
        public void setUrl(String url) { this.url = url; }
        public String getUser() { return user; }
        public void setUser(String user) { this.user = user; }
        public String getPassword() { return password; }
        public void setPassword(String password) { this.password = password; }
    }
}
