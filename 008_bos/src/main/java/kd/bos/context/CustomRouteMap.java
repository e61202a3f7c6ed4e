/*
 * Keeps a per-thread map from entity name to database route key, stored in ThreadTruck under this
 * class's name and created on first access.
 */
package kd.bos.context;

import java.util.HashMap;
import java.util.Map;

import kd.bos.thread.ThreadTruck;

/**
 * The database routes that the request this thread serves sets per entity (entity number to
 * route key); an RPC call carries them to the provider.
 */
public class CustomRouteMap {

    private static final String THREAD_KEY = CustomRouteMap.class.getName();

    public static Map<String, String> getRouteMap() {
        // The first call on a thread stores a new empty map, so later calls on that thread get it
        // back from ThreadTruck instead of creating another.
        Map<String, String> map = ThreadTruck.get(THREAD_KEY);
        if (map == null) {
            map = new HashMap<>();
            ThreadTruck.put(THREAD_KEY, map);
        }
        return map;
    }

    public static void setDBRouteKey(String entityName, String routeKey) {
        getRouteMap().put(entityName, routeKey);
    }
}
