/*
 * Hands out one TableManager per database type of the current connection, built once and then
 * reused: MySQL gets a MySQLTableManager, and any other type gets a KSQLTableManager only when
 * XDBConfig enables KSQL, otherwise an UnsupportedOperationException. Each manager is wrapped in a
 * VersionedTableManager with an in-process version updater.
 */
package kd.bos.xdb.tablemanager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.bundle.BosRes;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.datasource.ConnectionProvider;
import kd.bos.xdb.datasource.DBType;
import kd.bos.xdb.tablemanager.ksql.KSQLTableManager;
import kd.bos.xdb.tablemanager.mysql.MySQLTableManager;
import kd.bos.xdb.tablemanager.tableversion.LocalMemoryTableVersionUpdator;

public class DefaultTableManagerFactory implements TableManagerFactory {

    /**
     * An exception thrown while building leaves no entry, so the next call tries again.
     */
    private Map<DBType, TableManager> tmMap = new ConcurrentHashMap<>();

    @Override
    public TableManager getTableManager() {
        return tmMap.computeIfAbsent(ConnectionProvider.get().getConnectionHolder().getDBType(),
                type -> {
                    switch (type) {
                        case mysql:
                            return versioned(new MySQLTableManager());
                        default:
                            // The KSQL setting is read only when a type's manager is first built.
                            if(XDBConfig.get().isUseKSQL()) {
                                return versioned(new KSQLTableManager());  // NOSONAR warn
                            }
                            throw new UnsupportedOperationException(BosRes.get("bos-xdb", "DefaultTableManagerFactory_0", "不支持数据库类型:{0} ", type));
                    }
                });
    }

    /**
     * Without a host to share versions between nodes, the versions are kept in this process.
     */
    private static TableManager versioned(TableManager tm) {
        TableManager vtm = new VersionedTableManager(tm);
        vtm.setTableVersionUpdator(new LocalMemoryTableVersionUpdator());
        return vtm;
    }
}
