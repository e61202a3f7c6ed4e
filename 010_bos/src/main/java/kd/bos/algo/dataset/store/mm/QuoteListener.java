/*
 * Notified as units take or return quotes; callers here catch MemoryAllocateException from
 * quoteInc.
 */
package kd.bos.algo.dataset.store.mm;

public interface QuoteListener {
	void quoteInc(int qty);

	void quoteDec(int qty);
}
