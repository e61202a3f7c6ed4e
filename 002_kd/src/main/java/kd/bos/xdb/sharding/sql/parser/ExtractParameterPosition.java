/*
 * Records parameter positions found during extraction and then splices the extracted values into
 * every later parameter set of a batch. Positions accumulate through add, and hasExtract reports
 * whether any were recorded.
 */
package kd.bos.xdb.sharding.sql.parser;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

public final class ExtractParameterPosition {
	
	
	private List<Integer> posList = new ArrayList<>(2);
	
	
	public void add(int pos) {
		this.posList.add(pos);
	}
	
	
	public boolean hasExtract() {
		return !posList.isEmpty();
	}
	
	
	/**
	 * Flattens params, expanding each array value element by element and keeping nulls, to length
	 * len. Then, for each set from index from onward, recorded slots take the flattened value at
	 * that index and every other slot takes the set's next value in order. Example: flattened
	 * [a,b,c], positions {1}, set [x,y] gives [x,b,y]. Each position must be below len, and
	 * paramsList must be non-empty, because its first entry sizes the buffer.
	 */
	public void sameExtract(Object[] params, List<Object[]> paramsList, int from) {
		List<Object> paramsList2 = new ArrayList<>(paramsList.get(0).length + posList.size());
		for (Object v : params) {
			if (v != null && v.getClass().isArray()) {
				int n = Array.getLength(v);
				for (int i=0; i<n; i++) {
					paramsList2.add(Array.get(v, i));
				}
			} else {
				paramsList2.add(v);
			}
		}
		
		params = paramsList2.toArray();
		int len = params.length;
		boolean[] inserts = new boolean[len];
		for (int pos : posList) {
			inserts[pos] = true;
		}
		
		int n = paramsList.size();
		for (int i=from; i<n; i++) {
			Object[] ps1 = paramsList.get(i);
			Object[] ps2 = new Object[len];
			for (int j1=0, j2=0; j2<len; j2++) {
				if (inserts[j2]) {
					ps2[j2] = params[j2];
				} else {
					ps2[j2] = ps1[j1++];
				}
			}
			paramsList.set(i, ps2);
		}
	}
}
