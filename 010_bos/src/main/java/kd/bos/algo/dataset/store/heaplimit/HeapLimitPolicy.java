/*
 * Admission and release of row quota for in-memory row stores.
 */
package kd.bos.algo.dataset.store.heaplimit;

import kd.bos.algo.Row;

public interface HeapLimitPolicy {
	
	boolean canAddRow(Row row);
	
	void releaseRowCount(int rowCount);

}
