/*
 * Checks how ElasticsearchConfig picks its connection settings from system properties: the
 * gov.reporter.es keys when a URL is set there, else the monitor.es keys, with the URL split into
 * schema, host and port. Each key the class is tested against is saved and cleared when the test
 * instance is built, then put back after each test. This way values from the JVM or from other
 * tests can't change the checks.
 */
package kd.bos.government.storage.impl.elasticsearch.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The ES connection settings, gov.reporter.es.* first, else monitor.es.*.
 */
class ElasticsearchConfigTest {

    /**
     * Every property these tests depend on; a key left off this list would keep its outside value
     * during the tests and could change a result.
     */
    private static final String[] KEYS = {"gov.reporter.es.url", "gov.reporter.es.user", "gov.reporter.es.pwd",
            "gov.reporter.es.ssl.enable", "monitor.es.url", "monitor.es.user", "monitor.es.password", "monitor.es.ssl.enable",
            "monitor.es.certificate.path", "monitor.es.certificate.password", "monitor.es.client.type", "monitor.es.clustername"};
    private final Map<String, String> saved = new HashMap<>();

    ElasticsearchConfigTest() {
        for (String k : KEYS) {
            saved.put(k, System.getProperty(k));
            System.clearProperty(k);
        }
    }

    @AfterEach
    void restore() {
        saved.forEach((k, v) -> {
            // A key that had no value before is cleared rather than set, since System.setProperty
            // rejects a null value.
            if (v == null) {
                System.clearProperty(k);
            } else {
                System.setProperty(k, v);
            }
        });
    }

    @Test
    void govReporterSettingsWinOverMonitorSettings() {
        // The URL ends with a slash, and the port still comes out as 9201.
        System.setProperty("gov.reporter.es.url", "http://es-gov:9201/");
        System.setProperty("gov.reporter.es.user", "gov");
        System.setProperty("gov.reporter.es.pwd", "secret");
        System.setProperty("monitor.es.url", "https://es-monitor:9200");
        ElasticsearchConfig config = new ElasticsearchConfig();
        // The schema comes from the gov URL even though the monitor URL is https: when the gov URL
        // is set, the two sources are not mixed.
        assertEquals("http", config.getSchema());
        assertEquals("es-gov", config.getIp());
        assertEquals(9201, config.getPort());
        assertEquals("gov", config.getUserName());
        assertEquals("secret", config.getPassword());
        // With no client type set, highLevel is the default; with no cluster name set, the name
        // stays null.
        assertEquals("highLevel", config.getType());
        assertNull(config.getClusterName());
    }

    @Test
    void monitorSettingsWithSslAndLowLevelClient() {
        System.setProperty("monitor.es.url", "https://es-monitor:9200");
        System.setProperty("monitor.es.user", "mon");
        System.setProperty("monitor.es.ssl.enable", "true");
        System.setProperty("monitor.es.certificate.path", "/certs/es.p12");
        System.setProperty("monitor.es.certificate.password", "changeit");
        System.setProperty("monitor.es.client.type", "lowLevel");
        System.setProperty("monitor.es.clustername", "logs");
        ElasticsearchConfig config = new ElasticsearchConfig();
        assertEquals("https", config.getSchema());
        assertEquals("es-monitor", config.getIp());
        assertEquals(9200, config.getPort());
        assertEquals("mon", config.getUserName());
        assertEquals("/certs/es.p12", config.getCertPath());
        assertEquals("changeit", config.getCertPassword());
        assertEquals("logs", config.getClusterName());
    }

    @Test
    void noUrlFails() {
        // With neither URL set, construction itself throws.
        assertThrows(RuntimeException.class, ElasticsearchConfig::new);
    }
}
