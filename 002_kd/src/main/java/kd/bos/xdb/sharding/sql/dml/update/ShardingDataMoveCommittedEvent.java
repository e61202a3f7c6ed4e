/*
 * Event raised after a sharding data move commits, carrying the main table name and the list of
 * per-row move records. The constructor also turns on the ignore-consume-by-myself flag before the
 * event is published.
 */
package kd.bos.xdb.sharding.sql.dml.update;

import java.util.List;

import kd.bos.xdb.eventbus.Event;

/**
 * 数据分表迁移完成事件
 */
public class ShardingDataMoveCommittedEvent extends Event
{
  private static final long serialVersionUID = 2052345330996614220L;

  private String mainTable;
  private List<ShardingDataMoveMeta> dmList;

  public ShardingDataMoveCommittedEvent(String mainTable, List<ShardingDataMoveMeta> dmList)
  {
    this.mainTable = mainTable;
    this.dmList = dmList;
    setIgnoreConsumeByMySelf(true);
  }

  public String getMainTable()
  {
    return mainTable;
  }

  public List<ShardingDataMoveMeta> getShardingDataMoveMetaList()
  {
    return dmList;
  }
}
