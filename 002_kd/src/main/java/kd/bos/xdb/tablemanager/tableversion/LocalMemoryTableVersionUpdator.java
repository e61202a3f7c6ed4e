/*
 * Keeps table versions in process memory: each table name maps to an AtomicLong in a concurrent
 * map, and masked names sit in a concurrent set. Nothing is shared outside this instance.
 */
package kd.bos.xdb.tablemanager.tableversion;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.extension.ConcurrentHashSet;

import org.ehcache.impl.internal.concurrent.ConcurrentHashMap;

public class LocalMemoryTableVersionUpdator implements TableVersionUpdator {

	private Map<String, AtomicLong> map;
	
	private Set<String> maskSet;
	
	public LocalMemoryTableVersionUpdator() {
		map = new ConcurrentHashMap<>();
		maskSet = new ConcurrentHashSet<>();
	}
	
	@Override
	public long getLastVersion(String tableName) {
		// The first read creates a counter at 0, so getLastVersion returns 0 and a later
		// incVersion returns 1.
		AtomicLong v = map.computeIfAbsent(tableName, k -> new AtomicLong());
		return v.get();
	}

	@Override
	public long incVersion(String tableName) {
		return map.computeIfAbsent(tableName, k -> new AtomicLong()).incrementAndGet();
	}

	@Override
	public void maskIncVersion(String tableName) {
		maskSet.add(tableName);
	}

	@Override
	public void unmaskIncVersion(String tableName) {
		maskSet.remove(tableName);
	}

	@Override
	public boolean isMaskIncVersion(String tableName) {
		return maskSet.contains(tableName);
	}
}
