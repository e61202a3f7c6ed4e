/*
 * Chooses the key router from the system property redis.client.multijedis.type. Only the exact
 * value ConsistentHash gives ConsistentHashDispatcher; any other value, or none, gives
 * HashDispatcher, which rejects an empty list.
 */
package kd.bos.redis.pool.router;

import java.util.List;

/**
 * 构造Dispatcher(路由器)对象工厂
 */
public class DispatcherFactory {

    //分发实现指定器
    private static final String DISPATCHER_TYPE = "redis.client.multijedis.type";
    //普通hash取模
    private static final String GENERAL_HASH = "hash";
    //consistent hashing
    private static final String CONSISTENT_HASH = "ConsistentHash";


    public static Dispatcher build(List<String> initialList) {
        String type = System.getProperty(DISPATCHER_TYPE, GENERAL_HASH);
        Dispatcher dispatcher;
        if (CONSISTENT_HASH.equals(type))
            dispatcher = new ConsistentHashDispatcher(initialList);
        else
            dispatcher = new HashDispatcher(initialList);
        return dispatcher;
    }
}
