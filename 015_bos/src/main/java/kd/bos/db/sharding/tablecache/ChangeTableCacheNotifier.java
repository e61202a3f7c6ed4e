/*
 * Implements the xdb table manager callback. notifyCreated sends five lines: tenant, account,
 * table name, this node's instance id and a nanoTime stamp. Registered listeners rebuild the first
 * four lines into a ChangeTableCacheInfo. The instance id lets a listener tell which node created
 * the table.
 */
package kd.bos.db.sharding.tablecache;

import kd.bos.db.RequestContextInfo;
import kd.bos.db.sharding.ZKWatchValueNotifier;
import kd.bos.instance.Instance;

/**
 * Tells the other nodes that a sharding table was created, so they add it to their table caches.
 * It is the xdb table managers' change notifier.
 */
public class ChangeTableCacheNotifier extends ZKWatchValueNotifier
        implements kd.bos.xdb.tablemanager.ChangeTableCacheNotifier {

    private static final String WATCH_KEY = "db.sharding.tablecache.watcher";
    /**
     * This is the distributed lock that fireLimit holds while writing; it is distinct from the
     * other notifiers' lock keys.
     */
    private static final String FIRE_LOCK_KEY = "/db/sharding/fire_change_tablecache";

    public interface ChangeTableCacheListener {
        void onReceiveChangeTableCache(ChangeTableCacheInfo ci) throws Exception;
    }

    public static final class ChangeTableCacheInfo {
        private final String tenantId;
        private final String accountId;
        private final String tableName;
        private final String instanceId;

        ChangeTableCacheInfo(String tenantId, String accountId, String tableName, String instanceId) {
            this.tenantId = tenantId;
            this.accountId = accountId;
            this.tableName = tableName;
            this.instanceId = instanceId;
        }

        public String getTenantId() {
            return tenantId;
        }

        public String getAccountId() {
            return accountId;
        }

        public String getTableName() {
            return tableName;
        }

        public String getInstanceId() {
            return instanceId;
        }

        @Override
        public String toString() {
            return tenantId + '#' + accountId + '#' + tableName + '@' + instanceId;
        }
    }

    /**
     * The fifth line, the stamp, is dropped, so a fired value needs at least four lines.
     */
    public static void registChangeTableCacheListener(ChangeTableCacheListener l) {
        // tenant, account, table, instance, time
        observe(WATCH_KEY, s -> l.onReceiveChangeTableCache(new ChangeTableCacheInfo(s[0], s[1], s[2], s[3])));
    }

    private static void fireChangeTableCache(String tableName) {
        RequestContextInfo rc = RequestContextInfo.get();
        // The nanoTime stamp keeps two fires for the same table distinct.
        String value = rc.getTenantId() + '\n' + rc.getAccountId() + '\n' + tableName + '\n'
                + Instance.getInstanceId() + '\n' + System.nanoTime();
        fireLimit(FIRE_LOCK_KEY, WATCH_KEY, value);
    }

    /**
     * Only the table name travels; the sharding index is not sent, so listeners learn the table
     * but not which shard was created.
     */
    @Override
    public void notifyCreated(String table, long shardingIndex) {
        fireChangeTableCache(table);
    }
}
