/*
 * Keeps debug-id-to-route mappings in a plain in-memory map, so attachments are visible only
 * inside this JVM.
 */
package kd.bos.mservice.debug.conf;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AloneDebugAttachConf implements DebugAttachConf {

    private Map<String, String> confMap = new HashMap<>();


    @Override
    public void attach(String debugId, String url) {
        confMap.put(debugId, url);
    }


    @Override
    public void detachByDebugId(String debugId) {
        confMap.remove(debugId);
    }


    @Override
    public void detachByRouteKey(String routeKey) {
        // Iterates over a copy of the keys so that removing entries does not break the loop; every
        // debug id mapped to the route is removed.
        for (String debugId : new ArrayList<>(confMap.keySet())) {
            if (routeKey.equals(confMap.get(debugId))) {
                confMap.remove(debugId);
            }
        }
    }


    @Override
    public String getRouteKey(String debugId) {
        return confMap.get(debugId);
    }
}
