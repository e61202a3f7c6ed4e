/*
 * Config lookups by entity or for all entities, plus a hook to run code with database access under
 * a given request context; DBShardingRuntime.getShardingConfigLoader finds and caches the
 * implementation.
 */
package kd.bos.db.sharding;

import java.util.Set;

import kd.bos.db.RequestContextInfo;
import kd.bos.xdb.sharding.config.ShardingConfig;

/**
 * Loads the sharding configs stored for the current tenant account. The implementation is
 * registered as extension "default" of this interface (META-INF/kd/extensions).
 */
public interface ShardConfigLoader {

    Set<ShardingConfig> loadAll();

    Set<ShardingConfig> load(String entityName);

    String getEntityMainTable(String entityName);

    void runWithDBAccessible(Runnable r, RequestContextInfo rci);
}
