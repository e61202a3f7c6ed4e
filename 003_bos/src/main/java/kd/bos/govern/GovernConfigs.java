/*
 * Central lookup of reporting and governance settings: the key names are constants, and the
 * getters keep no state of their own, reading their key on every call. Boolean switches come from
 * JVM system properties and stay off unless set to "true" in any letter case. Numeric limits come
 * through ConfigurationUtil, each with a built-in default.
 */
package kd.bos.govern;

import kd.bos.util.ConfigurationUtil;

public class GovernConfigs {
    
    /**
     * gov 添加server端配置
     */
    public static final String GOV_KEY_REPORTER_ES_URL = "gov.reporter.es.url";
    public static final String GOV_KEY_REPORTER_ES_USER = "gov.reporter.es.user";
    public static final String GOV_KEY_REPORTER_ES_PWD = "gov.reporter.es.pwd";
    public static final String GOV_KEY_REPORTER_ES_SSL_ENABLE = "gov.reporter.es.ssl.enable";
    public static final String GOV_KEY_REPORTER_ES_CERTIFICATE_PATH = "gov.reporter.es.certificate.path";
    public static final String GOV_KEY_REPORTER_ES_CERTIFICATE_PASSWORD = "gov.reporter.es.certificate.password";

    /** 链路追踪日志总开关 */
    public static final String GOV_TRACE_ENABLE = "gov.trace.enable";
    /** 服务熔断开关 */
    public static final String GOV_BREAKER_ENABLE = "gov.breaker.enable";
    
    public static final String REPORT_APICALL_ENABLE = "gov.apicall.enable";
    public static final String GOV_METRIC_ENABLE = "gov.metric.enable";
    public static final String REPORT_TOPOLOGY_ENABLE = "gov.topology.enable";
    /** 队列缓存大小 */
    private static final String REPORT_QUEUESIZE = "gov.report.queuesize";
    private static final String REPORT_BATCHSIZE = "gov.report.batchsize";
    private static final String API_METADATA_CACHE_LIMIT = "gov.api.metadata.limit";
    private static final String API_METADATA_REPORT_WAIT_TIME = "gov.api.metadata.wait.time";

    private static final String REPORT_DEBUG_SYNC = "gov.report.debug.sync";
    private final static String WAIT_ENABLE = "gov.report.async.wait";
    /** 上报线程数量*/
    private static final String REPORT_THREAD_NUM = "gov.report.thread.num";
    /** 上报积压消息阈值警告 */
    private static final String REPORT_LOG_WARN_NUM = "gov.report.log.warn.num";
    /**
     * APICall 服务调用日志总开关
     */
    public static boolean getApicallEnable() {
        // A missing property falls back to "false", and parseBoolean yields true only for "true"
        // in any case, so "yes" or "1" count as off.
        String on = System.getProperty(REPORT_APICALL_ENABLE, "false");
        return Boolean.parseBoolean(on);
    }

    /**
     * 服务拓扑日志开关
     */
    public static boolean getTopologyEnable() {
        String on = System.getProperty(REPORT_TOPOLOGY_ENABLE, "false");
        return Boolean.parseBoolean(on);
    }
    
    /** 服务熔断开关 */
    public static boolean getBreakerEnable() {
        String on = System.getProperty(GOV_BREAKER_ENABLE, "false");
        return Boolean.parseBoolean(on);
    }

    /** 链路追踪日志总开关 */
    public static boolean getTraceEnable() {
        String on = System.getProperty(GOV_TRACE_ENABLE, "false");
        return Boolean.parseBoolean(on);
    }

    public static boolean getReportDebugSync() {
        String on = System.getProperty(REPORT_DEBUG_SYNC, "false");
        return Boolean.parseBoolean(on);
    }

    public static int getReportQueueSize() {
        // Defaults to 100000 when the key is not configured.
        return ConfigurationUtil.getInteger(REPORT_QUEUESIZE, 100000);
    }

    public static int getReportThreadNum() {
        // Capped at 5 with no lower bound: 8 becomes 5, 3 stays 3, and 0 or a negative value
        // passes through unchanged.
        int num = ConfigurationUtil.getInteger(REPORT_THREAD_NUM, 2);
        return num > 5 ? 5 : num;
    }

    public static int getReportBatchSize() {
        return ConfigurationUtil.getInteger(REPORT_BATCHSIZE, 256);
    }


    public static int getReportLogWarnNum() {
        return ConfigurationUtil.getInteger(REPORT_LOG_WARN_NUM, 10000);
    }

    public static boolean isWait() {
        // Boolean.getBoolean reads the system property itself, so no default string is given; an
        // absent property means false.
        return Boolean.getBoolean(WAIT_ENABLE);
    }

    public static int getApiMetadataCacheLimit() {
        return ConfigurationUtil.getInteger(API_METADATA_CACHE_LIMIT, 100000);
    }

    public static int getApiMetadataReportWaitTime() {
        return ConfigurationUtil.getInteger(API_METADATA_REPORT_WAIT_TIME, 300000);
    }
}
