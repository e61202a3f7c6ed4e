/*
 * Holds the system-property names and reporter type values for trace reporting.
 * InnerSpanReporterFactory reads the debug, type, zipkin URL and kafka URL and topic keys, and
 * compares the type with REPORTER_SWORD, REPORTER_ZIPKIN and REPORTER_ZIPKIN_KAFKA. The other
 * constants name settings for sword reporting to ES and kafka.
 */
package kd.bos.trace.reporter;

/**
 * 上报数据类型管理
 */
public class TraceReporterKeys {

    // 是否采用debug模式，区别上报的数据
    public static final String KEY_REPORTER_DEBUG = "gov.trace.reporter.debug";

    // 上报的类型
    public static final String KEY_REPORTER_TYPE = "gov.trace.reporter.type";

    /**
     * Values compared with the type property to pick an HTTP or kafka zipkin reporter.
     */
    public static final String REPORTER_ZIPKIN = "zipkin";
    public static final String REPORTER_ZIPKIN_KAFKA = "zipkin-kafka";


    /**
     * In debug mode the factory reads this key with ".debug" appended, as it does the kafka URL
     * and topic keys.
     */
    public static final String KEY_REPORTER_ZIPKIN_URL = "trace.reporter.zipkin.url";
    public static final String KEY_REPORTER_ZIPKIN_KAFKA_URL = "trace.reporter.zipkin.kafka.url";
    public static final String KEY_REPORTER_ZIPKIN_KAFKA_TOPIC = "trace.reporter.zipkin.kafka.topic";
    public static final String KEY_REPORTER_ZIPKIN_KAFKA_ENCODING = "trace.reporter.zipkin.kafka.encoding";


    /**
     * inner trace 支持多种上报形式，这里做区分
     */
    public static final String REPORTER_SWORD = "sword";
    /**
     * Flags that switch the sword reporter's ES, kafka and VIP outputs.
     */
    public static final String REPORTER_SWORD_ES_ENABLE = "trace.reporter.sword.es.enable";

    public static final String REPORTER_SWORD_KAFKA_ENABLE = "trace.reporter.sword.kafka.enable";

    public static final String REPORTER_SWORD_VIP_ENABLE = "trace.reporter.sword.vip.enable";

    /**
     * 若不是sword类型的话，使用自定义InnerSpan时就可以采用以下命名约定
     */
    public static final String REPORTER_SWORD_ES = "sword-es";
    public static final String REPORTER_SWORD_KAFKA = "sword-kafka";


    /**
     * ES 相关
     */
    public static final String GOV_KEY_REPORTER_ES_URL = "gov.reporter.es.url";
    /**
     * Credentials for the ES endpoint given by the URL key above.
     */
    public static final String GOV_KEY_REPORTER_ES_USER = "gov.reporter.es.user";
    public static final String GOV_KEY_REPORTER_ES_PWD = "gov.reporter.es.pwd";


    /**
     * SSL switch plus the certificate file and its password for the ES connection.
     */
    public static final String GOV_KEY_REPORTER_ES_SSL_ENABLE = "gov.reporter.es.ssl.enable";
    public static final String GOV_KEY_REPORTER_ES_CERTIFICATE_PATH = "gov.reporter.es.certificate.path";
    public static final String GOV_KEY_REPORTER_ES_CERTIFICATE_PASSWORD = "gov.reporter.es.certificate.password";


    /**
     * Kafka address, topic and credentials for the sword kafka output.
     */
    public static final String KEY_REPORTER_SWORD_KAFKA_URL = "trace.reporter.sword.kafka.url";
    public static final String KEY_REPORTER_SWORD_KAFKA_TOPIC = "trace.reporter.sword.kafka.topic";

    public static final String KEY_REPORTER_SWORD_KAFKA_USER = "trace.reporter.sword.kafka.user";

    public static final String KEY_REPORTER_SWORD_KAFKA_PWD = "trace.reporter.sword.kafka.pwd";
}
