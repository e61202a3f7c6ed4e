/*
 * Returns a collector with xpmEnabled on. If the first collector lacks it, the flag is set on that
 * collector and a child is created, which inherits the flag.
 */
package kd.bos.xdb.xpm.metrics.collector;

public final class UnitTestMetrics {

    public static MetricsCollector createCollectorForceXPMEanbled() {
        MetricsCollector cc = MetricsCollector.createCollector();
        if (cc.xpmEnabled) {
            return cc;
        }
        cc.xpmEnabled = true;
        return MetricsCollector.createCollector();
    }

}
