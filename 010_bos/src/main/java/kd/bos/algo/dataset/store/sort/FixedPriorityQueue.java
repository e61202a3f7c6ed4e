/*
 * Keeps the top smallest elements under the comparator in a bounded min-max heap and returns them
 * in ascending order; all adds must come before the first iterator() call.
 */
package kd.bos.algo.dataset.store.sort;

import com.google.common.collect.MinMaxPriorityQueue;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.AlgoException;

/**
 * 固定排序结果行数的队列
 */
public final class FixedPriorityQueue<T> {

	private final MinMaxPriorityQueue<T> queue;

	private final Comparator<T> comparator;

	private List<T> orderedData;

	private final int top;

	private T max;

	public FixedPriorityQueue(int top, Comparator<T> comparator) {
		this.top = top;
		this.comparator = comparator;
		queue = MinMaxPriorityQueue.orderedBy(comparator).maximumSize(top).create();
	}

	public void add(T element) {
		if (orderedData != null) {
			throw new AlgoException("FixedPriorityQueue has return iterator,can not add element.");
		}
		if (max == null) {
			queue.add(element);
			if (queue.size() == top) {
				max = queue.peekLast();
			}
		} else {
			// Once full, only elements strictly below the current maximum are offered; the heap
			// evicts its greatest and max is refreshed.
			if (comparator.compare(element, max) < 0) {
				queue.offer(element);
				max = queue.peekLast();
			}
		}
	}

	public Iterator<T> iterator() {
		if (orderedData == null) {
			orderedData = new ArrayList<T>(top);
			// Polling removes the least element each time, so the list ends ascending.
			while (!queue.isEmpty()) {
				orderedData.add(queue.poll());
			}
		}
		return orderedData.iterator();
	}
}
