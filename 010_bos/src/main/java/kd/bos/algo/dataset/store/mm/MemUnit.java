/*
 * In-memory store unit that persists each added row into a list and charges its listener one quote
 * per block of oneQuoteRows rows, up to an optional row capacity. release drops the list and
 * returns the quotes it took; doSort orders the list in place.
 */
package kd.bos.algo.dataset.store.mm;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.algo.AlgoException;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractRow;

public class MemUnit extends StoreUnit {
	private final int capacity;
	private final int oneQuoteRows;
	private ArrayList<Row> list = new ArrayList<>();
	private final QuoteListener quoteListener;
	private int size;
	private int quote;
	private AtomicBoolean released = new AtomicBoolean(false);

	public MemUnit(RowMeta rowMeta, int oneQuoteRows, QuoteListener quoteListener) {
		// With no capacity limit, the unit stops accepting rows only when the listener refuses a
		// quote.
		this(rowMeta, Integer.MAX_VALUE, oneQuoteRows, quoteListener);
	}
	
	public MemUnit(RowMeta rowMeta, int capacity, int oneQuoteRows, QuoteListener quoteListener) {
		super(rowMeta);
		this.capacity = capacity;
		this.oneQuoteRows = oneQuoteRows;
		this.quoteListener = quoteListener;
	}

	@Override
	public boolean addRow(Row row) {
		if (this.size >= this.capacity)
			return false;

		// A quote is taken before the first row of each block, so with oneQuoteRows 100, rows 1,
		// 101 and 201 each take one. A MemoryAllocateException from the listener leaves the row
		// out and returns false so the caller can move to another unit.
		if ((this.size % oneQuoteRows) == 0) {
			this.quote++;
			try {
				this.quoteListener.quoteInc(1);
			} catch (MemoryAllocateException e) {
				return false;
			}
		}
		this.list.add(((AbstractRow) row).persist());
		this.size++;
		return true;
	}

	@Override
	public Iterator<Row> iterator() {
		return this.list.iterator();
	}

	@Override
	public int size() {
		return this.size;
	}

	@Override
	public void release() {
		// compareAndSet lets release run only once even across threads, so quotes are not handed
		// back twice.
		if (released.compareAndSet(false, true)) {
			this.list = null;
			this.quoteListener.quoteDec(this.quote);
		}
	}

	@Override
	public boolean isMemory() {
		return true;
	}

	@Override
	public int getQuote() {
		return this.quote;
	}
	
	public void doSort(Comparator<Row> comparator) {
		if (this.list == null) {
			throw new AlgoException("Memory Unit released.");
		}
		
		this.list.sort(comparator);
	}

}
