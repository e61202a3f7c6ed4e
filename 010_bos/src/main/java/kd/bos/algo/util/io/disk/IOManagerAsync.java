/*
 * Runs page reads and writes on a fixed set of worker threads, each draining its own request
 * queue. Channels are assigned to queues in turn, and each worker runs a request, then reports the
 * outcome through requestDone.
 */
package kd.bos.algo.util.io.disk;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.algo.util.memory.MemorySegment;

/**
 * Runs page reads and writes on parallel daemon threads. Each channel is served by one thread, so
 * its requests run in submission order.
 */
public class IOManagerAsync extends IOManager {

	private final LinkedBlockingQueue<IORequest>[] queues;

	private final AtomicInteger nextQueue = new AtomicInteger();

	@SuppressWarnings("unchecked")
	public IOManagerAsync(String[] tempDirs, int parallel) {
		super(tempDirs);
		// At least one worker, even for a zero or negative setting.
		int n = Math.max(1, parallel);
		queues = new LinkedBlockingQueue[n];
		for (int i = 0; i < n; i++) {
			LinkedBlockingQueue<IORequest> queue = new LinkedBlockingQueue<>();
			queues[i] = queue;
			// Daemon workers do not keep the JVM alive.
			Thread worker = new Thread(() -> work(queue), "algo-io-" + i);
			worker.setDaemon(true);
			worker.start();
		}
	}

	/**
	 * Runs until the worker thread is interrupted.
	 */
	private void work(LinkedBlockingQueue<IORequest> queue) {
		while (true) {
			IORequest request;
			try {
				request = queue.take();
			} catch (InterruptedException e) {
				return;
			}
			IOException ioex = null;
			try {
				// Any request that is not a WriteRequest is treated as a read.
				if (request instanceof WriteRequest) {
					((WriteRequest) request).write();
				} else {
					((ReadRequest) request).read();
				}
			} catch (IOException e) {
				ioex = e;
			} catch (Throwable t) {
				// Other throwables are wrapped so the worker survives and requestDone still runs,
				// which keeps the channel's pending count from getting stuck.
				ioex = new IOException(t);
			}
			request.requestDone(ioex);
		}
	}

	private LinkedBlockingQueue<IORequest> nextQueue() {
		// Round robin over the queues; Math.abs keeps the index valid after the counter wraps.
		return queues[Math.abs(nextQueue.getAndIncrement() % queues.length)];
	}

	@Override
	public AsynchronousFileIOChannel<MemorySegment, WriteRequest> createBlockChannelWriter(File file,
			LinkedBlockingQueue<MemorySegment> returnQueue) throws IOException {
		// The channel stays bound to this one queue, so its requests keep their order.
		return new AsynchronousFileIOChannel<>(file, true, nextQueue(), returnQueue, getCompressType());
	}

	@Override
	public AsynchronousFileIOChannel<MemorySegment, ReadRequest> createBlockChannelReader(File file,
			LinkedBlockingQueue<MemorySegment> returnQueue) throws IOException {
		return new AsynchronousFileIOChannel<>(file, false, nextQueue(), returnQueue, getCompressType());
	}
}
