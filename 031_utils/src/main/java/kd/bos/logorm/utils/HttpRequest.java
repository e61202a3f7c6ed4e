/*
 * Pairs an Elasticsearch low-level RestClient with the Request it is to send, the input that
 * HttpUtils.request takes; both are fixed at construction.
 */
package kd.bos.logorm.utils;

import org.elasticsearch.client.Request;
import org.elasticsearch.client.RestClient;

/**
 * One Elasticsearch low-level REST call: the client to send it with and the request.
 */
public class HttpRequest {

    private final RestClient client;
    private final Request esRequest;

    public HttpRequest(RestClient client, Request esRequest) {
        this.client = client;
        this.esRequest = esRequest;
    }

    public RestClient getClient() {
        return client;
    }

    public Request getESRequest() {
        return esRequest;
    }
}
