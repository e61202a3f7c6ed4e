/*
 * Holds the outcome of an inspection run: the SQL texts that were executed and the metrics
 * collectors recorded for them. The setters are package-private, so only code in this package
 * fills it, and toString renders it as a readable report.
 */
package kd.bos.xdb.xpm.metrics.inspector;

import java.util.List;

import kd.bos.xdb.xpm.metrics.collector.MetricsCollector;
import kd.bos.xdb.xpm.metrics.listener.AbstractMetricsListener;
import kd.bos.xdb.xpm.metrics.listener.MetricsListener;

public final class XDBInspectResult
{
  private MetricsCollector[] metricsCollectors;
  private List<String> allSQL;
  
  void setMetricsCollectors(MetricsCollector[] metricsCollectors)
  {
    this.metricsCollectors = metricsCollectors;
  }
  
  void setAllSQL(List<String> allSQL)
  {
    this.allSQL = allSQL;
  }
  
  public MetricsCollector[] getMetricsCollectors()
  {
    return this.metricsCollectors;
  }
  
  public List<String> getAllSQL()
  {
    return this.allSQL;
  }
  
  public String toString()
  {
    // Renders through an AbstractMetricsListener with the "## " prefix, so every output line
    // carries that prefix. If no collector passes the listener's filter, the result is an empty
    // string.
    StringBuilder sb = new StringBuilder(4096);
    MetricsListener listener = new AbstractMetricsListener("## ")
    {
      protected void beforeMetrics()
      {
        sb.append("-------------[metrics]-------------\n");
      }
      
      protected void onEachMetrics(String detail)
      {
        sb.append(detail).append('\n');
      }
      
      protected void beforeSQL()
      {
        sb.append("-------------[all sql]-------------\n");
      }
      
      protected void onEachSQL(String sql)
      {
        sb.append(sql).append('\n');
      }
    };
    listener.onExecuted(this.allSQL, this.metricsCollectors);
    return sb.toString();
  }
}
