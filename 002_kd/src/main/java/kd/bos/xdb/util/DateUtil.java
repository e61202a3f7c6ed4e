package kd.bos.xdb.util;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import kd.bos.util.LRUCacheMap;

/**
 * Hands each thread its own cached SimpleDateFormat per pattern, since SimpleDateFormat instances
 * are not safe to share across threads.
 */
public class DateUtil {

	/**
	 * Holds at most 2048 threads, in access order; an evicted thread gets a fresh map on its next
	 * call.
	 */
	private static final Map<Thread, Map<String, SimpleDateFormat>> thSDFMap = new LRUCacheMap<>(2048);

	public static SimpleDateFormat getDateFormat(String dateFormatPattern) {
		Map<String, SimpleDateFormat> map;
		Thread t = Thread.currentThread();
		// Even get is done under the lock, because an access-ordered LinkedHashMap reorders its
		// entries on read.
		synchronized (thSDFMap) {
			map = thSDFMap.get(t);
			if (map == null) {
				map = thSDFMap.computeIfAbsent(Thread.currentThread(), k -> new HashMap<>());
			}
		}
		// This inner map is used only by its own thread, so it needs no lock.
		return map.computeIfAbsent(dateFormatPattern, k -> new SimpleDateFormat(k));
	}

}
