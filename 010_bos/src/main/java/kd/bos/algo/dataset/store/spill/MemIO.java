/*
 * Pairs a per-instance heap memory manager with one IOManager shared by all instances. That
 * IOManager is built once, at class load, from the comma-separated temp directories and the
 * configured parallelism.
 */
package kd.bos.algo.dataset.store.spill;

import kd.bos.algo.config.AlgoConfiguration;
import kd.bos.algo.util.io.disk.IOManager;
import kd.bos.algo.util.io.disk.IOManagerAsync;

public class MemIO {
	private static String[] tempDirs = AlgoConfiguration.IO_TMP_DIRS.getString().split(",");
	private static IOManager ioManager = new IOManagerAsync(tempDirs, AlgoConfiguration.IO_PARALLEL.getInt());
	private HeapMemoryManager memoryManager;

	public MemIO(int memorySize, int pageSize) {
		memoryManager = new HeapMemoryManager(memorySize, pageSize);
	}

	public IOManager getIoManager() {
		return ioManager;
	}

	public HeapMemoryManager getMemoryManager() {
		return memoryManager;
	}

	public void close() {
		memoryManager.shutdown();
	}

}
