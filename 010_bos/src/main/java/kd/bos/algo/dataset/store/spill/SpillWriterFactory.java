/*
 * Chooses the memory size for asynchronous spill writers.
 */
package kd.bos.algo.dataset.store.spill;

import kd.bos.algo.RowMeta;
import kd.bos.algo.config.AlgoConfiguration;

public class SpillWriterFactory {
	public static SpillWriter createSpill(RowMeta rowMeta) {
		// Switches to the minimal buffer once live writers exceed the configured maximum. With a
		// maximum of 10, the 11th concurrent writer still gets a full buffer, and the 12th gets
		// the small one.
		boolean min = !(AsynSpillWriter.getInstanceCount() <= AlgoConfiguration.MEMORY_SPILL_ASYN_MAXINSTANCE
				.getInt());
		return SpillWriterFactory.createAsynSpill(rowMeta, min);
	}

	public static SpillWriter createLocalStorageSpill(RowMeta rowMeta) {
		return new LocalStorageSpillWriter(rowMeta);
	}

	public static SpillWriter createAsynSpill(RowMeta rowMeta) {
		return createAsynSpill(rowMeta, false);
	}

	public static SpillWriter createAsynSpill(RowMeta rowMeta, boolean min) {
		MemIO memIO = min ? MemIOFactory.createForMinSpillBuffer() : MemIOFactory.createForSpillBuffer();
		// Each writer may use every page of its own manager.
		return new AsynSpillWriter(rowMeta, memIO.getMemoryManager(), memIO.getIoManager(),
				memIO.getMemoryManager().getTotalNumPages());
	}
}
