/*
 * Keep-alive listener for the cache Redis servers that swaps a dispatcher's event store backend.
 * When Redis goes offline it installs a database store, and when Redis comes back online it
 * installs a Redis store, both with the channel's key prefix and expiry.
 */
package kd.bos.xdb.eventbus;

import kd.bos.cache.SessionlessHaListener;
import kd.bos.util.ConfigurationUtil;
import kd.bos.xdb.eventbus.db.ClusterDBStore;
import kd.bos.xdb.eventbus.redis.ClusterRedisStore;

public class RedisErrorChangeDispatcherListener extends SessionlessHaListener {

    private StoreBase rs;
    private EventBusDispatcher eventBusDispatcher;


    public RedisErrorChangeDispatcherListener(EventBusDispatcher eventBusDispatcher) {
        this.eventBusDispatcher = eventBusDispatcher;
    }

    @Override
    public void notifyOffline() {
        EventStore eventStore = eventBusDispatcher.getEventStore();
        // The type check keeps an already matching backend in place.
        if(!(eventStore.getStoreBase() instanceof ClusterDBStore)) {
            rs = new ClusterDBStore("XDBEventBus#" + eventStore.getChannel() + '#', eventStore.getExpireSeconds());
            eventStore.setStoreBase(rs);
        }
    }

    @Override
    public void notifyOnline() {
        EventStore eventStore = eventBusDispatcher.getEventStore();
        if (!(eventStore.getStoreBase() instanceof ClusterRedisStore)) {
            rs = new ClusterRedisStore("XDBEventBus#" + eventStore.getChannel() + '#', eventStore.getExpireSeconds());
            eventStore.setStoreBase(rs);
        }
    }

    @Override
    public String getUrl() {
        // The watched address is the configured cache Redis servers.
        return ConfigurationUtil.getString("redis.serversForCache");
    }
}
