/*
 * Disk-backed store unit: each row is persisted and passed to a spill writer from the factory, and
 * iteration reads back through that writer. It accepts every row and holds no memory quote, so
 * getQuote is always 0.
 */
package kd.bos.algo.dataset.store.mm;

import java.util.Iterator;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.algo.dataset.store.spill.SpillWriter;
import kd.bos.algo.dataset.store.spill.SpillWriterFactory;

import org.apache.log4j.Logger;

public class SpillUnit extends StoreUnit {
	private final static Logger logger = Logger.getLogger(SpillUnit.class);
	private final SpillWriter writer;

	public SpillUnit(RowMeta rowMeta) {
		super(rowMeta);
		writer = SpillWriterFactory.createSpill(rowMeta);
	}

	@Override
	public boolean addRow(Row row) {
		writer.writeRow(((AbstractRow) row).persist());
		return true;
	}

	@Override
	public Iterator<Row> iterator() {
		return writer.iterator();
	}

	@Override
	public int size() {
		return size;
	}

	@Override
	public void release() {
		try {
			writer.close();
		}catch(Throwable t) {
			logger.error("close writer error", t);
		}
	}

	@Override
	public boolean isMemory() {
		return false;
	}

	@Override
	public int getQuote() {
		return 0;
	}

}
