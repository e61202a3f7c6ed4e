/*
 * Carries what the merge step needs from the hash phase into MergedCountDistinctIterator. This
 * includes the iterator over the grouper's key-to-aggregate-values map and the input positions of
 * the distinct fields. It also holds the flag that says whether every group field is NullType.
 */
package kd.bos.algo.dataset.groupby;

import java.util.Iterator;
import java.util.Map;

import kd.bos.algo.util.ArrayKey;

class GroupParam {

	private Iterator<Map.Entry<ArrayKey, Object[]>> mapIterator;
	
	private int[] distinctFieldIndices;
	
	private boolean groupIsAllNulls;

	public GroupParam(Iterator<Map.Entry<ArrayKey, Object[]>> mapIterator, int[] distinctFieldIndices,boolean groupIsAllNulls) {
		this.mapIterator = mapIterator;
		this.distinctFieldIndices = distinctFieldIndices;
		this.groupIsAllNulls = groupIsAllNulls;
	}

	public Iterator<Map.Entry<ArrayKey, Object[]>> getMapIterator() {
		return mapIterator;
	}

	public int[] getDistinctFieldIndices() {
		return distinctFieldIndices;
	}

	public boolean isGroupIsAllNulls() {
		return groupIsAllNulls;
	}
	
}
