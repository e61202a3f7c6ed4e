/*
 * Picks the Imeta implementation for the database type of the current connection from
 * ConnectionProvider. Oracle and dm share OracleMetaImpl, while mysql and postgresql get their
 * own, and each call returns a shared static instance. Any other type throws
 * UnsupportedOperationException with a localized message carrying the type.
 */
package kd.bos.xdb.tablemanager.meta;

import kd.bos.bundle.BosRes;
import kd.bos.xdb.datasource.ConnectionProvider;
import kd.bos.xdb.datasource.DBType;

public class MetaFactory {

    public static Imeta getMeta() {

        DBType dbType = ConnectionProvider.get().getConnectionHolder().getDBType();
        Imeta imeta = null;
        switch (dbType) {
            case oracle:
            case dm:
                imeta = OracleMetaImpl.instance;
                break;
            case mysql:
                imeta = MysqlMetaImpl.instance;
                break;
            case postgresql:
                imeta = PgMetaImpl.instance;
                break;
            default:
                throw new UnsupportedOperationException(BosRes.get("bos-xdb", "AbstractTableManager_0"
                        , "尚未实现复制表结构和索引: dbType={0}"
                        , new Object[]{dbType}));
        }

        return imeta;
    }

}
