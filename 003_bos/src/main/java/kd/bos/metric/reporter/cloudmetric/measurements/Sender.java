/*
 * Implementations here post over HTTP, send to Kafka, or hand batches to the ES register or a
 * Report.
 */
package kd.bos.metric.reporter.cloudmetric.measurements;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Delivers one batch of measurements. Each measurement is a map of name, category, timestamp
 * (ms), tags and fields.
 */
public interface Sender {

	void send(List<Map<String, Object>> measurements) throws IOException;
}
