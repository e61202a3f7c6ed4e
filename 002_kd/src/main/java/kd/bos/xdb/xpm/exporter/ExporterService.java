/*
 * Buffers metrics from calling threads in one static list and hands merged batches to a single
 * Exporter on a daemon thread. exportMetrics filters each metric, may log it, raises alarms, then
 * queues it unless the export type is dummy. The list fills until start has launched the thread
 * that drains it. Each round waits for the export interval or a wake-up, takes the buffer under
 * its lock, merges similar metrics, and passes the result through beforeExport, export and
 * afterExport with one fresh id.
 */
package kd.bos.xdb.xpm.exporter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.util.ThreadLocals;
import kd.bos.xdb.XDBLogable;
import kd.bos.xdb.id.IDUtil;
import kd.bos.xdb.xpm.config.XpmConfig;
import kd.bos.xdb.xpm.exporter.alarm.Alarms;
import kd.bos.xdb.xpm.exporter.filter.Filters;
import kd.bos.xdb.xpm.metrics.Metrics;
import kd.bos.xdb.xpm.metrics.export.MetricsFormatter;
import kd.bos.xdb.xpm.metrics.export.QueryStatMetrics;

public final class ExporterService implements Runnable, XDBLogable {

    /**
     * Shared buffer whose monitor guards adds, wake-ups and draining.
     */
    private static List<Metrics> list = new ArrayList<>(XpmConfig.getExportQueue() + 32);

    public static void start() {
        Thread t = new Thread(new ExporterService(), "XDB-XPM-ExporterService");
        t.setDaemon(true);
        t.start();
    }

    public static void exportMetrics(Metrics metrics) {
        if (!Filters.filter(metrics)) {
            return;
        }
        if (XpmConfig.isExportLogEachMetrics() && log.isInfoEnabled()) {
            log.info(MetricsFormatter.format(metrics));
        }
        Alarms.alarm(metrics);
        // Filtering, logging and alarms still run for dummy, and only the queuing is skipped.
        if (XpmConfig.getExportType() == ExporterType.dummy) {
            return;
        }
        int size = list.size();
        if (size < XpmConfig.getExportQueue()) {
            synchronized (list) {
                list.add(metrics);
            }
        } else {
            // When the queue is full the metric is dropped and the exporter thread is woken, so it
            // drains at once instead of waiting out the interval.
            synchronized (list) {
                list.notifyAll();
            }
            if (log.isWarnEnabled()) {
                log.warn("XPM discard metrics cause export queue is full("
                        + size + ">=" + XpmConfig.getExportQueue() + "): " + metrics);
            }
        }
    }

    @Override
    public void run() {
        // Created once for the thread's life, so the export type is fixed when the thread starts.
        Exporter exporter = ExporterFactory.createExporter();
        List<Metrics> ret = new ArrayList<>(16);
        List<Metrics> segs;
        while (!Thread.currentThread().isInterrupted()) {
            synchronized (list) {
                try {
                    // Returns on timeout or on notifyAll from a full queue, and an interrupt ends
                    // the thread.
                    list.wait(XpmConfig.getExportInterval());
                } catch (InterruptedException e) {
                    return;
                }
                // Copies and clears inside the lock so that the slow export work runs outside it
                // and producers wait only for the copy.
                segs = new ArrayList<>(list);
                list.clear();
            }
            if (segs.isEmpty()) {
                continue;
            }
            try {
                long xpmId = IDUtil.id();
                // The summary sits first in ret, so each metric is offered to it before any other.
                // For segs [a, b, c], if the summary absorbs a and c and b matches nothing, ret
                // becomes [summary, b].
                QueryStatMetrics summary = new QueryStatMetrics();
                ret.add(summary);
                for (Metrics toMerge : segs) {
                    boolean merged = false;
                    for (Metrics m : ret) {
                        if (m.merge(toMerge)) {
                            merged = true;
                            break;
                        }
                    }
                    if (!merged) {
                        ret.add(toMerge);
                    }
                }
                // An empty summary is nulled rather than removed so slot 0 stays in place, and the
                // export loop skips it. With two or more merges an averaged metric is appended,
                // while a single merge exports the summary alone.
                if (summary.getMerged() == 0) {
                    ret.set(0, null);
                } else if (summary.getMerged() > 1) {
                    ret.add(summary.calcAvgMetrics());
                }
                exporter.beforeExport(xpmId);
                for (Metrics m : ret) {
                    if (m != null) {
                        exporter.export(xpmId, m);
                    }
                }
                exporter.afterExport(xpmId);
            } catch (Exception e) {
                if (log.isWarnEnabled()) {
                    log.warn("XPM export error, loss " + ret.size() + ": " + e.getMessage(), e);
                }
            } finally {
                // ret is reused each round, so it is cleared even after a failed export, and
                // ThreadLocals.release runs after every non-empty batch.
                ret.clear();
                ThreadLocals.release();
            }
        }
    }
}
