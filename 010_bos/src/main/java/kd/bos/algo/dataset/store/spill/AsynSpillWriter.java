/*
 * Buffers rows in paged heap memory and spills them to disk through an IOManager, then replays
 * them as rows. Rows are written with writeRow or writeRowIter until writeEof or the first
 * iterator() call, after which any further write is refused. Each iterator reads until it has
 * returned as many rows as were written. A static counter tracks writers that are built but not
 * yet closed, and SpillWriterFactory reads it. Any write, read or view failure closes the whole
 * writer before rethrowing.
 */
package kd.bos.algo.dataset.store.spill;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.algo.AlgoException;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.config.AlgoConfiguration;
import kd.bos.algo.exception.AlgoExceedAllowMaxRowsToDiskException;
import kd.bos.algo.util.io.disk.ChannelReaderInputView;
import kd.bos.algo.util.io.disk.IOManager;
import kd.bos.algo.util.memory.DataInputView;

import org.apache.log4j.Logger;

public class AsynSpillWriter implements SpillWriter {
	/**
	 * Raised once construction succeeds and lowered once in close(), so it counts writers still
	 * holding buffers.
	 */
	private static AtomicInteger instanceCount = new AtomicInteger();
	protected final RowSerializer serializer;
	private int elementCount;
	protected final SpillingOutputView buffer;
	private final RowMeta rowMeta;
	protected final HeapMemoryManager memoryManager;
	private final LazyMemorySegmentSource memSource;
	private boolean closed;

	private static Logger logger = Logger.getLogger(AsynSpillWriter.class);

	public AsynSpillWriter(RowMeta rowMeta, HeapMemoryManager memoryManager, IOManager ioManager, int numPages) {
		this.rowMeta = rowMeta;
		this.memoryManager = memoryManager;
		// Pages are drawn lazily, up to numPages, as the output view fills.
		this.memSource = new LazyMemorySegmentSource(null, memoryManager, numPages);
		try {
			this.buffer = new SpillingOutputView(ioManager, memSource, memoryManager.getPageSize());
			this.serializer = new RowSerializer(rowMeta);
			instanceCount.incrementAndGet();
		} catch (Exception e) {
			try {
				memSource.close();
			} catch (Exception e1) {
			}
			throw new AlgoException(e);
		}

	}

	public static int getInstanceCount() {
		return instanceCount.get();
	}

	public void writeRowIter(Iterator<Row> iter) {
		if (eof) {
			throw new AlgoException("Can't write again after iterated.");
		}
		try {
			while (iter.hasNext()) {
				serializer.serialize(iter.next(), buffer);
				elementCount++;
				// The limit is checked after the row is already serialized and counted.
				checkLimit();
			}
		} catch (Exception e) {
			// A failed write closes the writer, so it cannot be reused after an exception.
			try {
				this.close();
			} catch (Throwable e1) {
			}
			throw AlgoException.wrap(e);
		}
	}

	@Override
	public void writeRow(Row row) {
		if (eof) {
			throw new AlgoException("Can't write again after iterated.");
		}
		try {
			serializer.serialize(row, buffer);
			elementCount++;
			checkLimit();
		} catch (Exception e) {

			try {
				this.close();
			} catch (Throwable e1) {
			}
			throw AlgoException.wrap(e);
		}
	}

	/**
	 * With a configured maximum of 1000, the 1000th row is written and then this throws, because
	 * the test is elementCount >= maxrows.
	 */
	private void checkLimit() {
		int maxrows = AlgoConfiguration.DATASET_SPILL_MAXROWS.getInt();
		if (elementCount >= maxrows) {
			String message = "Exceed spilling disk rows limitation:" + maxrows + ", current rows count:"
					+ elementCount + ", DataSet:" + rowMeta.toString();
			logger.error(message);
			throw new AlgoExceedAllowMaxRowsToDiskException(message, elementCount, maxrows);
		}
	}

	@Override
	public void writeEof() {
		this.eof = true;
	}

	/**
	 * Draws a fresh spill-buffer memory manager and allows all of its pages for a second,
	 * concurrent read view.
	 */
	private LazyMemorySegmentSource getMemSourceForInputView() {
		MemIO memIO = MemIOFactory.createForSpillBuffer();
		return new LazyMemorySegmentSource(null, memIO.getMemoryManager(), memIO.getMemoryManager().getTotalNumPages());
	}

	private LinkedList<InputViewIterator> iterators = new LinkedList<>();

	private boolean eof = false;

	@Override
	public Iterator<Row> iterator() {
		if (!eof) {
			eof = true;
		}
		// With no earlier iterator, or only closed ones, the buffer's own view is reused. Closed
		// iterators stay in the list and are skipped here.
		boolean allClosed = true;
		for (InputViewIterator iter : iterators) {
			if (!iter.isClosed()) {
				allClosed = false;
				break;
			}
		}
		DataInputView inView = null;

		try {
			if (allClosed) {
				inView = this.buffer.getView();
			} else {
				// another iterator is still reading, so this one needs its own memory
				inView = this.buffer.getViewNew(this.getMemSourceForInputView());
			}

		} catch (Exception e) {
			try {
				this.close();
			} catch (Throwable e1) {
			}
			throw new AlgoException(e);
		}

		InputViewIterator iter = new InputViewIterator(inView);
		iterators.add(iter);

		return iter;
	}

	/**
	 * Reads rows from one input view. It stops at the writer's live elementCount and closes its
	 * view once it reaches the end.
	 */
	private class InputViewIterator implements Iterator<Row> {
		private boolean inViewClosed;
		private int pos;
		private DataInputView inView;

		public InputViewIterator(DataInputView inView) {
			this.inView = inView;
		}

		@Override
		public boolean hasNext() {
			// Reaching the end closes the view, so a loop that runs to completion frees its reader
			// without an explicit close.
			boolean b = pos < elementCount;
			if (!b) {
				this.closeInView();
			}
			return b;
		}

		@Override
		public Row next() {
			if (pos >= elementCount) {
				this.closeInView();
				throw new NoSuchElementException();
			}
			try {
				Row row = serializer.deserialize(this.inView);
				pos++;
				return row;
			} catch (Exception e) {
				// A read failure closes this view and the whole writer.
				try {
					this.closeInView();
					AsynSpillWriter.this.close();
				} catch (Throwable e1) {
				}
				throw new AlgoException(e, "pos=" + pos + ",elementCount=" + elementCount);

			}

		}

		public boolean isClosed() {
			return inViewClosed;
		}

		private void closeInView() {
			if (inViewClosed) {
				return;
			}
			this.inViewClosed = true;
			if (inView instanceof ChannelReaderInputView) {
				try {
					((ChannelReaderInputView) inView).close();
				} catch (IOException e) {
				}
			}
		}

	}

	@Override
	public int size() {
		return elementCount;
	}

	@Override
	public void close() {
		// Calling close again does nothing, so the counter is lowered only once.
		if (closed) {
			return;
		}
		this.closed = true;
		instanceCount.decrementAndGet();
		this.memSource.close();
		for (InputViewIterator iter : iterators) {
			try {
				iter.closeInView();
			} catch (Exception e) {
			}
		}
		try {
			this.buffer.close();
		} catch (IOException e) {
		}
	}

}
