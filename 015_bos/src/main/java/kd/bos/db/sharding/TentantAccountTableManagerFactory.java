/*
 * Caches one TableManager per tenant#account key and wires it for cross-node use when it is first
 * created.
 */
package kd.bos.db.sharding;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.db.sharding.tablecache.ChangeTableCacheNotifier;
import kd.bos.xdb.tablemanager.DefaultTableManagerFactory;
import kd.bos.xdb.tablemanager.TableManager;
import kd.bos.xdb.tablemanager.TableManagerFactory;
import kd.bos.xdb.tablemanager.tableversion.DistributeTableVersionUpdator;

/**
 * One table manager per tenant account, for the database type of the connection it is first
 * asked on; once made it is found without a connection (as the table cache listener asks for it).
 * Table versions are shared between the nodes in the distributed cache, and a created table is
 * announced to the other nodes.
 */
final class TentantAccountTableManagerFactory implements TableManagerFactory {

    private final Map<String, TableManager> managers = new ConcurrentHashMap<>();

    /**
     * One notifier is shared by every manager this factory makes.
     */
    private final ChangeTableCacheNotifier notifier = new ChangeTableCacheNotifier();

    @Override
    public TableManager getTableManager() {
        // The first call for a key builds the manager from the default factory, then sets a
        // version updater bound to that key and the shared notifier; later calls for the key
        // return it unchanged.
        return managers.computeIfAbsent(DBShardingRuntime.currentTentantAccountKey(), key -> {
            TableManager tm = new DefaultTableManagerFactory().getTableManager();
            tm.setTableVersionUpdator(new DistributeTableVersionUpdator(key));
            tm.setChangeTableCacheNotifier(notifier);
            return tm;
        });
    }
}
