/*
 * Holds connection settings for the Elasticsearch client: host, port, credentials, scheme,
 * certificate and client type. The no-argument constructor reads them from system properties,
 * preferring the gov.reporter.es.* group and falling back to monitor.es.*, then splits the URL
 * into host and port. The other constructor takes explicit values. After construction the values
 * can only be read through the getters.
 */
package kd.bos.government.storage.impl.elasticsearch.client;

import kd.bos.encrypt.Encrypters;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

public class ElasticsearchConfig {

    private static Log logger = LogFactory.getLog(ElasticsearchConfig.class);

    private String clusterName;

    private String ip;

    private int port;

    private String userName;

    private String password;

    private String type;

    private String schema;

    private String certPath;

    private String certPassword;


    /**
     * Throws RuntimeException when both gov.reporter.es.url and monitor.es.url are empty.
     */
    public ElasticsearchConfig() {
        init();
    }

    /**
     * Takes values as given: passwords are not decoded, and type and clusterName stay null.
     */
    public ElasticsearchConfig(String ip, int port, String userName, String password, String schema, String certPath, String certPassword) {
        this.ip = ip;
        this.port = port;
        this.userName = userName;
        this.password = password;
        this.schema = schema;
        this.certPath = certPath;
        this.certPassword = certPassword;
    }

    private void init() {
        // Must run first, because it sets the password, userName, schema and certificate fields
        // that the rest of init uses.
        String url = getAndSetESConfig();

        // The property holds an encoded password, which is decoded here; certPassword was already
        // decoded inside getAndSetESConfig.
        if (StringUtils.isNotEmpty(password)) {
            password = Encrypters.decode(password);
        }

        String text = "";
        int schemeIdx = url.indexOf("://");
        if (schemeIdx > 0) {
            text = url.substring(schemeIdx + 3);
        }
        // With "es-host:9200", lastIndexOf finds the last colon, so port becomes 9200 and ip
        // "es-host". Without a colon, neither field is set.
        int portIdx = text.lastIndexOf(":");
        if (portIdx > 0) {
            try {
                port = Integer.parseInt(text.substring(portIdx + 1));
            } catch (NumberFormatException e) {
                logger.error("monitor.es.url parse exception ,check it ", e);
            }
            // ip is set even when the port text failed to parse; in that case port stays 0.
            ip = text.substring(0, portIdx);
        }

        // Any value other than highLevel, in any case, also reads monitor.es.clustername.
        type = System.getProperty("monitor.es.client.type", "highLevel");
        if (!"highLevel".equalsIgnoreCase(type)) {
            clusterName = System.getProperty("monitor.es.clustername");
        }

    }

    /**
     * Sets the credential, scheme and certificate fields as side effects and returns the URL with
     * at most one trailing slash removed.
     */
    private String getAndSetESConfig() {
        String url = System.getProperty("gov.reporter.es.url");
        // The scheme comes from the SSL flag, not from the URL, so an https URL without the flag
        // still gets "http".
        schema = "http";
        // A non-empty gov.reporter.es.url wins, and then no monitor.es.* setting is read, not even
        // user or password.
        if (StringUtils.isNotEmpty(url)) {
            if (url.endsWith("/")) {
                url = url.substring(0, url.lastIndexOf('/'));
            }
            userName = System.getProperty("gov.reporter.es.user");
            password = System.getProperty("gov.reporter.es.pwd");
            // Boolean.getBoolean is true only when the named system property equals "true"
            // ignoring case; absent means false.
            boolean sslEnable = Boolean.getBoolean("gov.reporter.es.ssl.enable");
            if (sslEnable) {
                schema = "https";
                certPath = System.getProperty("gov.reporter.es.certificate.path");
                certPassword = System.getProperty("gov.reporter.es.certificate.password");
                if (StringUtils.isNotEmpty(certPassword)) {
                    certPassword = Encrypters.decode(certPassword);
                }
            }

        } else {
            // Reached only when gov.reporter.es.url is null or empty; this is the only branch that
            // rejects a missing URL.
            url = System.getProperty("monitor.es.url");
            if (StringUtils.isEmpty(url)) {
                throw new RuntimeException("monitor elasticsearch url is empty.");
            }
            if (url.endsWith("/")) {
                url = url.substring(0, url.lastIndexOf('/'));
            }
            userName = System.getProperty("monitor.es.user");
            password = System.getProperty("monitor.es.password");
            boolean sslEnable = Boolean.getBoolean("monitor.es.ssl.enable");
            if (sslEnable) {
                schema = "https";
                certPath = System.getProperty("monitor.es.certificate.path");
                certPassword = System.getProperty("monitor.es.certificate.password");
                if (StringUtils.isNotEmpty(certPassword)) {
                    certPassword = Encrypters.decode(certPassword);
                }
            }
        }
        return url;
    }

    public String getClusterName() {
        return clusterName;
    }

    public String getIp() {
        return ip;
    }

    public int getPort() {
        return port;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    public String getType() {
        return type;
    }

    public String getSchema() {
        return schema;
    }

    public String getCertPath() {
        return certPath;
    }

    public String getCertPassword() {
        return certPassword;
    }
}
