/*
 * Signals that a quote listener refused more memory; callers in this package catch it from
 * quoteInc.
 */
package kd.bos.algo.dataset.store.mm;

import kd.bos.algo.AlgoException;

public class MemoryAllocateException extends AlgoException {

	public MemoryAllocateException(String message) {
		super(message);
	}
}
