/*
 * Transfers the holder on the calling thread and always reports success.
 */
package kd.bos.algo.dataset.store.mm;

class SpillerSync extends Spiller {
	@Override
	public boolean write(StoreUnitHolder holder) {
		holder.transfer();
		return true;
	}
}
