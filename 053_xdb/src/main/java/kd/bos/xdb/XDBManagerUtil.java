/*
 * Shared static helpers for shard data moving, none of which keep state of their own. They cover
 * conditional logging, running SQL with a MySQL-only hint and mapping an entity's primary key
 * type. They also check that every sharding table has the same column names as its source table,
 * group child sharding configs under their parents, compare comma-separated index lists and parse
 * strategy parameter text. Only checkAllShardTableColumn calls another member here, the private
 * isColumnMatch.
 */
package kd.bos.xdb;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import java.io.IOException;
import java.io.StringReader;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.DBType;
import kd.bos.db.SqlBuilder;
import kd.bos.orm.ORM;
import kd.bos.xdb.entity.ShardConfigEntity;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.service.ShardTaskConfig;
import kd.bos.xdb.sharding.config.ChildrenTableConfig;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.tablemanager.PkTypeEnum;
import kd.bos.xdb.tablemanager.TableManager;
import kd.bos.xdb.tablemanager.TableName;
import kd.bos.xdb.tablemanager.meta.Column;
import kd.bos.xdb.tablemanager.meta.MetaFactory;
import kd.bos.xdb.temptable.pk.PKTempTableHint;

public final class XDBManagerUtil implements XDBLogable {

  /**
   * Text is passed to log.info when either the info level or the moving-log switch from
   * ShardTaskConfig is on.
   */
  public static void logInfo(String lot) {
    if (log.isInfoEnabled() || ShardTaskConfig.isEnableMovingLog()) {
      log.info(lot);
    }
  }

  public static void logError(String error, Throwable e) {
    log.error(error, e);
  }

  public static void wrapSqlBuilderExecute(DBRoute dbRoute, SqlBuilder sqlBuilder) {
    DBType dbType = DB.getDBType(dbRoute);
    if (dbType == DBType.MySQL) {
      // On MySQL the statement runs inside a PKTempTableHint.skip() scope, which
      // try-with-resources closes after execute, also when execute throws; other database types
      // run without it.
      try (PKTempTableHint hint = PKTempTableHint.skip()) {
        DB.execute(dbRoute, sqlBuilder);
      }
    } else {
      DB.execute(dbRoute, sqlBuilder);
    }
  }

  public static PkTypeEnum getPkTypeEnum(String entitynumber) {
    ISimpleProperty property = ORM.create().getDataEntityType(entitynumber).getPrimaryKey();
    PkTypeEnum type = null;
    // Only a String key gives pk_string; every other key type, such as Long or Integer, is treated
    // as pk_long.
    if (property.getPropertyType() == String.class) {
      type = PkTypeEnum.pk_string;
    } else {
      type = PkTypeEnum.pk_long;
    }
    return type;
  }

  public static void checkAllShardTableColumn(String tableName, String entityNumber)
      throws SQLException {
    TableManager tm = XDBConfig.getTableManager();
    List<String> shardingTables = Arrays.asList(tm.getShardingTable(tableName));
    // Sorts by ascending sharding index, so the table reported on a mismatch is the lowest-indexed
    // one that differs.
    shardingTables.sort(
        (key1, key2) -> {
          long index1 = TableName.of(key1).getShardingIndex();
          long index2 = TableName.of(key2).getShardingIndex();
          return (int) (index1 - index2);
        });
    // The original snapshot table's columns are the reference that the prototype table and each
    // sharding table must match.
    String originalTable = TableName.of(tableName).getOriginalsnapTable();
    List<Column> originalColumnList = MetaFactory.getMeta().queryColumns(originalTable);
    // With no sharding tables nothing is compared, not even the prototype table, and the method
    // returns normally.
    if (shardingTables.size() > 0) {
      String prototypeTable = TableName.of(tableName).getPrototypeTable();
      List<Column> prototypeColumnList = MetaFactory.getMeta().queryColumns(prototypeTable);
      if (!isColumnMatch(originalColumnList, prototypeColumnList)) {
        String error =
            MessageFormat.format(
                "ShardTaskMovingHandler ShardingDataMoveService error, entitynumber:{0}, originalTable:{1}, shardingTable:{2}, column do not match.",
                entityNumber, originalTable, prototypeTable);
        throw ExceptionUtil.wrap(error);
      }
      for (String shardingTable : shardingTables) {
        List<Column> shardingColumnList = MetaFactory.getMeta().queryColumns(shardingTable);
        if (!isColumnMatch(originalColumnList, shardingColumnList)) {
          String error =
              MessageFormat.format(
                  "ShardTaskMovingHandler ShardingDataMoveService error, entitynumber:{0}, originalTable:{1}, shardingTable:{2}, column do not match.",
                  entityNumber, originalTable, shardingTable);
          throw ExceptionUtil.wrap(error);
        }
      }
    }
  }

