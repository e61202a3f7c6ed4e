/*
 * Template for turning executed SQL and metrics collectors into output, with one line-prefixed
 * callback per item. onExecuted emits a metrics section only for collectors that pass
 * Filters.filter. It emits the SQL section only after at least one metric was emitted and only
 * when the SQL list is non-empty.
 */
package kd.bos.xdb.xpm.metrics.listener;

import java.util.List;
import java.util.function.Function;

import kd.bos.xdb.xpm.exporter.filter.Filters;
import kd.bos.xdb.xpm.metrics.collector.MetricsCollector;

public abstract class AbstractMetricsListener implements MetricsListener
{
  private Function<String, String> replaceLineFunc;
  
  public AbstractMetricsListener(String linePrefix)
  {
    if ((linePrefix == null) || (linePrefix.length() == 0)) {
      this.replaceLineFunc = (s -> s);
    } else {
      // Prefixes the first line and every line after a newline; with "## ", "a\nb" becomes "##
      // a\n## b".
      this.replaceLineFunc = (s -> linePrefix + replace(s, "\n", "\n" + linePrefix));
    }
  }
  
  public void onExecuted(List<String> allSQL, MetricsCollector... mcs)
  {
    boolean hasOut = false;
    for (MetricsCollector mc : mcs) {
      if (Filters.filter(mc.sqlFeature()))
      {
        // beforeMetrics fires once, just before the first collector that passes the filter.
        if (!hasOut)
        {
          beforeMetrics();
          hasOut = true;
        }
        onEachMetrics(this.replaceLineFunc.apply(mc.toString()));
      }
    }
    if (hasOut)
    {
      afterMetrics();
      if (!allSQL.isEmpty())
      {
        beforeSQL();
        for (String sql : allSQL) {
          onEachSQL(this.replaceLineFunc.apply(sql));
        }
        afterSQL();
      }
    }
  }
  
  protected void beforeMetrics() {}
  
  protected abstract void onEachMetrics(String metrics);
  
  protected void afterMetrics() {}
  
  protected void beforeSQL() {}
  
  protected abstract void onEachSQL(String sql);
  
  protected void afterSQL() {}
  
  /**
   * Does a literal, non-regex replacement of every occurrence. A null or empty inString or
   * pattern, or a null replacement, returns inString unchanged.
   */
  private static String replace(String inString, String oldPattern, String newPattern)
  {
    if ((!hasLength(inString)) || (!hasLength(oldPattern)) || (newPattern == null)) {
      return inString;
    }
    StringBuilder sb = new StringBuilder();
    int pos = 0;
    int index = inString.indexOf(oldPattern);
    
    int patLen = oldPattern.length();
    while (index >= 0)
    {
      sb.append(inString.substring(pos, index));
      sb.append(newPattern);
      // Searching resumes after the match, so replaced text is never rescanned.
      pos = index + patLen;
      index = inString.indexOf(oldPattern, pos);
    }
    sb.append(inString.substring(pos));
    return sb.toString();
  }
  
  private static boolean hasLength(CharSequence str)
  {
    return (str != null) && (str.length() > 0);
  }
}
