/*
 * Gathers one batch's metrics per xpmId between beforeExport and afterExport, then prints the
 * formatted batch to standard output.
 */
package kd.bos.xdb.xpm.exporter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.xdb.xpm.metrics.Metrics;
import kd.bos.xdb.xpm.metrics.export.MetricsFormatter;

final class StdOutExporter implements Exporter {

    private Map<Long,List<Metrics>> mmap = new ConcurrentHashMap<>();

    @Override
    public void beforeExport(long xpmId) {
        mmap.put(xpmId, new ArrayList<>(2));
    }

    @Override
    public void export(long xpmId, Metrics metrics) {
        // An id with no open batch finds no list here, so its metric is silently dropped.
        List<Metrics> list = mmap.get(xpmId);
        if (list != null) {
            list.add(metrics);
        }
    }

    @Override
    public void afterExport(long xpmId) {
        // The entry is removed before printing, so each batch is printed once and the map does not
        // grow.
        List<Metrics> list = mmap.remove(xpmId);
        if (list != null) {
            System.out.println(MetricsFormatter.format(xpmId, list));
        }
    }

}
