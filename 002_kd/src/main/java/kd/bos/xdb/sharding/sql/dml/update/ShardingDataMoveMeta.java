/*
 * Records one moved main-table row: its primary key, its new sharding-field values, the target
 * sharding index, and, for each child table, the child keys moved with it. ShardingDataMover fills
 * the child map as it recurses, so the map stays mutable even though the field is final.
 */
package kd.bos.xdb.sharding.sql.dml.update;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public final class ShardingDataMoveMeta implements Serializable
{
  private static final long serialVersionUID = -4387450059580869972L;

  private final Object pk;
  private final Object[] newValues;
  private final long toShardingIndex;

  /**
   * Keyed by child table name. Only child tables that yielded at least one key get an entry.
   */
  private final Map<String, Object[]> childTablePKMap = new HashMap<>();

  ShardingDataMoveMeta(Object pk, Object[] newValues, long toShardingIndex)
  {
    this.pk = pk;
    this.newValues = newValues;
    this.toShardingIndex = toShardingIndex;
  }

  public Object getPKValue()
  {
    return pk;
  }

  public Object[] getNewValues()
  {
    return newValues;
  }

  public long getToShardingIndex()
  {
    return toShardingIndex;
  }

  public Map<String, Object[]> getChildTablePKMap()
  {
    return childTablePKMap;
  }
}
