/*
 * Transaction begin and end callbacks; every method defaults to a no-op.
 */
package kd.bos.xdb.transaction;

public interface TransactionListener {

	default public void onBegin() {

	}

	default public void onBeforeEnd(boolean rollbacked) {

	}
	
	default public void onAfterEnd(boolean rollbacked) {

	}
}
