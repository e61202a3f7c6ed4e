/*
 * Writes rows as a null mask followed by each non-null field value in its field type's format.
 * Rows are read back by reversing that layout.
 */
package kd.bos.algo.dataset.store.spill;

import java.io.IOException;

import kd.bos.algo.AlgoException;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.algo.dataset.RowFactory;
import kd.bos.algo.serde.RawRowSerde;
import kd.bos.algo.util.memory.DataInputView;
import kd.bos.algo.util.memory.DataOutputView;

/**
 * Serializer to serialize a row to the internal memory buffers.
 */
public class RowSerializer {
	private final RowMeta rowMeta;
	private final int arity;
	/**
	 * Reused by every deserialize call, so one instance must not read from two threads at once.
	 */
	private boolean[] nullMask;

	public RowSerializer(RowMeta rowMeta) {
		super();
		this.rowMeta = rowMeta;
		this.arity = rowMeta.getFieldCount();
		nullMask = new boolean[arity];
	}

	public void serialize(Row row, DataOutputView target) throws IOException {
		// The row must be an AbstractRow. Its value count must equal the field count, because
		// deserialize reads a mask of exactly arity flags.
		AbstractRow ar = (AbstractRow) row;
		Object[] values = ar.values();
		try {
			RawRowSerde.writeNullMask(values.length, values, target);
			for (int i = 0; i < values.length; i++) {
				if (values[i] != null) {
					// Each value is converted to the declared field type before writing, so it is
					// read back as that type.
					rowMeta.getFieldDataType(i).write(
							DataType.convertValue(rowMeta.getFieldDataType(i), values[i]),
							target);
				}
			}
		} catch (IOException e) {
			throw new AlgoException(e);
		}
	}

	public Row deserialize(DataInputView source) throws IOException {
		try {
			RawRowSerde.readIntoNullMask(arity, source, nullMask);
			Object[] values = new Object[arity];
			for (int i = 0; i < values.length; i++) {
				if (!nullMask[i]) {
					values[i] = rowMeta.getFieldDataType(i).read(source);
				}
			}
			return RowFactory.createRow(rowMeta, values, false);
		} catch (IOException e) {
			throw new AlgoException(e);
		}
	}

	public void close() {
	}
}
