/*
 * Request body for the Redis monitor: kv names the key to look up and node selects which pool URLs
 * the lookup runs on.
 */
package kd.bos.eye.api.redis;

import kd.bos.eye.util.ApiRequest;

public class RedisRequest extends ApiRequest {
    private String kv;
    private String node;
    public String getKv() {
        return this.kv;
    }

    public void setKv(String kv) {
        this.kv = kv;
    }

    public String getNode() {
        return this.node;
    }

    public void setNode(String node) {
        this.node = node;
    }
}
