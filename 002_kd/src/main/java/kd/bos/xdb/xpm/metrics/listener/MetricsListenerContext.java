/*
 * Binds a MetricsListener to the current thread: creating a context stores it in the thread-local,
 * and close removes the entry, so callers pair it with try-with-resources or a finally. A separate
 * static listener is held for all threads.
 */
package kd.bos.xdb.xpm.metrics.listener;

import kd.bos.util.ThreadLocals;

public class MetricsListenerContext implements AutoCloseable
{
  private static ThreadLocal<MetricsListenerContext> threadLocal = ThreadLocals.create();
  private static MetricsListener globalMetricsListener;
  private final MetricsListener listener;
  
  public static MetricsListenerContext createAndSet(MetricsListener listener)
  {
    return new MetricsListenerContext(listener);
  }
  
  public static MetricsListenerContext get()
  {
    return threadLocal.get();
  }
  
  public static MetricsListener getGlobalMetricsListener()
  {
    return globalMetricsListener;
  }
  
  public static void setGlobalMetricsListener(MetricsListener globalMetricsListener)
  {
    MetricsListenerContext.globalMetricsListener = globalMetricsListener;
  }
  
  /**
   * Registration happens here, so createAndSet needs no separate call.
   */
  private MetricsListenerContext(MetricsListener listener)
  {
    this.listener = listener;
    threadLocal.set(this);
  }
  
  public MetricsListener getMetricsListener()
  {
    return this.listener;
  }
  
  public void close()
  {
    threadLocal.remove();
  }
}
