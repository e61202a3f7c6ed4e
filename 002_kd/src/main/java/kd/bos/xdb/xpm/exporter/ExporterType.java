/*
 * Export targets chosen by xdb.xpm.export.type, and the configured name must equal one of these
 * constants.
 */
package kd.bos.xdb.xpm.exporter;

public enum ExporterType {

    log,
    std,
    dummy;

}
