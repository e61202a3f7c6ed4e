/*
 * Supplies a default that creates the map table for a strategy's configured table when the table
 * manager reports it absent, and rethrows any SQLException wrapped by ExceptionUtil.
 */
package kd.bos.xdb.sharding.strategy;

import java.sql.SQLException;

import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.tablemanager.TableName;

public interface WithMapTableStrategy {
    default void ensureCreateMapTable(ShardingStrategy strategy){
        try {
            String originalTable = strategy.getConfig().getTable();
            if(!XDBConfig.getTableManager().existTable(TableName.of(originalTable).getMapTable()))
                XDBConfig.getTableManager().createMapTable(originalTable);
        } catch (SQLException e) {
            throw ExceptionUtil.wrap(e);
        }
    }
}
