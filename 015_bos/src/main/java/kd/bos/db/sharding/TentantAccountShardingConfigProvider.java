/*
 * Routes every ShardingConfigProvider call to a DefaultShardingConfigProvider kept per
 * tenant#account key of the calling thread. Reads go through loaded, which may first load the
 * account's configs; writes and key queries go straight to the provider, so the loader can add
 * configs without triggering another load. Listeners are held here and copied onto each provider,
 * whether it already exists or is created later.
 */
package kd.bos.db.sharding;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.db.RequestContextInfo;
import kd.bos.xdb.sharding.config.DefaultShardingConfigProvider;
import kd.bos.xdb.sharding.config.MainTableConfig;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.sharding.config.ShardingConfigListener;
import kd.bos.xdb.sharding.config.ShardingConfigProvider;

/**
 * One config provider per tenant account (of the thread's request context). Looking a config up
 * first loads the account's configs if this node has not yet done so.
 */
final class TentantAccountShardingConfigProvider implements ShardingConfigProvider {

    private final Map<String, ShardingConfigProvider> providers = new ConcurrentHashMap<>();

    /**
     * Copy-on-write, so the provider factory can iterate the list while listeners are added or
     * removed.
     */
    private final List<ShardingConfigListener> listeners = new CopyOnWriteArrayList<>();

    private ShardingConfigProvider current() {
        // A provider made for a new key gets its context key and every listener registered so far.
        return providers.computeIfAbsent(DBShardingRuntime.currentTentantAccountKey(), key -> {
            ShardingConfigProvider p = new DefaultShardingConfigProvider();
            p.setContextKey(key);
            for (ShardingConfigListener l : listeners) {
                p.addShardingConfigListener(l);
            }
            return p;
        });
    }

    private ShardingConfigProvider loaded() {
        // Without a request context the key is "#" and no load is attempted, so such calls see
        // only configs added directly; with a context, every read asks for a load with forceReload
        // false.
        if (RequestContextInfo.getRequestContext() != null) {
            ShardingManager.get().loadShardingConfigs(false);
        }
        return current();
    }

    @Override
    public Set<ShardingConfig> getConfigs() {
        return loaded().getConfigs();
    }

    @Override
    public ShardingConfig getConfig(String tableName) {
        return loaded().getConfig(tableName);
    }

    @Override
    public List<ShardingConfig> getConfigs(String tableName) {
        return loaded().getConfigs(tableName);
    }

    @Override
    public MainTableConfig getConfigByEntity(String entityNumber) {
        return loaded().getConfigByEntity(entityNumber);
    }

    @Override
    public boolean hasEnabledShardingConfig() {
        return loaded().hasEnabledShardingConfig();
    }

    @Override
    public void addConfig(ShardingConfig config) {
        current().addConfig(config);
    }

    @Override
    public void addConfigs(ShardingConfig... configs) {
        current().addConfigs(configs);
    }

    @Override
    public ShardingConfig removeConfig(String tableName) {
        return current().removeConfig(tableName);
    }

    @Override
    public List<ShardingConfig> removeConfigs(String tableName) {
        return current().removeConfigs(tableName);
    }

    @Override
    public void replaceConfigs(String tableName, ShardingConfig... configs) {
        current().replaceConfigs(tableName, configs);
    }

    @Override
    public void clearConfig() {
        current().clearConfig();
    }

    @Override
    public void addShardingConfigListener(ShardingConfigListener listener) {
        listeners.add(listener);
        // The listener is registered for future providers first, then attached to those already
        // made.
        providers.values().forEach(p -> p.addShardingConfigListener(listener));
    }

    @Override
    public void removeShardingConfigListener(ShardingConfigListener listener) {
        listeners.remove(listener);
        providers.values().forEach(p -> p.removeShardingConfigListener(listener));
    }

    /**
     * The context key is the tenant account key; it is not set from outside.
     */
    @Override
    public void setContextKey(String key) {
        // Always throws, since the key is derived on each call from the thread's context.
        throw new UnsupportedOperationException("The context key is the tenant account of the request context");
    }

    @Override
    public String getContextKey() {
        // Returns the tenant#account key of the calling thread, such as "t1#a1", or "#" without a
        // context.
        return current().getContextKey();
    }
}
