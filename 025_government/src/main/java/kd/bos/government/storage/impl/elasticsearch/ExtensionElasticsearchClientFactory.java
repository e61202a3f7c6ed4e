/*
 * Provides one shared searcher that forwards each condition to
 * HighLevelAccessClient.queryByScroll.
 */
package kd.bos.government.storage.impl.elasticsearch;

import kd.bos.govern.StorageExtensionSearcher;
import kd.bos.government.storage.impl.elasticsearch.client.HighLevelAccessClient;

/**
 * 扩展指标(ExtensionGovernPoJo)的es查询器; es客户端在首次查询时才创建
 */
public class ExtensionElasticsearchClientFactory {

    /**
     * The client is fetched on every call, and ElasticsearchClientFactory must return a
     * HighLevelAccessClient or the cast fails.
     */
    private static final StorageExtensionSearcher searcher = condition ->
            ((HighLevelAccessClient) ElasticsearchClientFactory.getElasticsearchClient()).queryByScroll(condition);

    public static StorageExtensionSearcher getStorageExtensionSearcher() {
        return searcher;
    }
}
