/*
 * Same backend switching as the dispatcher listener, applied to the store a bus implementation
 * publishes through. Going offline installs a database store and coming back online installs a
 * Redis store, each with the channel's key prefix and expiry.
 */
package kd.bos.xdb.eventbus;

import kd.bos.cache.SessionlessHaListener;
import kd.bos.util.ConfigurationUtil;
import kd.bos.xdb.eventbus.db.ClusterDBStore;
import kd.bos.xdb.eventbus.redis.ClusterRedisStore;

public class RedisErrorChangeEventBusListener extends SessionlessHaListener {

    private StoreBase rs;
    private EventBusImpl eventBus;


    public RedisErrorChangeEventBusListener(EventBusImpl eventBus) {
        this.eventBus = eventBus;
    }

    @Override
    public void notifyOffline() {
        EventStore eventStore = eventBus.getEventStore();
        // A new store is built only when the current one is of the other type.
        if(!(eventStore.getStoreBase() instanceof ClusterDBStore)) {
            rs = new ClusterDBStore("XDBEventBus#" + eventStore.getChannel() + '#', eventStore.getExpireSeconds());
            eventStore.setStoreBase(rs);
        }
    }

    @Override
    public void notifyOnline() {
        EventStore eventStore = eventBus.getEventStore();
        if (!(eventStore.getStoreBase() instanceof ClusterRedisStore)) {
            rs = new ClusterRedisStore("XDBEventBus#" + eventStore.getChannel() + '#', eventStore.getExpireSeconds());
            eventStore.setStoreBase(rs);
        }
    }

    @Override
    public String getUrl() {
        return ConfigurationUtil.getString("redis.serversForCache");
    }
}
