/*
 * Holds the type, name and tags of an in-memory span; MemSpanTrace creates one and keeps it in the
 * thread's instrument map while it runs. Tags sit in a concurrent map, so another thread can read
 * them while the owning thread adds more.
 */
package kd.bos.trace.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A span kept only in memory while it runs, so a thread dump can show what the thread is doing.
 */
public class MemSpan {

	private final String type;
	private final String name;
	private final Map<String, String> tags = new ConcurrentHashMap<>();

	public MemSpan(String type, String name) {
		this.type = type;
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public String getName() {
		return name;
	}

	/**
	 * A null value is not stored.
	 */
	public void tag(String key, String value) {
		if (key != null && value != null) {
			tags.put(key, value);
		}
	}

	/**
	 * The live map, not a copy.
	 */
	public Map<String, String> tags() {
		return tags;
	}
}
