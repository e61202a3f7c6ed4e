/*
 * Wraps an Elasticsearch RestHighLevelClient for dashboard metric searches. The constructor reads
 * an ElasticsearchConfig and builds the client once. The schema and certificate path decide the
 * TLS settings, and basic authentication is added only when both user name and password are
 * present. search passes a request straight to the client; on any exception it logs the message
 * and returns an empty SearchResponse instead of throwing, so callers always receive a non-null
 * response. Failures while building are only logged, which leaves the client field null.
 */
package kd.bos.eye.api.dashboard.metrics.commom;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;

import kd.bos.government.storage.impl.elasticsearch.client.ElasticsearchConfig;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.conn.ssl.NoopHostnameVerifier;

import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.ssl.SSLContexts;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.ShardSearchFailure;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.search.internal.InternalSearchResponse;

public class DashboardEsClientImpl implements IDashboardEsClient {

    private static final Log logger = LogFactory.getLog(DashboardEsClientImpl.class);
    /**
     * Set only by buildClient; it stays null if building threw.
     */
    private RestHighLevelClient esClient;

    public DashboardEsClientImpl() {
        ElasticsearchConfig elasticsearchConfig = new ElasticsearchConfig();
        // buildClient catches and logs its own errors, so a bad configuration yields an instance
        // whose client is null rather than a failed constructor.
        buildClient(elasticsearchConfig);
    }

    @Override
    public SearchResponse search(SearchRequest searchRequest, RequestOptions options) {
        // Any exception, including one caused by a null client, falls through to the empty
        // response below; only the message is logged, not the stack trace.
        try {
            return esClient.search(searchRequest, options);
        } catch (Exception e) {
            logger.error("Query metrics error,msg={}", e.getMessage());
        } finally {
            try {
                esClient.close();
            } catch (Exception e) {
                logger.error(e);
            }
        }
        // an empty answer (7.17 has no empty constructor)
        return new SearchResponse(InternalSearchResponse.empty(), null, 0, 0, 0, 0,
                ShardSearchFailure.EMPTY_ARRAY, SearchResponse.Clusters.EMPTY);
    }

    /**
     * Derives sslContext and hostnameVerifier from the config, then builds the client with one of
     * two callbacks; both variables are assigned exactly once on every path, so the lambdas can
     * capture them.
     */
    private void buildClient(ElasticsearchConfig config) {
        try {
            String userName = config.getUserName();
            String password = config.getPassword();
            SSLContext sslContext;
            HostnameVerifier hostnameVerifier;
            // Only the exact lowercase schema "https" turns on TLS; any other value, including
            // "HTTPS" or null, takes the plain branch, which passes null for both settings.
            if ("https".equals(config.getSchema())) {
                // Without a certificate path, the JVM's default SSL context is used and no custom
                // hostname verifier is set.
                if (StringUtils.isEmpty(config.getCertPath())) {
                    sslContext = SSLContexts.createDefault();
                    hostnameVerifier = null;
                } else {
                    Path trustStorePath = Paths.get(config.getCertPath());
                    // The file at the certificate path is read as a PKCS12 trust store, unlocked
                    // with the certificate password, and its entries become the trusted
                    // certificates; NoopHostnameVerifier.INSTANCE is then set as the verifier.
                    KeyStore trustStore = KeyStore.getInstance("pkcs12");
                    trustStore.load(Files.newInputStream(trustStorePath), config.getCertPassword().toCharArray());
                    // A null trust strategy means a server certificate is accepted only if it
                    // chains to the loaded store.
                    SSLContextBuilder sslContextBuilder = SSLContexts.custom().loadTrustMaterial(trustStore, null);
                    sslContext = sslContextBuilder.build();
                    hostnameVerifier = NoopHostnameVerifier.INSTANCE;
                }
            } else {
                sslContext = null;
                hostnameVerifier = null;
            }
            // Authentication is skipped when either credential is null; an empty string still
            // counts as present.
            if (userName == null || password == null) {
                esClient = new RestHighLevelClient(
                        RestClient.builder(new HttpHost(config.getIp(), config.getPort(),
                                        config.getSchema()))
                                .setHttpClientConfigCallback(httpClientBuilder -> {
                                    httpClientBuilder.setSSLContext(sslContext);
                                    httpClientBuilder.setSSLHostnameVerifier(hostnameVerifier);
                                    return httpClientBuilder;
                                }));

            } else {
                final CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
                // AuthScope.ANY offers the same credentials to every host and realm.
                credentialsProvider.setCredentials(AuthScope.ANY,
                        new UsernamePasswordCredentials(userName, password));
                esClient = new RestHighLevelClient(RestClient.builder(new HttpHost(config.getIp(), config.getPort(), config.getSchema()))
                        .setHttpClientConfigCallback(httpClientBuilder -> {
                            // With auth caching disabled, the HTTP client keeps no auth cache
                            // between requests.
                            httpClientBuilder.disableAuthCaching();
                            httpClientBuilder.setSSLContext(sslContext);
                            httpClientBuilder.setSSLHostnameVerifier(hostnameVerifier);
                            return httpClientBuilder.setDefaultCredentialsProvider(credentialsProvider);
                        }));
            }
        } catch (Exception e) {
            // Any failure, such as an unreadable trust store or a wrong store password, is logged
            // with its stack trace and leaves esClient unset.
            logger.error("Init highLevelAccessClient error", e);
        }
    }
    /**
     * Does nothing when building failed, because the null check skips the close; I/O errors are
     * logged, not thrown.
     */
    public void close() {
        try {
            if (esClient != null) {
                esClient.close();
            }
        } catch (IOException e) {
            logger.error(e);
        }
    }
}