  /**
   * Matches when both lists hold the same column names, ignoring case, order and repeats. For
   * example, [FID, fname] and [fid, FNAME, fid] match. [fid] against [fid, fx] passes the first
   * check but fails the second, because fx is left over.
   */
  private static boolean isColumnMatch(List<Column> columnList, List<Column> toCompareColumnList) {
    Set<String> fromColumnNames =
        columnList.stream()
            .map(Column::getColumnName)
            .map(String::toLowerCase)
            .collect(Collectors.toSet());
    Set<String> toColumnNames =
        toCompareColumnList.stream()
            .map(Column::getColumnName)
            .map(String::toLowerCase)
            .collect(Collectors.toSet());
    fromColumnNames.removeAll(toColumnNames);
    if (!fromColumnNames.isEmpty()) {
      return false;
    }
    // The sets are rebuilt because removeAll above has already stripped the shared names from
    // fromColumnNames.
    Set<String> fromColumnNames2 =
        columnList.stream()
            .map(Column::getColumnName)
            .map(String::toLowerCase)
            .collect(Collectors.toSet());
    Set<String> toColumnNames2 =
        toCompareColumnList.stream()
            .map(Column::getColumnName)
            .map(String::toLowerCase)
            .collect(Collectors.toSet());
    toColumnNames2.removeAll(fromColumnNames2);
    if (!toColumnNames2.isEmpty()) {
      return false;
    }
    return true;
  }

  public static Multimap<ShardingConfig, ShardingConfig> getGroupConfigs(
      List<ShardingConfig> shardingConfigs) {
    Multimap<ShardingConfig, ShardingConfig> multimap = ArrayListMultimap.create();
    for (ShardingConfig sc : shardingConfigs) {
      // Plain configs are their own key, while lang or group, lk and privacy configs are filed
      // under their ChildrenTableConfig parent. Each key therefore collects a parent together with
      // its child configs, in input order.
      if (!ShardConfigEntity.isLangOrGroupTableShardingDBConfig(sc)
          && !ShardConfigEntity.isLkTableShardingDBConfig(sc)
          && !ShardConfigEntity.isPrivacyTableShardingDBConfig(sc)) {
        multimap.put(sc, sc);
      } else {
        multimap.put(((ChildrenTableConfig) sc).getParent(), sc);
      }
    }
    return multimap;
  }

  /*是否可配置*/
  public static boolean validateFastIndexConfigurable(String fastIndex, String lastFastIndex) {
    // Returns true when the two comma lists differ as sets, ignoring order and repeats: "a,b"
    // against "b,a,a" gives false, and "a" against "a,b" gives true. Entries are not trimmed, so
    // "a, b" holds " b". A null argument throws NullPointerException.
    Set<String> fastIndexSet = new HashSet<>(Arrays.asList(fastIndex.split(",")));
    Set<String> lastFastIndexSet = new HashSet<>(Arrays.asList(lastFastIndex.split(",")));
    Set<String> fastIndexTmp = new HashSet<>(fastIndexSet);
    Set<String> lastFastIndexTmp = new HashSet<>(lastFastIndexSet);
    // 移除交集
    fastIndexTmp.removeAll(lastFastIndexSet);
    lastFastIndexTmp.removeAll(fastIndexSet);
    // 是否存在差异
    return !fastIndexTmp.isEmpty() || !lastFastIndexTmp.isEmpty();
  }

  public static Properties getStrategyParamsProperties(String strategyParams) {
    Properties ps = new Properties();
    try {
      // Parses the text in java.util.Properties format, one key=value per line; an IOException
      // from load is rethrown wrapped.
      ps.load(new StringReader(strategyParams));
      return ps;
    } catch (IOException e) {
      throw kd.bos.xdb.exception.ExceptionUtil.wrap(e);
    }
  }
}
