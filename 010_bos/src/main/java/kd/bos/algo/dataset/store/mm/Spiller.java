/*
 * Hands a unit holder off to be transferred; false means the holder was not accepted.
 */
package kd.bos.algo.dataset.store.mm;

public abstract class Spiller {
	public abstract boolean write(StoreUnitHolder holder);
}
