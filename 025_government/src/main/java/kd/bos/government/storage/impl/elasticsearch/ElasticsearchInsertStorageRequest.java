/*
 * One document to index, built by the constructor plus source. HighLevelAccessClient turns it into
 * an index action of a bulk request and sets the mapping type only when it is not null.
 */
package kd.bos.government.storage.impl.elasticsearch;

import java.util.Map;

import kd.bos.government.storage.StorageRequest;

/**
 * 写入一条文档到索引; type为null时不带映射类型(es 7及以上)
 */
public class ElasticsearchInsertStorageRequest implements StorageRequest {

    private final String index;
    private final String type;
    private Map<String, Object> source;

    public ElasticsearchInsertStorageRequest(String index, String type) {
        this.index = index;
        this.type = type;
    }

    /**
     * Returns this for chaining; source stays null until set.
     */
    public ElasticsearchInsertStorageRequest source(Map<String, Object> source) {
        this.source = source;
        return this;
    }

    public String getIndex() {
        return index;
    }

    public String getType() {
        return type;
    }

    public Map<String, Object> getSource() {
        return source;
    }
}
