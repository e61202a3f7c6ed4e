/*
 * Builds MemIO from the configured spill buffer and page sizes, or from a minimal memory of two
 * 1024-byte pages.
 */
package kd.bos.algo.dataset.store.spill;

import kd.bos.algo.config.AlgoConfiguration;

public class MemIOFactory {
	public static MemIO createForSpillBuffer() {
		return new MemIO(AlgoConfiguration.MEMORY_SPILL_BUFFER_SIZE.getInt(),
				AlgoConfiguration.MEMORY_BUFFER_PAGESIZE.getInt());
	}

	public static MemIO createForMinSpillBuffer() {
		return new MemIO(2048, 1024);
	}
}
