/*
 * Warning kinds a PerformanceMetric can carry, each pairing a constant with the display text that
 * getMetricFlag returns.
 */
package kd.bos.xdb.xpm.metrics.performance;

public enum MetricFlagEnum
{
  withoutShardingCondition("XPM withoutShardingCondition"),  withoutFullShardingCondition("XPM withoutFullShardingCondition"),  tooManyShardingTables("tooManyShardingTables"),  updateSharingField("Update sharding field"),  executeError("Execute error"),  totalSpentOverLimit("totalSpent over limit");
  
  String flag;
  
  private MetricFlagEnum(String flag)
  {
    this.flag = flag;
  }
  
  public String getMetricFlag()
  {
    return this.flag;
  }
}
