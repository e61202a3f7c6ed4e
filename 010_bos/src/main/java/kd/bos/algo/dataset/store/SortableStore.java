/*
 * Store whose rows can be sorted on request through doSort.
 */
package kd.bos.algo.dataset.store;

public interface SortableStore extends Store {
	
	public void doSort();
	
}
