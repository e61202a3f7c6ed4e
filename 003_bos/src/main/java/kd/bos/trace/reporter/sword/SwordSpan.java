/*
 * Holds a finished span as strings and numbers, built through the nested Builder and turned by
 * data2map into a map for the govern storage. There are no setters; the Builder is the only way to
 * fill the fields, and it writes straight into a single instance.
 */
package kd.bos.trace.reporter.sword;

import java.util.HashMap;
import java.util.Map;

import kd.bos.govern.GovernPoJo;

/**
 * A closed span in the form the govern storage keeps: hex ids, timing and tags.
 */
public class SwordSpan extends GovernPoJo {

	private String traceId;
	private String id;
	private String parentId;
	private boolean crossNode;
	private String instanceId;
	private String name;
	private String serviceName;
	/**
	 * Start time in milliseconds.
	 */
	private long timestamp_millis;
	/**
	 * Duration in microseconds; null while unknown.
	 */
	private Long duration;
	/**
	 * Kept by reference from the Builder and put into the data2map result as the same map.
	 */
	private Map<String, Object> tags;

	@Override
	public Map<String, Object> data2map() {
		// crossNode and timestamp_millis are boxed here, so they are never null; duration stays
		// null when Builder.duration was never called.
		Map<String, Object> map = new HashMap<>(16);
		map.put("traceId", traceId);
		map.put("id", id);
		map.put("parentId", parentId);
		map.put("crossNode", crossNode);
		map.put("instanceId", instanceId);
		map.put("name", name);
		map.put("serviceName", serviceName);
		map.put("timestamp_millis", timestamp_millis);
		map.put("duration", duration);
		map.put("tags", tags);
		return map;
	}

	public String getTraceId() {
		return traceId;
	}

	public String getId() {
		return id;
	}

	public String getParentId() {
		return parentId;
	}

	public boolean isCrossNode() {
		return crossNode;
	}

	public String getInstanceId() {
		return instanceId;
	}

	public String getName() {
		return name;
	}

	public String getServiceName() {
		return serviceName;
	}

	public long getTimestamp_millis() {
		return timestamp_millis;
	}

	public Long getDuration() {
		return duration;
	}

	public Map<String, Object> getTags() {
		return tags;
	}

	/**
	 * Each Builder owns one SwordSpan from the start, and every setter writes into it at once.
	 */
	public static class Builder {

		private final SwordSpan span = new SwordSpan();

		public Builder traceId(String traceId) {
			span.traceId = traceId;
			return this;
		}

		public Builder id(String id) {
			span.id = id;
			return this;
		}

		public Builder parentId(String parentId) {
			span.parentId = parentId;
			return this;
		}

		public Builder crossNode(boolean crossNode) {
			span.crossNode = crossNode;
			return this;
		}

		public Builder instanceId(String instanceId) {
			span.instanceId = instanceId;
			return this;
		}

		public Builder name(String name) {
			span.name = name;
			return this;
		}

		public Builder serviceName(String serviceName) {
			span.serviceName = serviceName;
			return this;
		}

		public Builder timestamp_millis(long timestampMillis) {
			span.timestamp_millis = timestampMillis;
			return this;
		}

		/**
		 * Takes a primitive long, so once it is called the duration can no longer be null.
		 */
		public Builder duration(long duration) {
			span.duration = duration;
			return this;
		}

		public Builder tags(Map<String, Object> tags) {
			span.tags = tags;
			return this;
		}

		/**
		 * Returns the same object each time; builder calls made after build still change the span
		 * already returned.
		 */
		public SwordSpan build() {
			return span;
		}
	}
}
