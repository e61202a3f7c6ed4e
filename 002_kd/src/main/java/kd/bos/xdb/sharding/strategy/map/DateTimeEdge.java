/*
 * Gives the one-unit shift that turns a strict date bound into an inclusive one: 1 ms or 1 s,
 * chosen once from a system property.
 */
package kd.bos.xdb.sharding.strategy.map;

import java.util.Date;

// 日期类型字段范围查询时 lt/gt 转为 le/ge 所用的边界偏移
public final class DateTimeEdge {

  /**
   * The "xdb.date.useMilliSecond" property set to "true" gives a 1 ms step; any other value, or no
   * value, gives 1000 ms.
   */
  private static final long edge_unit =
          Boolean.parseBoolean(System.getProperty("xdb.date.useMilliSecond")) ? 1 : 1000;

  public static Date after(Date dt) {
    return new Date(dt.getTime() + edge_unit);
  }

  public static Date before(Date dt) {
    return new Date(dt.getTime() - edge_unit);
  }

}
