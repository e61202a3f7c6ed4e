/*
 * Contract for running an Elasticsearch search with request options and getting its
 * SearchResponse, implemented by DashboardEsClientImpl.
 */
package kd.bos.eye.api.dashboard.metrics.commom;

import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.RequestOptions;

public interface IDashboardEsClient {
    SearchResponse search(SearchRequest searchRequest, RequestOptions options);
}
