/*
 * Spreads temp files over the configured folders in turn and creates page channels over them. The
 * compression type is read from configuration.
 */
package kd.bos.algo.util.io.disk;

import java.io.File;
import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.algo.config.AlgoConfiguration;
import kd.bos.algo.util.memory.MemorySegment;

/**
 * Temp files in the configured folders, taken in turn, and the page channels over them.
 */
public abstract class IOManager {

	private final File[] tempDirs;

	private final AtomicInteger nextDir = new AtomicInteger();

	protected IOManager(String[] tempDirs) {
		// Paths are trimmed, so spaces around the configured entries are ignored.
		this.tempDirs = new File[tempDirs.length];
		for (int i = 0; i < tempDirs.length; i++) {
			this.tempDirs[i] = new File(tempDirs[i].trim());
		}
	}

	public File createTempFile() {
		// Round robin: with 3 folders the calls use folders 0, 1, 2, 0 and so on. Math.abs keeps
		// the index valid after the counter wraps negative.
		File dir = tempDirs[Math.abs(nextDir.getAndIncrement() % tempDirs.length)];
		// The folder is created on demand, and the result is not checked.
		dir.mkdirs();
		// Only a random name is produced here; a writer channel creates the file when it opens it.
		return new File(dir, "algo-" + UUID.randomUUID() + ".spill");
	}

	/**
	 * Read again on every channel creation, so a configuration change affects later channels only.
	 */
	protected String getCompressType() {
		return AlgoConfiguration.IO_TMP_DIRS_COMPRESS.getString();
	}

	public abstract AsynchronousFileIOChannel<MemorySegment, WriteRequest> createBlockChannelWriter(File file,
			LinkedBlockingQueue<MemorySegment> returnQueue) throws IOException;

	public abstract AsynchronousFileIOChannel<MemorySegment, ReadRequest> createBlockChannelReader(File file,
			LinkedBlockingQueue<MemorySegment> returnQueue) throws IOException;
}
