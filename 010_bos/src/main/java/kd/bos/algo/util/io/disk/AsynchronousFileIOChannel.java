/*
 * Moves whole pages between memory and one file through a compressing writer or a decompressing
 * reader. Callers queue a page with writeBlock or readBlock, a worker thread runs the request, and
 * handleProcessedBuffer hands the page back through the return queue. A pending counter guarded by
 * lock lets close wait until every queued request has finished. The first worker error is stored
 * and rethrown on the caller's next submit, check or close.
 */
package kd.bos.algo.util.io.disk;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import kd.bos.algo.util.io.disk.compress.CompressIOFactroy;
import kd.bos.algo.util.io.disk.compress.CompressReader;
import kd.bos.algo.util.io.disk.compress.CompressWriter;
import kd.bos.algo.util.memory.MemorySegment;

/**
 * A file read or written in whole pages by an I/O worker. Each processed page is handed back
 * through the return queue, in request order.
 */
public class AsynchronousFileIOChannel<T, R extends IORequest> {

	final FileChannel fileChannel;

	private final File file;

	/**
	 * Shared with the worker thread that runs the requests.
	 */
	private final BlockingQueue<IORequest> requestQueue;

	/**
	 * Filled pages come back here for the caller to take.
	 */
	private final LinkedBlockingQueue<T> returnQueue;

	/**
	 * Guards pending and closed across the caller and worker threads.
	 */
	private final Object lock = new Object();

	/**
	 * Requests submitted but not yet handed back.
	 */
	private int pending;

	/**
	 * Volatile so that an error set on the worker thread is seen by the caller's thread.
	 */
	private volatile IOException exception;

	/**
	 * Only one of writer and reader is set, depending on the mode the channel was opened in.
	 */
	private CompressWriter writer;

	private CompressReader reader;

	private boolean closed;

	AsynchronousFileIOChannel(File file, boolean write, BlockingQueue<IORequest> requestQueue,
			LinkedBlockingQueue<T> returnQueue, String compressType) throws IOException {
		this.file = file;
		this.requestQueue = requestQueue;
		this.returnQueue = returnQueue;
		// Write mode truncates an existing file, so reusing a path discards its old pages.
		if (write) {
			this.fileChannel = FileChannel.open(file.toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE,
					StandardOpenOption.TRUNCATE_EXISTING);
			this.writer = CompressIOFactroy.getWriter(compressType, fileChannel);
		} else {
			this.fileChannel = FileChannel.open(file.toPath(), StandardOpenOption.READ);
			this.reader = CompressIOFactroy.getReader(compressType, fileChannel);
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void writeBlock(MemorySegment segment) throws IOException {
		// The raw cast only satisfies the request constructor's type parameter.
		submit(new SegmentWriteRequest((AsynchronousFileIOChannel) this, segment, writer));
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void readBlock(MemorySegment segment) throws IOException {
		submit(new SegmentReadRequest((AsynchronousFileIOChannel) this, segment, reader));
	}

	private void submit(IORequest request) throws IOException {
		// Fails fast when an earlier request already failed.
		checkErroneous();
		synchronized (lock) {
			if (closed) {
				throw new IOException("Channel is closed.");
			}
			// Counting before enqueueing ensures close can never see zero pending while this
			// request is still in flight.
			pending++;
		}
		requestQueue.add(request);
	}

	/**
	 * Completes one request: records its error, returns its page, and lowers the pending count.
	 */
	void handleProcessedBuffer(T buffer, IOException ioex) {
		// Only the first error is kept; later ones are dropped.
		if (ioex != null && exception == null) {
			exception = ioex;
		}
		// The page is returned even on error, so a reader blocked on the return queue wakes up and
		// can then check for the error.
		returnQueue.add(buffer);
		synchronized (lock) {
			pending--;
			// Wakes close, which waits for pending to reach zero.
			lock.notifyAll();
		}
	}

	public void checkErroneous() throws IOException {
		if (exception != null) {
			throw exception;
		}
	}

	/**
	 * Waits for the requests in flight, then closes the file.
	 */
	public void close() throws IOException {
		synchronized (lock) {
			if (closed) {
				return;
			}
			// Set before waiting, so any submit from now on fails.
			closed = true;
			while (pending > 0) {
				try {
					// The timed wait rechecks pending each second.
					lock.wait(1000);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					throw new IOException("Interrupted while closing channel.", e);
				}
			}
		}
		// The compressor is closed before the file channel so it can flush its last bytes. The
		// finally block closes the file even when that flush fails.
		try {
			if (writer != null) {
				writer.close();
			}
			if (reader != null) {
				reader.close();
			}
		} finally {
			fileChannel.close();
		}
		// Reports a worker error that happened after the last submit.
		checkErroneous();
	}

	public void closeAndDelete() throws IOException {
		try {
			close();
		} finally {
			// Deletes the file even when close throws.
			file.delete();
		}
	}
}
