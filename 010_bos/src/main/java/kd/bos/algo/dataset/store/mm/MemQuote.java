/*
 * Value object for a memory quote result: a quote count, a row count and a big flag. Huge and zero
 * results are shared instances, and isHuge compares identity, so only the object from ofHuge
 * answers true even though the zero instance holds the same numbers.
 */
package kd.bos.algo.dataset.store.mm;

public class MemQuote {
	private boolean big;
	private int quote;
	private int rows;
	private static MemQuote hugeInstance = new MemQuote(0, 0);
	private static MemQuote zeroInstance = new MemQuote(0, 0);

	public static MemQuote ofHuge() {
		return hugeInstance;
	}
	public static MemQuote ofZero() {
		return zeroInstance;
	}
	public static MemQuote ofBig(int quote, int rows) {
		MemQuote mq = new MemQuote(quote, rows);
		mq.big = true;
		return mq;
	}
	public static MemQuote of(int quote, int rows) {
		return new MemQuote(quote, rows);
	}

	private MemQuote(int quote, int rows) {
		this.quote = quote;
		this.rows = rows;
	}

	public boolean isHuge() {
		return this == hugeInstance;
	}
	
	public boolean isBig() {
		return big;
	}
	

	public int getQuote() {
		return quote;
	}
	

	public int getRows() {
		return rows;
	}
	
}
