/*
 * Moves a main-table row, and recursively its child-table rows, to another physical sharding table
 * when an update changes its sharding-field values. moveRow compares the old and new values and
 * gets the old and new sharding indexes from the strategy. On a real change it copies rows into
 * the target tables with insert-select, moving children before deleting the main row. The first
 * move registers the mover as a transaction listener and opens a temp cache, and each move appends
 * a record to dmList. onShardingDataMoved reports the list, and onBeforeEnd finishes the work on
 * commit and clears the list in every case.
 */
package kd.bos.xdb.sharding.sql.dml.update;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.xdb.Todo;
import kd.bos.xdb.XDB;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.XDBManageContext;
import kd.bos.xdb.cache.CacheContext;
import kd.bos.xdb.cache.executor.temp.MoveShardingDataTempCache;
import kd.bos.xdb.engine.ShardingContext;
import kd.bos.xdb.eventbus.EventBus;
import kd.bos.xdb.eventbus.UpdateClusterCacheNotify;
import kd.bos.xdb.ext.KSQL;
import kd.bos.xdb.hint.NoShardingHint;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.config.ChildrenTableConfig;
import kd.bos.xdb.sharding.config.MainTableConfig;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.bos.xdb.sharding.strategy.AbstractShardingStrategy;
import kd.bos.xdb.sharding.strategy.FilterTypeUtil;
import kd.bos.xdb.tablemanager.TableManager;
import kd.bos.xdb.tablemanager.TableName;
import kd.bos.xdb.transaction.TransactionListener;
import kd.bos.xdb.transaction.XDBTransactionHook;
import kd.bos.xdb.xpm.metrics.action.sharding.data.ShardingDataMoveSpan;
import kd.bos.xdb.xpm.metrics.collector.MetricsCollector;

final class ShardingDataMover implements TransactionListener
{
  private final MainTableConfig config;
  private final String[] fields;
  /**
   * Number of sharding fields. moveRow reads the first N entries of both the old and new value
   * arrays.
   */
  private final int N;
  /**
   * Captured at construction, so moveRow and onShardingDataMoved use the context of the thread
   * that created the mover.
   */
  private final ShardingContext ctx;

  /**
   * Null until the first real move. onBeforeEnd dereferences it without a check, which relies on
   * the listener being registered only in the same step that creates the cache.
   */
  private MoveShardingDataTempCache tempCache;
  /**
   * Holds one record per moved row for the transaction. onBeforeEnd clears it.
   */
  private List<ShardingDataMoveMeta> dmList = new ArrayList<>();

  ShardingDataMover(MainTableConfig config)
  {
    this.config = config;
    this.fields = config.getShardingFields();
    this.N = fields.length;
    this.ctx = ShardingContext.get();
  }

  /**
   * Returns true only when the row was physically moved. It returns false when the values match by
   * string form or map to the same single index.
   */
  boolean moveRow(Object pk, Object[] oldValues, Object[] newValues) throws SQLException
  {
    boolean b = true;
    for (int i = 0; i < N; i++)
    {
      // Values are compared as strings, so Integer 5, Long 5 and String "5" count as equal, and a
      // null value equals the string "null".
      if (!String.valueOf(oldValues[i]).equals(String.valueOf(newValues[i])))
      {
        b = false;
        break;
      }
    }
    if (b)
    {
      return false;
    }

    FilterType[] filterTypes = FilterTypeUtil.getEqFilterTypes(N);
    AbstractShardingStrategy ss = (AbstractShardingStrategy) config.getShardingStrategy();
    // Only the first element of the old-index result is used.
    long oldShardingIndex = ss.shardingIndex(filterTypes, oldValues)[0];
    long[] newShardingIndexies;

    ShardingHintContext shCtx = ShardingHintContext.get();
    // skipHint is true only when a hint context exists and is not already skipping. In that case
    // the skip flag is set for the new-index call and then reset to false.
    boolean skipHint = shCtx != null && !shCtx.isSkipHint();
    if (skipHint)
    {
      shCtx.setSkipHint(true);
      newShardingIndexies = ss.shardingIndex(filterTypes, newValues);
      shCtx.setSkipHint(false);
    }
    else
    {
      newShardingIndexies = ss.shardingIndex(filterTypes, newValues);
    }

    // A single index equal to the old one means the row stays where it is. An empty result falls
    // through to generation below, and a result with several elements uses its first element.
    if (newShardingIndexies.length == 1 && oldShardingIndex == newShardingIndexies[0])
    {
      return false;
    }

    // One-time setup on the first move. Registering the listener is what makes onBeforeEnd run at
    // the end of the transaction.
    if (tempCache == null)
    {
      XDBTransactionHook.addTransactionListener(this);
      tempCache = CacheContext.get().createTempCache();
    }

    // 支持新的值返回空数组
    if (newShardingIndexies.length == 0)
    {
      // Saves the context's generation flag, enables it for one more strategy call, then restores
      // it, so only this call runs with generation on.
      boolean gen = ctx.__getGenShardingIndexWhenSharding();
      ctx.setGenShardingIndexWhenSharding(true);
      newShardingIndexies = ss.shardingIndex(filterTypes, newValues);
      ctx.setGenShardingIndexWhenSharding(gen);
    }

    long newShardingIndex = newShardingIndexies[0];
    doMoveRow(pk, newValues, oldShardingIndex, newShardingIndex);
    // 主表数据分表迁移完成，清除主表对应记录被依赖的父记录
    ((AbstractShardingStrategy) config.getShardingStrategy()).getIndexPKStore().clearParentPk(config.getTable(), pk);
    return true;
  }

