/*
 * Each data2map call returns a new HashMap of the sample, so callers that change it leave the held
 * map untouched.
 */
package kd.bos.metric.reporter.elasticsearch;

import java.util.HashMap;
import java.util.Map;

import kd.bos.govern.GovernPoJo;

/**
 * One metric sample of the node for the govern storage.
 */
public class MetricsPoJo extends GovernPoJo {

	private final Map<String, Object> data;

	public MetricsPoJo(Map<String, Object> data) {
		this.data = data;
	}

	@Override
	public Map<String, Object> data2map() {
		return new HashMap<>(data);
	}
}
