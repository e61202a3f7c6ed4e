/*
 * Builds a single HighLevelAccessClient from an ElasticsearchConfig read from system properties
 * when this class is initialized, and returns that same client on every call. If the config
 * constructor throws, class initialization fails.
 */
package kd.bos.government.storage.impl.elasticsearch;

import kd.bos.government.storage.impl.elasticsearch.client.ElasticsearchConfig;
import kd.bos.government.storage.impl.elasticsearch.client.HighLevelAccessClient;

public class ElasticsearchClientFactory {

    private static final ElasticsearchClient instance = getInstance();

    private static ElasticsearchClient getInstance() {
        ElasticsearchConfig elasticsearchConfig = new ElasticsearchConfig();
        return new HighLevelAccessClient(elasticsearchConfig);
    }

    public static ElasticsearchClient getElasticsearchClient() {
        return instance;
    }

}
