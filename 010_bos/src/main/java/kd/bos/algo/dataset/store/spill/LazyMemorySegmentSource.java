/*
 * Hands out heap pages from a HeapMemoryManager, capped at maxNum in total. It gives them one at a
 * time through nextSegment until the cap is reached, then returns null.
 */
package kd.bos.algo.dataset.store.spill;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.util.memory.MemorySegment;
import kd.bos.algo.util.memory.MemorySegmentSource;

public class LazyMemorySegmentSource implements MemorySegmentSource {
	private HeapMemoryManager mm;
	private int maxNum;
	private int allocatedNum;
	private Object owner;

	public LazyMemorySegmentSource(Object owner, HeapMemoryManager mm, int maxNum) {
		this.owner = owner;
		this.mm = mm;
		this.maxNum = maxNum;
	}

	/**
	 * Allocates the full maxNum pages, whatever was already handed out, and marks the cap as used.
	 */
	public List<MemorySegment> getAllSegment() {
		ArrayList<MemorySegment> list = new ArrayList<>();
		mm.allocatePages(owner, list, this.maxNum);
		allocatedNum = maxNum;
		return list;
	}

	public MemorySegment nextSegment() {
		if (allocatedNum < maxNum) {
			allocatedNum++;
			return mm.allocateOne();
		}
		return null;

	}

	public void close() {

	}
}
