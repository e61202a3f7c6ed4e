/*
 * Sends a reload request as four lines: tenant and account from the caller's request context, the
 * entity name, then a nanoTime stamp. Registered listeners rebuild the first three lines into a
 * ShardingConfigChangedInfo.
 */
package kd.bos.db.sharding.configchanged;

import kd.bos.db.RequestContextInfo;
import kd.bos.db.sharding.ZKWatchValueNotifier;

/**
 * Tells every node to reload the sharding config of an entity of the current tenant account.
 */
public class DBShardingConfigNotifier extends ZKWatchValueNotifier {

    private static final String WATCH_KEY = "db.sharding.config.reload.watcher";
    /**
     * This is separate from the watch key: it names the distributed lock that fireLimit holds
     * while it writes.
     */
    private static final String FIRE_LOCK_KEY = "/db/sharding/fire_reload_config";

    public interface ReloadShardingConfigListener {
        void onReceiveReloadShardingConfig(ShardingConfigChangedInfo si);
    }

    public static final class ShardingConfigChangedInfo {
        private final String tenantId;
        private final String accountId;
        private final String entityName;

        ShardingConfigChangedInfo(String tenantId, String accountId, String entityName) {
            this.tenantId = tenantId;
            this.accountId = accountId;
            this.entityName = entityName;
        }

        public String getTenantId() {
            return tenantId;
        }

        public String getAccountId() {
            return accountId;
        }

        public String getEntityName() {
            return entityName;
        }

        @Override
        public String toString() {
            return tenantId + '#' + accountId + '#' + entityName;
        }
    }

    /**
     * The fourth line, the stamp, is dropped. A value with fewer than three lines fails with
     * ArrayIndexOutOfBoundsException inside the callback.
     */
    public static void registReloadShardingConfigListener(ReloadShardingConfigListener l) {
        // tenant, account, entity, time
        observe(WATCH_KEY, s -> l.onReceiveReloadShardingConfig(new ShardingConfigChangedInfo(s[0], s[1], s[2])));
    }

    public static void fireReloadShardingConfig(String entityName) {
        RequestContextInfo rc = RequestContextInfo.get();
        // For tenant t1, account a1 and entity e, the value is t1\na1\ne\n followed by the stamp,
        // so two fires for the same entity still differ.
        String value = rc.getTenantId() + '\n' + rc.getAccountId() + '\n' + entityName + '\n' + System.nanoTime();
        log.info("fireReloadShardingConfig " + rc + '#' + entityName);
        fireLimit(FIRE_LOCK_KEY, WATCH_KEY, value);
    }
}
