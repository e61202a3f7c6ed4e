/*
 * Acts as a DataOutputView whose bytes all pass through the inner DataOutputStream into the
 * current memory page at pos. While the memory source keeps giving pages, full pages are only kept
 * in fullPages. The first time it gives none, a temp file and a block writer are created and every
 * kept page is written. From then on pages circulate: a full page is written, and the next page is
 * one the writer hands back through returnQueue. getView or getViewNew ends writing and reads the
 * bytes back in order, from memory or from the file.
 */
package kd.bos.algo.dataset.store.spill;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import kd.bos.algo.util.io.disk.AsynchronousFileIOChannel;
import kd.bos.algo.util.io.disk.ChannelReaderInputView;
import kd.bos.algo.util.io.disk.IOManager;
import kd.bos.algo.util.memory.DataInputView;
import kd.bos.algo.util.memory.DataOutputView;
import kd.bos.algo.util.memory.MemorySegment;
import kd.bos.algo.util.memory.MemorySegmentSource;

/**
 * Writes bytes into pages from the memory source. When the source runs dry, the filled pages go
 * to a temp file through the I/O manager, and from then on each page is written once full and
 * reused. getView reads everything back in order.
 */
public class SpillingOutputView implements DataOutputView {

	private final IOManager ioManager;

	private final MemorySegmentSource memSource;

	private final ArrayList<MemorySegment> fullPages = new ArrayList<>();

	/**
	 * The page being filled; null once writing has ended or the view is closed.
	 */
	private MemorySegment current;

	/**
	 * Offset of the next byte in current; it equals current.size() when the page is full.
	 */
	private int pos;

	private AsynchronousFileIOChannel<MemorySegment, ?> writer;

	/**
	 * Pages come back here after the writer has written them; take blocks until one is available.
	 */
	private LinkedBlockingQueue<MemorySegment> returnQueue;

	private File file;

	/**
	 * Number of pages written to the file, given to the reader so it knows how many blocks to
	 * read.
	 */
	private int numBlocks;

	private boolean writeEnded;

	/**
	 * Both write methods move to the next page only when a byte is about to go past the end, so a
	 * page filled exactly is handed on at the next byte or at the end of writing.
	 */
	private final DataOutputStream out = new DataOutputStream(new OutputStream() {
		@Override
		public void write(int b) throws IOException {
			if (pos >= current.size()) {
				nextPage();
			}
			current.put(pos++, (byte) b);
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			while (len > 0) {
				if (pos >= current.size()) {
					nextPage();
				}
				// Example: with page size 32, pos 30 and 5 bytes, 2 bytes fill this page, nextPage
				// runs, and 3 bytes go to the next page from offset 0.
				int n = Math.min(len, current.size() - pos);
				current.put(pos, b, off, n);
				pos += n;
				off += n;
				len -= n;
			}
		}
	});

	public SpillingOutputView(IOManager ioManager, MemorySegmentSource memSource, int pageSize) throws IOException {
		this.ioManager = ioManager;
		this.memSource = memSource;
		// The first page is taken at once, so the source must have at least one page.
		this.current = memSource.nextSegment();
		if (this.current == null) {
			throw new IOException("No memory page for the spilling buffer.");
		}
	}

	private void nextPage() throws IOException {
		if (writeEnded) {
			throw new IOException("Writing has ended.");
		}
		// No file yet: keep the full page in memory and try for another.
		if (writer == null) {
			fullPages.add(current);
			MemorySegment next = memSource.nextSegment();
			if (next != null) {
				current = next;
				pos = 0;
				return;
			}
			// The source is dry: every kept page, including the one just filled, goes to a new
			// temp file.
			file = ioManager.createTempFile();
			returnQueue = new LinkedBlockingQueue<>();
			writer = ioManager.createBlockChannelWriter(file, returnQueue);
			for (MemorySegment page : fullPages) {
				writer.writeBlock(page);
				numBlocks++;
			}
			fullPages.clear();
		} else {
			writer.writeBlock(current);
			numBlocks++;
		}
		// Waits for a written page to come back; once the file exists, this is the only way to get
		// a page.
		current = take();
		pos = 0;
	}

