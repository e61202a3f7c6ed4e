/*
 * Builds one trace span reporter for the process from system properties on the first call to
 * getSpanReporter, and returns that cached instance on later calls. When the debug property is
 * true, ".debug" is appended to each key read. The type defaults to sword. zipkin and zipkin-kafka
 * need a URL property or fall back to a no-op reporter, and any other non-empty type goes to
 * ZipkinFactory.createReporter.
 */
package kd.bos.trace.reporter;

import kd.bos.trace.core.InnerSpanReporter;
import kd.bos.trace.reporter.sword.SwordReport;
import kd.bos.trace.reporter.zipkin.ZipkinFactory;

public class InnerSpanReporterFactory {

    private static final String DEBUG = ".debug";

    private static final InnerSpanReporter NOOP_REPORTER = new NoOpInnerSpanReporter();

    /**
     * 进程内共用的上报器，首次获取时创建
     */
    private static InnerSpanReporter reporter;

    public static InnerSpanReporter getSpanReporter() {
        if(reporter != null)
            return reporter;
        boolean debug = Boolean.getBoolean(TraceReporterKeys.KEY_REPORTER_DEBUG);
        // With debug on, this reads "gov.trace.reporter.type.debug"; if that is unset, the type is
        // "sword".
        String type = System.getProperty(TraceReporterKeys.KEY_REPORTER_TYPE +(debug?DEBUG:""),TraceReporterKeys.REPORTER_SWORD);
        if(TraceReporterKeys.REPORTER_SWORD.equals(type)) {
            reporter = new SwordReport();
        }else if(TraceReporterKeys.REPORTER_ZIPKIN.equals(type)) { // 上报到ZipkinServer中
            reporter =  getHttpReporter(debug);
        }else if(TraceReporterKeys.REPORTER_ZIPKIN_KAFKA.equals(type)) {    // 上报到kafka中
            reporter = getKafkaReporter(debug);
        }else if (!"".equals(type)) {
            reporter = getReporter(type);
            if (reporter == null) reporter = NOOP_REPORTER;
        }else {
            reporter = NOOP_REPORTER;
        }
        return reporter;
    }

    private static InnerSpanReporter getKafkaReporter(boolean debug){
        String url = System.getProperty(TraceReporterKeys.KEY_REPORTER_ZIPKIN_KAFKA_URL +(debug?DEBUG:""));
        if(url == null) return NOOP_REPORTER;
        // If no topic property is set, spans go to the "zipkin" topic.
        String topic = System.getProperty(TraceReporterKeys.KEY_REPORTER_ZIPKIN_KAFKA_TOPIC+(debug?DEBUG:""), "zipkin");
        return ZipkinFactory.createKafkaReporter(url, topic);
    }

    private static InnerSpanReporter getHttpReporter(boolean debug) {
        String url = System.getProperty(TraceReporterKeys.KEY_REPORTER_ZIPKIN_URL+(debug?DEBUG:""));
        if (url != null) {
            return ZipkinFactory.createHttpReporter(url);
        } else {
            return NOOP_REPORTER;
        }
    }

    /**
     * 可自定义InnerSpanReporter的实现
     */
    private static InnerSpanReporter getReporter(String type) {
       return ZipkinFactory.createReporter(type);
    }
}
