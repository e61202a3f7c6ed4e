/*
 * Wraps OpenFeign's HttpClient 4 client around a caller-supplied CloseableHttpClient and forwards
 * every execute call to it unchanged.
 */
package kd.bos.mservice.rpc.feign.httpclient;

import feign.Client;
import feign.Request;
import feign.Response;

import java.io.IOException;

import org.apache.http.impl.client.CloseableHttpClient;

/**
 * The Feign client that sends over the given Apache HttpClient (its pool and limits), through
 * OpenFeign's own HttpClient 4 client.
 */
public class ApacheHttpClient implements Client {

	private final Client delegate;

	public ApacheHttpClient(CloseableHttpClient httpClient) {
		// The caller keeps the httpClient; nothing here closes it.
		this.delegate = new feign.httpclient.ApacheHttpClient(httpClient);
	}

	@Override
	public Response execute(Request request, Request.Options options) throws IOException {
		return delegate.execute(request, options);
	}
}