	private MemorySegment take() throws IOException {
		try {
			MemorySegment page = returnQueue.take();
			// The writer is checked with checkErroneous each time a page comes back, before that
			// page is reused.
			writer.checkErroneous();
			return page;
		} catch (InterruptedException e) {
			// The interrupt flag is restored before the interrupt is turned into an IOException.
			Thread.currentThread().interrupt();
			throw new IOException(e);
		}
	}

	private void endWriting() throws IOException {
		if (writeEnded) {
			return;
		}
		writeEnded = true;
		// The partly filled last page is kept or written like a full one, so the reader gets it
		// either way.
		if (writer == null) {
			fullPages.add(current);
		} else {
			writer.writeBlock(current);
			numBlocks++;
			// The writer is closed once the last page is queued; reading starts only after this.
			writer.close();
		}
		current = null;
	}

	/**
	 * Ends writing and reads back with this buffer's own pages.
	 */
	public DataInputView getView() throws IOException {
		endWriting();
		// Nothing was spilled: read straight from the pages in memory.
		if (writer == null) {
			return new ChannelReaderInputView(fullPages);
		}
		List<MemorySegment> buffers = new ArrayList<>();
		// Reuses as read buffers whatever pages the writer has already handed back; drainTo does
		// not wait for more.
		returnQueue.drainTo(buffers);
		return new ChannelReaderInputView(ioManager, file, buffers, numBlocks);
	}

	/**
	 * Ends writing and reads back with pages from another source, beside other readers.
	 */
	public DataInputView getViewNew(MemorySegmentSource source) throws IOException {
		endWriting();
		if (writer == null) {
			return new ChannelReaderInputView(fullPages);
		}
		List<MemorySegment> buffers = new ArrayList<>();
		MemorySegment page;
		// Takes every page the other source will give, and fails if it gives none.
		while ((page = source.nextSegment()) != null) {
			buffers.add(page);
		}
		if (buffers.isEmpty()) {
			throw new IOException("No memory page for reading the spilled buffer.");
		}
		return new ChannelReaderInputView(ioManager, file, buffers, numBlocks);
	}

	public void close() throws IOException {
		// Marks writing as ended, so a later endWriting does nothing.
		writeEnded = true;
		fullPages.clear();
		current = null;
		if (writer != null) {
			try {
				// closeAndDelete closes the writer and removes its temp file; writer is cleared
				// even if that call throws.
				writer.closeAndDelete();
			} finally {
				writer = null;
			}
		}
	}

	@Override
	public void skipBytesToWrite(int numBytes) throws IOException {
		// Skipped bytes are written as zeros, one at a time.
		for (int i = 0; i < numBytes; i++) {
			out.write(0);
		}
	}

	@Override
	public void write(DataInputView source, int numBytes) throws IOException {
		// Copies the bytes through a temporary array of numBytes bytes.
		byte[] b = new byte[numBytes];
		source.readFully(b);
		out.write(b);
	}

	@Override
	public void write(int b) throws IOException {
		out.write(b);
	}

	@Override
	public void write(byte[] b) throws IOException {
		out.write(b);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		out.write(b, off, len);
	}

	@Override
	public void writeBoolean(boolean v) throws IOException {
		out.writeBoolean(v);
	}

	@Override
	public void writeByte(int v) throws IOException {
		out.writeByte(v);
	}

	@Override
	public void writeShort(int v) throws IOException {
		out.writeShort(v);
	}

	@Override
	public void writeChar(int v) throws IOException {
		out.writeChar(v);
	}

	@Override
	public void writeInt(int v) throws IOException {
		out.writeInt(v);
	}

	@Override
	public void writeLong(long v) throws IOException {
		out.writeLong(v);
	}

	@Override
	public void writeFloat(float v) throws IOException {
		out.writeFloat(v);
	}

	@Override
	public void writeDouble(double v) throws IOException {
		out.writeDouble(v);
	}

	@Override
	public void writeBytes(String s) throws IOException {
		out.writeBytes(s);
	}

	@Override
	public void writeChars(String s) throws IOException {
		out.writeChars(s);
	}

	@Override
	public void writeUTF(String s) throws IOException {
		out.writeUTF(s);
	}
}
