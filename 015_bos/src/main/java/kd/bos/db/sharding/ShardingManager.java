/*
 * get always returns the one ShardingManagerImpl.INSTANCE, so every caller on this node shares the
 * same manager.
 */
package kd.bos.db.sharding;

/**
 * Sets xdb up on this node and keeps the sharding configs of each tenant account loaded.
 */
public interface ShardingManager {

    static ShardingManager get() {
        return ShardingManagerImpl.INSTANCE;
    }

    void setupXDB(int queryFetchSize);

    int loadShardingConfigs(boolean forceReload);

    void notifyReloadShardingConfig(String entityName);

    String notifyLimitTableRW(String tableName, boolean rw);

    void notifyLimitTaskPaused(boolean paused, String tableName);
}
