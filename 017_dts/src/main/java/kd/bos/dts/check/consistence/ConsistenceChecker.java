/*
 * Contract for a destination-specific consistency check that Checker uses to compare counts, key
 * batches and key sets.
 */
package kd.bos.dts.check.consistence;

import java.util.Collections;
import java.util.Set;

import org.roaringbitmap.longlong.Roaring64NavigableMap;

public interface ConsistenceChecker {

	public long getDiffCount(long sourceCount, String entityNumber);

	public Set<Object> checkPksExists(String entityNumber, Set<Object> ids, Class<?> idType);
	
	public Set<Object> checkPksNotIn(String entityNumber, Set<Object> allSourceIds, Class<?> idType);
	
	/**
	 * This default returns an empty set, so checkers that don't override it report no extra
	 * destination records.
	 */
	public default Set<Object> checkPksNotInWithBitmap(String entityNumber, Roaring64NavigableMap roarAllSourceIds){
		
		return Collections.emptySet();
	}
	
	public void setRegion(String region);
}
