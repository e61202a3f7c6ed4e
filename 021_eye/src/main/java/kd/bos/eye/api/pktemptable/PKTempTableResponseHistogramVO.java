/*
 * Snapshot of timing statistics built from a name-to-number map. All fields are longs and are set
 * only through of().
 */
package kd.bos.eye.api.pktemptable;

import java.util.Map;

/**
 * Time taken (ms) by one temp table operation: how many, min, max, mean and percentiles.
 */
public class PKTempTableResponseHistogramVO {
  private long count;
  private long min;
  private long max;
  private long mean;
  private long p75;
  private long p95;
  private long p99;

  /**
   * Reads each statistic by a fixed key and uses 0 for a missing key. For example, {count=5,
   * max=12} gives count 5, max 12, and 0 for min, mean, p75, p95 and p99.
   */
  public static PKTempTableResponseHistogramVO of(Map<String, Long> cost) {
    PKTempTableResponseHistogramVO vo = new PKTempTableResponseHistogramVO();
    vo.count = cost.getOrDefault("count", 0L);
    vo.min = cost.getOrDefault("min", 0L);
    vo.max = cost.getOrDefault("max", 0L);
    vo.mean = cost.getOrDefault("mean", 0L);
    vo.p75 = cost.getOrDefault("p75", 0L);
    vo.p95 = cost.getOrDefault("p95", 0L);
    vo.p99 = cost.getOrDefault("p99", 0L);
    return vo;
  }

  public long getCount() {
    return count;
  }

  public long getMin() {
    return min;
  }

  public long getMax() {
    return max;
  }

  public long getMean() {
    return mean;
  }

  public long getP75() {
    return p75;
  }

  public long getP95() {
    return p95;
  }

  public long getP99() {
    return p99;
  }
}
