/*
 * Sends trace span objects to Kafka as JSON strings and ignores every other type. A single sender
 * is built lazily on first use and cached in a static map, so its broker address, topic and
 * credentials are resolved only once. Span-specific system properties override the general log
 * Kafka settings, and credentials are passed through Encrypters.decode. Failures are logged as
 * warnings instead of reaching the caller.
 */
package kd.bos.government.reporter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.encrypt.Encrypters;
import kd.bos.govern.GovernPoJo;
import kd.bos.govern.StorageReporter;
import kd.bos.instance.Instance;
import kd.bos.kafka.IKafkaSender;
import kd.bos.kafka.KafkaFactory;
import kd.bos.kafka.enums.SerializerType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.trace.reporter.sword.SwordSpan;
import kd.bos.util.JSONUtils;

public class KafkaReporter implements StorageReporter {

    private static Log log = LogFactory.getLog(KafkaReporter.class);

    private static Map<String, IKafkaSender> senderMap = new ConcurrentHashMap<>(1);

    /**
     * These are read once at class load and serve only as fallbacks when the span-specific
     * properties are absent.
     */
    private static String LOG_KAFKA_URL = System.getProperty("bootstrap.servers");
    private static String LOG_KAFKA_USER = System.getProperty("logKafkaUser");
    private static String LOG_KAFKA_PWD = System.getProperty("logKafkaPwd");

    @Override
    public void reporter(GovernPoJo object) {
        if(object instanceof SwordSpan){
            reportSwordSpanToKafka(object);
        }
    }

    @Override
    public void reporter(GovernPoJo... objects) {
        for (GovernPoJo object : objects) {
            if(object instanceof SwordSpan){
                reportSwordSpanToKafka(object);
            }
        }
    }

    private void reportSwordSpanToKafka(Object object) {
        try {
            // computeIfAbsent builds the sender at most once for this key. If building it throws,
            // nothing is cached and the next span tries again. The default topic is the cluster
            // name followed by _trace_sword.
            IKafkaSender swordSpanSender = senderMap.computeIfAbsent("swordSender", key -> {
                String swordUrl = System.getProperty("trace.reporter.sword.kafka.url", LOG_KAFKA_URL);
                String swordTopic = System.getProperty("trace.reporter.sword.kafka.topic", Instance.getClusterName() + "_trace_sword");
                String swordUser = getEncrypterStr(System.getProperty("trace.reporter.sword.kafka.user", LOG_KAFKA_USER));
                String swordPwd = getEncrypterStr(System.getProperty("trace.reporter.sword.kafka.pwd", LOG_KAFKA_PWD));
                return KafkaFactory.getSender(SerializerType.STRING, swordUrl, swordTopic, swordUser, swordPwd);
            });
            swordSpanSender.send(JSONUtils.toString(object));

        }catch (Exception e){
            log.warn("KafkaReporter.reportSwordSpanToKafka error:", e);
        }
    }

    /**
     * Null is returned as is, without calling decode.
     */
    private String getEncrypterStr(String str){
        if(str != null){
            str = Encrypters.decode(str);
        }
        return str;
    }
}
