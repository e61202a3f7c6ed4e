package kd.bos.algo.dataset.store.spill;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.util.memory.MemorySegment;

/**
 * Hands out fixed-size heap byte-array pages. release and shutdown do nothing, so pages are
 * reclaimed by garbage collection once unreferenced.
 */
public class HeapMemoryManager {
	private final int memorySize;

	private final int pageSize;

	private final int totalNumPages;

	/**
	 ** Creates a memory manager with the given capacity and given page size.
	 ** 
	 ** @param memorySize
	 **            The total size of the memory to be managed by this memory
	 **            manager.
	 ** @param pageSize
	 **            The size of the pages handed out by the memory manager.
	 */
	public HeapMemoryManager(int memorySize, int pageSize) {
		this.memorySize = memorySize;
		this.pageSize = pageSize;
		// Integer division drops any partial page. Both 2048/1024 and 3000/1024 give 2 pages.
		this.totalNumPages = memorySize / pageSize;

		if (this.totalNumPages < 1) {
			throw new IllegalArgumentException("The given amount of memory amounted to less than one page.");
		}

	}

	public int getMemorySize() {
		return memorySize;
	}

	public int getPageSize() {
		return pageSize;
	}

	public int getTotalNumPages() {
		return totalNumPages;
	}

	public void shutdown() {
	}

	public MemorySegment allocateOne() {
		return new MemorySegment(new byte[pageSize], null);
	}

	/**
	 * Appends exactly maxNum new pages; totalNumPages is not consulted and owner is ignored.
	 */
	public void allocatePages(Object owner, ArrayList<MemorySegment> list, int maxNum) {
		for (int i = maxNum; i > 0; i--) {
			MemorySegment segment = new MemorySegment(new byte[pageSize], null);
			list.add(segment);
		}
	}

	public void release(ArrayList<MemorySegment> allocatedMemorySegments) {
	}

	public List<MemorySegment> allocatePages(Object owner, int totalNumPages) {
		ArrayList<MemorySegment> list = new ArrayList<MemorySegment>();
		for (int i = totalNumPages; i > 0; i--) {
			MemorySegment segment = new MemorySegment(new byte[pageSize], null);
			list.add(segment);
		}
		return list;
	}
}
