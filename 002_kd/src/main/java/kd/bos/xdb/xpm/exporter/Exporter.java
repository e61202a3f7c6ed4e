/*
 * Export contract, called as beforeExport, then export for each metric, then afterExport, all with
 * one xpmId.
 */
package kd.bos.xdb.xpm.exporter;

import kd.bos.xdb.xpm.metrics.Metrics;

public interface Exporter {

    void beforeExport(long xpmId);

    void export(long xpmId, Metrics metrics);

    void afterExport(long xpmId);

}
