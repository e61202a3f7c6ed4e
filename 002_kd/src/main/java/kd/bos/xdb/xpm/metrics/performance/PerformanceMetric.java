/*
 * Mutable record of one statement's timing and sharding facts, filled in through setters and
 * incrementers and rendered by toString. Parse and sharding spent accumulate over several calls,
 * while total, execute and merge spent are overwritten. logCallStack appends a trimmed stack trace
 * of its caller to callStack and separates repeated captures with a dashed line.
 */
package kd.bos.xdb.xpm.metrics.performance;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import kd.bos.xdb.xpm.metrics.Metrics;

public class PerformanceMetric
  implements Metrics
{
  private MetricFlagEnum metricFlag;
  private String billNumber;
  private long totalSpent;
  private long parseSpent;
  private long shardingSpent;
  private long executeSpent;
  private long mergeSpent;
  private int shardingSQLCount;
  /**
   * Defaults to 1 rather than 0, so an unset metric reports parallelQuery 1.
   */
  private int parallelQuery = 1;
  private boolean usePK;
  private boolean useIndex;
  private boolean useHint;
  private boolean partShardingCondition;
  private boolean fullShardingCondition;
  private boolean updateShardingField;
  private boolean executeError;
  private String callStack;
  
  public boolean isUseHint()
  {
    return this.useHint;
  }
  
  public void setUseHint(boolean useHint)
  {
    this.useHint = useHint;
  }
  
  public boolean isFullShardingCondition()
  {
    return this.fullShardingCondition;
  }
  
  public void setFullShardingCondition(boolean fullShardingCondition)
  {
    this.fullShardingCondition = fullShardingCondition;
  }
  
  public boolean isUsePK()
  {
    return this.usePK;
  }
  
  public void setUsePK(boolean usePK)
  {
    this.usePK = usePK;
  }
  
  public boolean isUseIndex()
  {
    return this.useIndex;
  }
  
  public void setUseIndex(boolean useIndex)
  {
    this.useIndex = useIndex;
  }
  
  public boolean isPartShardingCondition()
  {
    return this.partShardingCondition;
  }
  
  public void setPartShardingCondition(boolean partShardingCondition)
  {
    this.partShardingCondition = partShardingCondition;
  }
  
  public MetricFlagEnum getMetricFlag()
  {
    return this.metricFlag;
  }
  
  public void setMetricFlag(MetricFlagEnum metricFlag)
  {
    this.metricFlag = metricFlag;
  }
  
  public boolean isUpdateShardingField()
  {
    return this.updateShardingField;
  }
  
  public void setUpdateShardingField(boolean updateShardingField)
  {
    this.updateShardingField = updateShardingField;
  }
  
  public String getBillNumber()
  {
    return this.billNumber;
  }
  
  public void setBillNumber(String billNumber)
  {
    this.billNumber = billNumber;
  }
  
  public long getParseSpent()
  {
    return this.parseSpent;
  }
  
  /**
   * Adds to the running total rather than replacing it; calling it with 3 and then 4 leaves
   * parseSpent at 7.
   */
  public void incParseSpent(long parseSpent)
  {
    this.parseSpent += parseSpent;
  }
  
  public long getShardingSpent()
  {
    return this.shardingSpent;
  }
  
  public void incShardingSpent(long shardingSpent)
  {
    this.shardingSpent += shardingSpent;
  }
  
  public long getExecuteSpent()
  {
    return this.executeSpent;
  }
  
  /**
   * Unlike the parse and sharding timings, this overwrites the previous value.
   */
  public void setExecuteSpent(long executeSpent)
  {
    this.executeSpent = executeSpent;
  }
  
  public long getMergeSpent()
  {
    return this.mergeSpent;
  }
  
  public void setMergeSpent(long mergeSpent)
  {
    this.mergeSpent = mergeSpent;
  }
  
  public int getShardingSQLCount()
  {
    return this.shardingSQLCount;
  }
  
  public void setShardingSQLCount(int shardingSQLCount)
  {
    this.shardingSQLCount = shardingSQLCount;
  }
  
  public int getParallelQuery()
  {
    return this.parallelQuery;
  }
  
  public void setParallelQuery(int parallelQuery)
  {
    this.parallelQuery = parallelQuery;
  }
  
  public boolean isExecuteError()
  {
    return this.executeError;
  }
  
  public void setExecuteError(boolean executeError)
  {
    this.executeError = executeError;
  }
  
  public long getTotalSpent()
  {
    return this.totalSpent;
  }
  
  public void setTotalSpent(long totalSpent)
  {
    this.totalSpent = totalSpent;
  }
  
  public String getCallStack()
  {
    return this.callStack;
  }
  
  /**
   * Builds "[XPM] " plus msg and a newline, then appends the current stack without its header
   * line. The stack is cut just before the first frame containing kd.bos.service.web, if one
   * appears, and ends with a "\n\t..." marker.
   */
  public final void logCallStack(String msg)
  {
    // The capacity is only a size hint; longer stacks still fit.
    StringBuilder sb = new StringBuilder(msg.length() + 5120).append("[XPM] ").append(msg).append('\n');
    StringWriter sw = new StringWriter(10240);
    // A new Exception is created only to capture the stack at this point; printing it starts with
    // the logCallStack frame itself.
    new Exception().printStackTrace(new PrintWriter(sw));
    String stack = sw.toString();
    // skip the leading "java.lang.Exception\n\t" header
    int i = 21;
    // The match starts at "at ", so the cut keeps the newline and tab that precede that frame.
    int end = stack.indexOf("at kd.bos.service.web");
    // end is -1 when the marker is absent, and any value not past the header also falls back to
    // the whole remaining stack.
    if (end > i) {
      sb.append(stack, i, end).append("\n\t...");
    } else {
      sb.append(stack.substring(i)).append("\n\t...");
    }
    // The first capture sets callStack; later ones are appended after a dashed separator, so it
    // grows with each call.
    if (this.callStack == null) {
      this.callStack = sb.toString();
    } else {
      this.callStack = (this.callStack + "\n------------------------\n" + sb.toString());
    }
  }
  
  /**
   * Produces one field per tab-indented line. warn and billNumber appear only when set, and usePK,
   * useIndex and useHint appear only when true.
   */
  public String toString()
  {
    StringBuilder sb = new StringBuilder(256).append("[PerformanceMetric]");
    String switchLine = "\n\t";
    if (this.metricFlag != null) {
      // Appending the enum uses its constant name, such as withoutShardingCondition, not the text
      // from getMetricFlag.
      sb.append(switchLine).append("warn: ").append(this.metricFlag);
    }
    if (this.billNumber != null) {
      sb.append(switchLine).append("billNumber: ").append(this.billNumber);
    }
    sb.append(switchLine).append("totalSpent: ").append(this.totalSpent);
    sb.append(switchLine).append("parseSpent: ").append(this.parseSpent);
    sb.append(switchLine).append("shardingSpent: ").append(this.shardingSpent);
    sb.append(switchLine).append("executeSpent: ").append(this.executeSpent);
    sb.append(switchLine).append("parallelQuery: ").append(this.parallelQuery);
    sb.append(switchLine).append("shardingSQLCount: ").append(this.shardingSQLCount);
    if (this.usePK) {
      sb.append(switchLine).append("usePK: true");
    }
    if (this.useIndex) {
      sb.append(switchLine).append("useIndex: true");
    }
    if (this.useHint) {
      sb.append(switchLine).append("useHint: true");
    }
    // The four remaining flags are gathered into one line, for example "actions:
    // [partShardingCondition, executeError]", which is left out when none is set.
    List<String> actions = new ArrayList<>();
    if (this.partShardingCondition) {
      actions.add("partShardingCondition");
    }
    if (this.fullShardingCondition) {
      actions.add("fullShardingCondition");
    }
    if (this.updateShardingField) {
      actions.add("updateShardingField");
    }
    if (this.executeError) {
      actions.add("executeError");
    }
    if (!actions.isEmpty()) {
      sb.append(switchLine).append("actions: ").append(actions);
    }
    return sb.toString();
  }
}
