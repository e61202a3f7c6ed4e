/*
 * Exporter that ignores every call; ExporterFactory hands out this one shared instance for any
 * type other than std or log.
 */
package kd.bos.xdb.xpm.exporter;

import kd.bos.xdb.xpm.metrics.Metrics;

final class DummyExporter implements Exporter {

    final static DummyExporter INSTANCE = new DummyExporter();

    private DummyExporter() {
    }

    @Override
    public void beforeExport(long xpmId) {
    }

    @Override
    public void export(long xpmId, Metrics metrics) {
    }

    @Override
    public void afterExport(long xpmId) {
    }

}
