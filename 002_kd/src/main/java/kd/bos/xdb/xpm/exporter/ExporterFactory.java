/*
 * Chooses the Exporter from the export type read at the time of the call. Every type not listed,
 * dummy included, gets the shared DummyExporter.
 */
package kd.bos.xdb.xpm.exporter;

import kd.bos.xdb.xpm.config.XpmConfig;

final class ExporterFactory {

    static Exporter createExporter() {
        switch (XpmConfig.getExportType()) {
            case std:
                return new StdOutExporter();
            case log:
                return new LogExporter();
            default:
                return DummyExporter.INSTANCE;
        }
    }

}
