/*
 * Callback that receives the executed SQL texts and the collectors holding their metrics.
 */
package kd.bos.xdb.xpm.metrics.listener;

import java.util.List;

import kd.bos.xdb.xpm.metrics.collector.MetricsCollector;

public abstract interface MetricsListener
{
  public abstract void onExecuted(List<String> allSQL, MetricsCollector... mcs);
}
