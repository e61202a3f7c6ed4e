/*
 * Provides DataInput-style reading over a sequence of fixed-size pages. Pages come either from a
 * list in memory or from a file, read through a channel that is kept filled with read-ahead
 * requests. An InputStream adapter wrapped in a DataInputStream routes every typed read through
 * ensurePage, which moves on to the next page when the current one is used up. In file mode each
 * finished page buffer is sent back to the channel to be refilled, so the given buffers rotate
 * until numBlocks pages have been read.
 */
package kd.bos.algo.util.io.disk;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import kd.bos.algo.util.memory.DataInputView;
import kd.bos.algo.util.memory.MemorySegment;

/**
 * Reads bytes page after page: either from pages held in memory, or from a page file through a
 * reader channel that refills the given buffers ahead of the reader.
 */
public class ChannelReaderInputView implements DataInputView {

	/**
	 * Set only in memory mode.
	 */
	private final List<MemorySegment> memoryPages;

	/**
	 * Set only in file mode.
	 */
	private final AsynchronousFileIOChannel<MemorySegment, ReadRequest> reader;

	private final LinkedBlockingQueue<MemorySegment> returnQueue;

	/**
	 * Total pages this view will deliver; reading ends after the last one.
	 */
	private final int numBlocks;

	/**
	 * Read requests submitted so far; never exceeds numBlocks.
	 */
	private int issued;

	/**
	 * Pages handed to the reader so far.
	 */
	private int consumed;

	private MemorySegment current;

	/**
	 * Read offset in current; every page is read to its full size.
	 */
	private int pos;

	private boolean closed;

	private final DataInputStream in = new DataInputStream(new InputStream() {
		@Override
		public int read() throws IOException {
			// Returns -1 at the end so that DataInputStream raises EOFException on typed reads.
			if (!ensurePage()) {
				return -1;
			}
			// Masking gives 0 to 255, so a byte of -1 is not confused with the end of the stream.
			return current.get(pos++) & 0xff;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			// The InputStream contract requires 0, not -1, for an empty request.
			if (len == 0) {
				return 0;
			}
			if (!ensurePage()) {
				return -1;
			}
			// Copies only up to the end of the current page; readFully calls again for the rest.
			int n = Math.min(len, current.size() - pos);
			current.get(pos, b, off, n);
			pos += n;
			return n;
		}
	});

	/**
	 * Over pages held in memory, in order.
	 */
	public ChannelReaderInputView(List<MemorySegment> pages) {
		this.memoryPages = pages;
		this.reader = null;
		this.returnQueue = null;
		// Pages are used in list order.
		this.numBlocks = pages.size();
	}

	/**
	 * Over the first numBlocks pages of a page file, using the given buffers.
	 */
	public ChannelReaderInputView(IOManager ioManager, File file, List<MemorySegment> buffers, int numBlocks)
			throws IOException {
		this.memoryPages = null;
		this.returnQueue = new LinkedBlockingQueue<>();
		this.reader = ioManager.createBlockChannelReader(file, returnQueue);
		this.numBlocks = numBlocks;
		// Iterates over a copy so that later changes to the caller's list do not affect this loop.
		for (MemorySegment buffer : new ArrayList<>(buffers)) {
			// Prefetches at most numBlocks pages: 3 buffers with 10 blocks issue 3 reads, and 5
			// buffers with 2 blocks issue 2.
			if (issued >= numBlocks) {
				break;
			}
			reader.readBlock(buffer);
			issued++;
		}
	}

	private boolean ensurePage() throws IOException {
		// The current page still has bytes, so nothing needs to move.
		if (current != null && pos < current.size()) {
			return true;
		}
		if (closed || consumed >= numBlocks) {
			return false;
		}
		if (reader == null) {
			// Memory mode just steps through the list.
			current = memoryPages.get(consumed++);
		} else {
			// The page just finished is reused as the buffer for the next read. With 3 buffers and
			// 10 blocks, finishing page 1 issues read 4. Nothing is reissued on the first call or
			// once all reads have been issued.
			if (current != null && issued < numBlocks) {
				reader.readBlock(current);
				issued++;
			}
			try {
				// Blocks until the worker returns a page; pages arrive in request order because
				// one thread serves the channel.
				current = returnQueue.take();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new IOException(e);
			}
			consumed++;
			// Checked after taking, because a failed read still returns its buffer.
			reader.checkErroneous();
		}
		pos = 0;
		return true;
	}

	/**
	 * Later reads report end of stream, and in file mode closing waits for outstanding prefetches.
	 */
	public void close() throws IOException {
		if (closed) {
			return;
		}
		closed = true;
		if (reader != null) {
			reader.close();
		}
	}

	@Override
	public void skipBytesToRead(int numBytes) throws IOException {
		// A short skip means the stream ended first.
		if (in.skipBytes(numBytes) < numBytes) {
			throw new EOFException();
		}
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		return in.read(b, off, len);
	}

	@Override
	public int read(byte[] b) throws IOException {
		return in.read(b);
	}

	@Override
	public void readFully(byte[] b) throws IOException {
		in.readFully(b);
	}

	@Override
	public void readFully(byte[] b, int off, int len) throws IOException {
		in.readFully(b, off, len);
	}

	@Override
	public int skipBytes(int n) throws IOException {
		return in.skipBytes(n);
	}

	@Override
	public boolean readBoolean() throws IOException {
		return in.readBoolean();
	}

	@Override
	public byte readByte() throws IOException {
		return in.readByte();
	}

	@Override
	public int readUnsignedByte() throws IOException {
		return in.readUnsignedByte();
	}

	@Override
	public short readShort() throws IOException {
		return in.readShort();
	}

	@Override
	public int readUnsignedShort() throws IOException {
		return in.readUnsignedShort();
	}

	@Override
	public char readChar() throws IOException {
		return in.readChar();
	}

	@Override
	public int readInt() throws IOException {
		return in.readInt();
	}

	@Override
	public long readLong() throws IOException {
		return in.readLong();
	}

	@Override
	public float readFloat() throws IOException {
		return in.readFloat();
	}

	@Override
	public double readDouble() throws IOException {
		return in.readDouble();
	}

	@Override
	@SuppressWarnings("deprecation")
	public String readLine() throws IOException {
		return in.readLine();
	}

	@Override
	public String readUTF() throws IOException {
		return in.readUTF();
	}
}
