/*
 * Row store that keeps rows in a memory heap store until its quota refuses one, then sends that
 * row and every later one to a spill writer. Once a spill exists all writes go there, so reads
 * yield heap rows first and spilled rows after, keeping write order. Unless standalone, the store
 * registers with the current thread context; realClose unregisters it and closes both parts,
 * returning heap quota.
 */
package kd.bos.algo.dataset.store.heaplimit;

import com.google.common.collect.Iterators;

import java.util.Iterator;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.store.AbstractStore;
import kd.bos.algo.dataset.store.spill.SpillWriter;
import kd.bos.algo.dataset.store.spill.SpillWriterFactory;
import kd.bos.algo.env.ThreadContext;

public class SequenceStore extends AbstractStore {

	private static final long serialVersionUID = -566664619098919394L;
	private final boolean isStandalone;
	private HeapStore heapStore;
	private SpillWriter spill;

	public SequenceStore(RowMeta rowMeta) {
		this(rowMeta, null, false);
	}

	public SequenceStore(RowMeta rowMeta, boolean isStandalone) {
		this(rowMeta, null, isStandalone);
	}

	public SequenceStore(RowMeta rowMeta, HeapStore heapStore, boolean isStandalone) {
		super(rowMeta);
		this.isStandalone = isStandalone;
		if (!isStandalone) {
			ThreadContext.getCurrent().addStore(this);
		}
		if (heapStore == null) { // 可以使用单独的HeapStore
			// Falls back to a sequence store on the shared global quota.
			heapStore = HeapStoreFactory.createHeapSequenceStore();
		}
		this.heapStore = heapStore;
	}

	@Override
	public Iterator<Row> getRowIterator0() {
		if (spill == null) {
			return heapStore.getResultIterator();
		} else {
			// An empty heap store adds nothing, so the spill iterator is returned alone.
			if (heapStore.getRowCount() > 0) {
				return Iterators.concat(heapStore.getResultIterator(), spill.iterator());
			} else {
				return spill.iterator();
			}
		}
	}

	@Override
	public void write(Iterator<Row> iter) {
		if (spill != null) {
			spill.writeRowIter(iter);
			return;
		}
		Row failedRow = heapStore.writeIterator(iter);
		if(failedRow != null) {
			// The refused row was already taken from the iterator, so it is put back in front of
			// the rest before spilling.
			iter = Iterators.concat(Iterators.singletonIterator(failedRow), iter);
			writeX(iter);
		}
	}

	private void createSpill() {
		if(spill == null) {
			spill = SpillWriterFactory.createSpill(rowMeta);
		}
	}

	public void writeX(Iterator<Row> iter) {
		createSpill();
		spill.writeRowIter(iter);
	}

	@Override
	public void realClose() {
		ThreadContext.getCurrent().removeStore(this);
		closed = true;
		if (heapStore != null) {
			heapStore.close();
		}
		if (spill != null) {
			spill.close();
		}
	}

	@Override
	public RowMeta getRowMeta() {
		return this.rowMeta;
	}

	@Override
	public void write(Row row) {
		if (spill != null) {
			spill.writeRow(row);
			return;
		}
		if (!heapStore.write(row)) { // 内存写满了
			// The refused row took no quota, so it goes straight to the new spill.
			createSpill();
			spill.writeRow(row);
		}
	}

	@Override
	public int size() {
		if (spill == null) {
			return heapStore.getRowCount();
		} else {
			return heapStore.getRowCount() + spill.size();
		}
	}

	@Override
	public boolean isStandalone() {
		return this.isStandalone;
	}

	@Override
	public boolean isCopyable() {
		return true;
	}
}
