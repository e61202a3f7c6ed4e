package kd.bos.xdb.tablemanager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.bundle.BosRes;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.datasource.ConnectionProvider;
import kd.bos.xdb.datasource.DBType;
import kd.bos.xdb.tablemanager.ksql.KSQLTableManager;
import kd.bos.xdb.tablemanager.mysql.MySQLTableManager;

/**
 * Keeps one manager per database type of the current connection. It is built on first use and
 * reused afterwards.
 */
public class DefaultTableManagerFactory implements TableManagerFactory {

    private Map<DBType, TableManager> tmMap = new ConcurrentHashMap<>();

    @Override
    public TableManager getTableManager() {
        return tmMap.computeIfAbsent(ConnectionProvider.get().getConnectionHolder().getDBType(),
                type -> {
                    switch (type) {
                        case mysql:
                            return new VersionedTableManager(new MySQLTableManager());
                        default:
                            // Types other than MySQL need KSQL enabled. The exception is thrown
                            // inside computeIfAbsent, so nothing is cached and later calls try
                            // again.
                            if(XDBConfig.get().isUseKSQL()) {
                                return new VersionedTableManager(new KSQLTableManager());  // NOSONAR warn
                            }
                            throw new UnsupportedOperationException(BosRes.get("bos-xdb", "DefaultTableManagerFactory_0", "不支持数据库类型:{0} ", type));
                    }
                });
    }
}
