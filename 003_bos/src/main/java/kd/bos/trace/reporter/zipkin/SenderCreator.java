/*
 * Creates a span Sender; ZipkinFactory loads implementations reflectively by class name.
 */
package kd.bos.trace.reporter.zipkin;

import zipkin.reporter.Sender;

@FunctionalInterface
public interface SenderCreator {
    Sender create();
}
