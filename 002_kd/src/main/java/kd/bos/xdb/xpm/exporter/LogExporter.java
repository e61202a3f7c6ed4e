/*
 * Gathers one batch's metrics per xpmId between beforeExport and afterExport, then writes the
 * whole batch as a single info log message.
 */
package kd.bos.xdb.xpm.exporter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.xdb.XDBLogable;
import kd.bos.xdb.xpm.metrics.Metrics;
import kd.bos.xdb.xpm.metrics.export.MetricsFormatter;

final class LogExporter implements Exporter, XDBLogable {

    private Map<Long,List<Metrics>> mmap = new ConcurrentHashMap<>();

    @Override
    public void beforeExport(long xpmId) {
        // A metric passed to export without a prior beforeExport for its id finds no list and is
        // dropped.
        mmap.put(xpmId, new ArrayList<>(2));
    }

    @Override
    public void export(long xpmId, Metrics metrics) {
        List<Metrics> list = mmap.get(xpmId);
        if (list != null) {
            list.add(metrics);
        }
    }

    @Override
    public void afterExport(long xpmId) {
        // Removing the entry keeps the map from growing, even when info logging is off and nothing
        // is written.
        List<Metrics> list = mmap.remove(xpmId);
        if (list != null && log.isInfoEnabled()) {
            log.info(MetricsFormatter.format(xpmId, list));
        }
    }
    
}
