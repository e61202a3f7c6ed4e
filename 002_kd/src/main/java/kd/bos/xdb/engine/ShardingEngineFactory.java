/*
 * Holds one process-wide ShardingEngineImpl. Setup configures that same instance with a SQL cache
 * factory and config provider and returns it. Get and the other accessors return that instance
 * whether or not setup has run.
 */
package kd.bos.xdb.engine;

import kd.bos.xdb.cache.global.ShardingSQLCache;
import kd.bos.xdb.cache.global.ShardingSQLCacheFactory;
import kd.bos.xdb.sharding.config.ShardingConfigProvider;

public class ShardingEngineFactory {
    private static final ShardingEngineImpl eng = new ShardingEngineImpl();
    public static ShardingEngine setup(ShardingSQLCacheFactory ssf, ShardingConfigProvider scp) {
        eng.setup(ssf, scp);
        return eng;
    }
    
    public static ShardingEngine get() {
        return eng;
    }
    
    public static ShardingConfigProvider getShardingConfigProvider() {
        return eng.getShardingConfigProvider();
    }
    
    public static ShardingSQLCache getShardingSQLCache() {
        return eng.getShardingSQLCache();
    }

}