  private void doMoveRow(Object pk, Object[] newValues, long fromShardingIndex, long toShardingIndex)
      throws SQLException
  {
    // The record is added to dmList before any SQL runs, and the calls below fill in its child-key
    // map.
    ShardingDataMoveMeta dm = new ShardingDataMoveMeta(pk, newValues, toShardingIndex);
    dmList.add(dm);

    moveMainTableRow(dm, config, new Object[] { pk }, fromShardingIndex, toShardingIndex);
  }

  private void moveMainTableRow(ShardingDataMoveMeta dm, ShardingConfig config, Object[] pks, long fromShardingIndex,
      long toShardingIndex) throws SQLException
  {
    TableName tn = TableName.of(config.getTable());
    String fromTable = tn.getShardingTable(fromShardingIndex);
    String toTable = tn.getShardingTable(toShardingIndex);
    String pkField = ((AbstractShardingStrategy) config.getShardingStrategy()).getPKField();
    // Builds the placeholder list, for example " in (?)" for one key or " in (?,?)" for two. The
    // capacity is two characters per key plus the fixed parts.
    StringBuilder inSQL = new StringBuilder(pks.length * 2 + 6).append(" in (");
    for (int i = 0, n = pks.length; i < n; i++)
    {
      if (i > 0) inSQL.append(',');
      inSQL.append('?');
    }
    inSQL.append(')');

    TableManager tm = XDBConfig.getTableManager();
    // The target physical table is created on demand before the insert.
    if (tm.existTable(toTable) == false)
    {
      tm.createShardingTable(tn.getOriginalName(), toShardingIndex);
    }

    // 插入目标表
    Todo.todo("test update pk index");
    StringBuilder sql = new StringBuilder(128 + inSQL.length());
    // insert ... select * requires the source and target sharding tables to share column layout
    // and order.
    sql.append("insert into ").append(toTable).append(" select * from ").append(fromTable);
    sql.append(" where ").append(pkField).append(inSQL);
    executeSQL(sql.toString(), pks);

    // 先迁移子表数据，然后再删除主表数据
    for (ShardingConfig _c : new ArrayList<>(config.getChildrenConfigMap().values()))
    {
      // Iterates over a copy of the child config values, passing the main-row keys as the join
      // values.
      moveChildrenRow(dm, _c, pks, fromShardingIndex, toShardingIndex);
    }

    // 删主表
    sql.setLength(0);
    sql.append("delete from ").append(fromTable);
    sql.append(" where ").append(pkField).append(inSQL);
    executeSQL(sql.toString(), pks);
  }

