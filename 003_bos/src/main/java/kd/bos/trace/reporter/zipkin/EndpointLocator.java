/*
 * Supplies the local endpoint that reported spans are attributed to.
 */
package kd.bos.trace.reporter.zipkin;

import zipkin.Endpoint;

@FunctionalInterface
public interface EndpointLocator {
    Endpoint local();
}
