/*
 * Adds no behaviour of its own: every request goes through the inherited ApacheHttpClient, using
 * the CloseableHttpClient given to the constructor.
 */
package kd.bos.mservice.rpc.feign.httpclient;

import org.apache.http.impl.client.CloseableHttpClient;

/**
 * The Feign client over Apache HttpClient of the server side's own configuration
 * (FeignLoadbalanceConfiguration): while this class is on the class path, that configuration
 * makes the load-balanced client instead of FeignDefaultClientConfiguration.
 */
public class KdApacheHttpClient extends ApacheHttpClient {

	public KdApacheHttpClient(CloseableHttpClient httpClient) {
		super(httpClient);
	}
}
