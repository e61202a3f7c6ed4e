/*
 * Sends requests to a RabbitMQ management REST API and returns the response body as a string. The
 * GET and DELETE helpers use basic credentials scoped to the target host and port. The HTTPS
 * helper runs any prepared request with timeouts, optional credentials and optional TLS backed by
 * client and trust stores. Each call builds its own client and closes it before returning. When a
 * response has no body, the delete and HTTPS helpers return a fixed success JSON.
 */
package kd.bos.eye.api.mq.rabbit;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;

import kd.bos.encrypt.Encrypters;
import kd.bos.util.StringUtils;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.util.EntityUtils;

public class RabbitRestTool {
	public static String getRestfulResult(String hostip, int port, String api, String u, String p) throws IOException {
		HttpHost host = new HttpHost(hostip, port);
		HttpGet httpGet = new HttpGet(api);
		// The password arrives encoded and is passed through Encrypters.decode before it is used
		// as the credential.
		String decode = Encrypters.decode(p);
		BasicCredentialsProvider credentialsProvider = new BasicCredentialsProvider();
		credentialsProvider.setCredentials(new AuthScope(hostip, port), new UsernamePasswordCredentials(u, decode));
		// try-with-resources closes the client after the body has been read, whether the call
		// succeeds or throws.
		try (CloseableHttpClient client = HttpClients.custom().setDefaultCredentialsProvider(credentialsProvider).build()) {
			HttpResponse response = client.execute(host, httpGet);
			HttpEntity entity = response.getEntity();
			String s = EntityUtils.toString(entity);
			return s;
		}
	}

	public static String deleteRestfulResult(String hostip, int port, String api, String u, String p)
			throws IOException {
		HttpHost host = new HttpHost(hostip, port);
		HttpDelete httpGet = new HttpDelete(api);
		BasicCredentialsProvider credentialsProvider = new BasicCredentialsProvider();
		credentialsProvider.setCredentials(new AuthScope(hostip, port), new UsernamePasswordCredentials(u, p));
		try (CloseableHttpClient client = HttpClients.custom().setDefaultCredentialsProvider(credentialsProvider).build()) {
			HttpResponse response = client.execute(host, httpGet);
			HttpEntity entity = response.getEntity();
			// A DELETE reply may carry no entity, so a fixed success JSON is returned instead of a
			// null body.
			if (entity != null) {
				String s = EntityUtils.toString(entity);
				return s;
			} else {
				return "{\"result\":\"success\"}";
			}
		}
	}

	public static String getHttpsRestfulResult(HttpRequestBase method, boolean isHttpsEnable,
			boolean isCertificateEnable, String username, String password, String keystorePath,
			String keystorePassword, String trustStorePath, String trustStorePassword) throws Exception {
		CloseableHttpClient httpClient = null;
		try {
			// One timeout value, in milliseconds, is read from the eye.mq.api.timeout system
			// property (default 60000, one minute). It applies to connecting, reading and
			// obtaining a pooled connection.
			final int timeout = Integer.getInteger("eye.mq.api.timeout", 60000);
			HttpClientBuilder builder = HttpClients.custom();
			builder.setDefaultRequestConfig(RequestConfig.custom().setConnectTimeout(timeout)
					.setSocketTimeout(timeout).setConnectionRequestTimeout(timeout).build());
			// The credentials use AuthScope.ANY, so they are offered to whatever host the request
			// targets. An empty or null username sends no credentials at all.
			if (StringUtils.isNotEmpty(username)) {
				builder.setDefaultCredentialsProvider(getCredentialsProvider(username, password));
			}
			if (isHttpsEnable) {
				SSLContext sslContext;
				// Key material comes from a PKCS12 keystore and trust from a JKS store.
				// keystorePassword both opens the keystore and unlocks its key, so both passwords
				// must be non-null here.
				if (isCertificateEnable) {
					// verify the server against the configured trust store
					sslContext = SSLContexts.custom()
							.loadKeyMaterial(getKeyStore(keystorePath, keystorePassword),
									keystorePassword.toCharArray())
							.loadTrustMaterial(getTrustStore(trustStorePath, trustStorePassword), null)
							.build();
				} else {
					// Without certificate loading, the platform's default trust material decides
					// which servers are accepted.
					sslContext = SSLContexts.createDefault();
				}
				// Only TLSv1.2 is offered, the null argument keeps the default cipher suites, and
				// standard hostname verification is applied.
				SSLConnectionSocketFactory sslSocketFactory = new SSLConnectionSocketFactory(sslContext,
						new String[] { "TLSv1.2" }, null, SSLConnectionSocketFactory.getDefaultHostnameVerifier());
				builder.setSSLSocketFactory(sslSocketFactory);
			}
			httpClient = builder.build();
			HttpResponse response = httpClient.execute(method);
			HttpEntity entity = response.getEntity();
			if (entity != null) {
				return EntityUtils.toString(entity);
			} else {
				return "{\"result\":\"success\"}";
			}
		} finally {
			// httpClient is still null if a failure happens before build, such as loading a
			// keystore, so the null check keeps close from throwing.
			if (httpClient != null) {
				httpClient.close();
			}
		}
	}

	private static KeyStore getKeyStore(String keyStorePath, String keyStorePassword) throws Exception {
		try (FileInputStream keyStoreFile = new FileInputStream(keyStorePath)) {
			KeyStore keyStore = KeyStore.getInstance("PKCS12");
			keyStore.load(keyStoreFile, keyStorePassword.toCharArray());
			return keyStore;
		}
	}

	private static KeyStore getTrustStore(String trustStorePath, String trustStorePassword) throws Exception {
		try (FileInputStream trustStoreFile = new FileInputStream(trustStorePath)) {
			KeyStore trustStore = KeyStore.getInstance("JKS");
			trustStore.load(trustStoreFile, trustStorePassword.toCharArray());
			return trustStore;
		}
	}

	private static CredentialsProvider getCredentialsProvider(String username, String password) {
		CredentialsProvider provider = new BasicCredentialsProvider();
		provider.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(username, password));
		return provider;
	}
}