  private void moveChildrenRow(final ShardingDataMoveMeta dm, ShardingConfig childrenConfig, Object[] joinFieldValues,
      long fromShardingIndex, long toShardingIndex) throws SQLException
  {
    TableName childrenTN = TableName.of(childrenConfig.getTable());
    String fromChildrenTable = childrenTN.getShardingTable(fromShardingIndex);
    String toChildrenTable = childrenTN.getShardingTable(toShardingIndex);
    String childrenPKField = ((ChildrenTableConfig) childrenConfig).getPKField();
    String childrenJoinField = ((ChildrenTableConfig) childrenConfig).getJoinField();

    TableManager tm = XDBConfig.getTableManager();
    // If the source child table does not exist, nothing is copied or deleted and no deeper child
    // tables are visited.
    if (tm.existTable(fromChildrenTable) == false)
    {
      return;
    }

    if (tm.existTable(toChildrenTable) == false)
    {
      tm.createShardingTable(childrenTN.getOriginalName(), toShardingIndex);
    }

    StringBuilder inSQL = new StringBuilder(joinFieldValues.length * 2 + 6).append(" in (");
    for (int i = 0, n = joinFieldValues.length; i < n; i++)
    {
      if (i > 0) inSQL.append(',');
      inSQL.append('?');
    }
    inSQL.append(')');

    // 插入目标表
    StringBuilder sql = new StringBuilder(128 + inSQL.length());
    sql.append("insert into ").append(toChildrenTable).append(" select * from ").append(fromChildrenTable);
    sql.append(" where ").append(childrenJoinField).append(inSQL);
    executeSQL(sql.toString(), joinFieldValues);

    Object[] childrenPKS;
    // When the child key is also the join field, the parent keys already are the child keys, so no
    // query is needed.
    if (childrenPKField.equals(childrenJoinField))
    {
      childrenPKS = joinFieldValues;
    }
    else
    {
      sql.setLength(0);
      sql.append("select ").append(childrenPKField).append(" from ").append(fromChildrenTable);
      sql.append(" where ").append(childrenJoinField).append(inSQL);
      // Queried from the source table before its rows are deleted. These keys become the join
      // values for the next level of child tables.
      childrenPKS = queryPKS(sql.toString(), joinFieldValues).toArray();
    }

    // With no child keys, deeper child tables are not visited and no map entry is recorded, but
    // the delete below still runs.
    if (childrenPKS.length > 0)
    {
      // If the same child table is reached again, the later put replaces the earlier keys.
      dm.getChildTablePKMap().put(childrenConfig.getTable(), childrenPKS);
      if (childrenConfig.getChildrenConfigMap().isEmpty() == false)
      {
        for (ShardingConfig _c : new ArrayList<>(childrenConfig.getChildrenConfigMap().values()))
        {
          moveChildrenRow(dm, _c, childrenPKS, fromShardingIndex, toShardingIndex);
        }
      }
    }

    // 删子表
    sql.setLength(0);
    sql.append("delete from ").append(fromChildrenTable);
    sql.append(" where ").append(childrenJoinField).append(inSQL);
    executeSQL(sql.toString(), joinFieldValues);
  }

  private void executeSQL(String sql, Object[] params) throws SQLException
  {
    // Each statement is wrapped with the no-sharding hint, translated by KSQL.dialect, and run
    // inside a manage context that try-with-resources closes.
    sql = KSQL.dialect(NoShardingHint.genNoShardingSQL(sql));
    try (XDBManageContext xm = XDB.get().withManageContext())
    {
      XDB.get().execute(sql, params);
    }
  }

  private List<Object> queryPKS(String sql, Object[] params) throws SQLException
  {
    sql = KSQL.dialect(NoShardingHint.genNoShardingSQL(sql));
    List<Object> ret = new ArrayList<>();
    try (XDBManageContext xm = XDB.get().withManageContext())
    {
      try (ResultSet rs = XDB.get().query(sql, params))
      {
        while (rs.next())
        {
          // Collects the first column of each row, keeping duplicates.
          ret.add(rs.getObject(1));
        }
      }
    }
    return ret;
  }

  /**
   * Passes the moved rows to the strategy and stores the distinct target indexes in the context.
   * For example, moves to indexes 3, 3 and 5 store {3, 5}.
   */
  void onShardingDataMoved()
  {
    config.getShardingStrategy().onShardingDataMoved(dmList);
    Set<Long> toIndexSet = new HashSet<>(dmList.size());
    for (ShardingDataMoveMeta dm : dmList)
    {
      toIndexSet.add(dm.getToShardingIndex());
    }
    ctx.setUpdateShardingFieldToNewTables(toIndexSet);
  }

  @Override
  public void onBeforeEnd(boolean rollbacked)
  {
    try
    {
      // The temp cache is told the outcome and closed whether the transaction committed or rolled
      // back.
      tempCache.setRollbacked(rollbacked);
      tempCache.close();
      if (!rollbacked)
      {
        // On a commit with moves, the strategy is told locally with false, the index-store version
        // is increased, the event is published, and a cluster notice is sent unless the entity
        // number is on the ignore list.
        if (dmList.size() > 0)
        {
          config.getShardingStrategy().onShardingDataMoveCommitted(dmList, false);
          ((AbstractShardingStrategy) this.config.getShardingStrategy()).getIndexPKStore().incVersion();
          // 广播分表数据迁移提交事件
          EventBus.publish(new ShardingDataMoveCommittedEvent(config.getTable(), dmList));
          // 通知集群更新缓存
          if (!XDBConfig.get().isNotifyCacheNumberIgnore(config.getEntitynumber()))
            UpdateClusterCacheNotify.notify(new ShardingDataMoveCommittedEvent(config.getTable(), dmList));
        }
        {// action metrics
          // Metrics are recorded on any commit, even when the list is empty.
          MetricsCollector mc = MetricsCollector.getCurrent();
          if (mc.isActionMetricEnabled())
            mc.actionMetric().stat(new ShardingDataMoveSpan(dmList));
        }
      }
    }
    finally
    {
      // Runs even if a step above throws, unregistering the listener and emptying dmList.
      XDBTransactionHook.removeTransactionListener(this);
      dmList.clear();
    }
  }
}
