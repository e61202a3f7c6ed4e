/*
 * Posts a raw body with the given media type, failing with IOException.
 */
package kd.bos.trace.reporter.zipkin.http;

import java.io.IOException;

@FunctionalInterface
public interface HttpTemplate {
	
	void post(byte[] json, String mediaType) throws IOException;
	
}
