/*
 * Stores debug-id-to-route mappings in the shared distributed cache under the type "debug", so
 * every node sees the same attachments.
 */
package kd.bos.mservice.debug.conf;

import java.util.Map;
import java.util.Objects;

import kd.bos.cache.CacheFactoryBuilder;
import kd.bos.cache.DistributeSessionlessCache;

public class ClusterDebugAttachConf implements DebugAttachConf {

    private static final String TYPE = "debug";

    private DistributeSessionlessCache cache = CacheFactoryBuilder.newBuilder().build().getDistributeSessionlessCache();


    @Override
    public void attach(String debugId, String url) {
        // Writes only when the cached route differs, so re-attaching the same debug id to the same
        // route costs just a read.
        if (!Objects.equals(cache.get(TYPE, debugId), url)) {
            cache.put(TYPE, debugId, url);
        }
    }


    @Override
    public void detachByDebugId(String debugId) {
        cache.remove(TYPE, debugId);
    }


    /**
     * Removes every debug id found on this route.
     */
    @Override
    public void detachByRouteKey(String routeKey) {
        // Reads all entries once and removes the matches one by one; entries added after the read
        // are not considered.
        Map<String, String> map = cache.getAll(TYPE);
        for (Map.Entry<String, String> debugId : map.entrySet()) {
            if (routeKey.equals(debugId.getValue())) {
                cache.remove(TYPE, debugId.getKey());
            }
        }
    }


    @Override
    public String getRouteKey(String debugId) {
        return cache.get(TYPE, debugId);
    }
}
