/*
 * Keeps elements in an array as a binary heap with the smallest, by the comparator, at index 0.
 * add places a new element at the end and sifts it up, and poll moves the last element to the root
 * and sifts it down. adjustTop re-sifts the root after a caller has changed the top element in
 * place. The array doubles when it is full.
 */
package kd.bos.algo.dataset.store.sort;

import java.util.Arrays;
import java.util.Comparator;

/**
 * A binary min-heap whose top can be changed in place and sifted down again with adjustTop.
 */
public class PartialOrderPriorityQueue<T> {

    private final Comparator<T> comparator;
    private Object[] heap;
    private int size;

    public PartialOrderPriorityQueue(Comparator<T> comparator, int capacity) {
        this.comparator = comparator;
        // At least one slot, so doubling the length never starts from zero.
        this.heap = new Object[Math.max(1, capacity)];
    }

    public int size() {
        return size;
    }

    public void add(T element) {
        if (size == heap.length) {
            heap = Arrays.copyOf(heap, size * 2);
        }
        heap[size] = element;
        siftUp(size++);
    }

    @SuppressWarnings("unchecked")
    public T peek() {
        return size == 0 ? null : (T) heap[0];
    }

    @SuppressWarnings("unchecked")
    public T poll() {
        if (size == 0) {
            return null;
        }
        T top = (T) heap[0];
        // Example: with 3 elements, size becomes 2, the element at index 2 moves to 0, and slot 2
        // is cleared to drop the reference.
        heap[0] = heap[--size];
        heap[size] = null;
        if (size > 0) {
            siftDown(0);
        }
        return top;
    }

    /**
     * Restores the order after the top element changed.
     */
    public void adjustTop() {
        if (size > 0) {
            siftDown(0);
        }
    }

    @SuppressWarnings("unchecked")
    private int cmp(int i, int j) {
        return comparator.compare((T) heap[i], (T) heap[j]);
    }

    private void swap(int i, int j) {
        Object t = heap[i];
        heap[i] = heap[j];
        heap[j] = t;
    }

    private void siftUp(int i) {
        while (i > 0) {
            // The parent of i is (i - 1) / 2, so children 1 and 2 share parent 0.
            int parent = (i - 1) >>> 1;
            if (cmp(i, parent) >= 0) {
                return;
            }
            swap(i, parent);
            i = parent;
        }
    }

    private void siftDown(int i) {
        while (true) {
            int left = 2 * i + 1;
            if (left >= size) {
                return;
            }
            // Picks the smaller child; when the children are equal, the left one is taken.
            int least = left + 1 < size && cmp(left + 1, left) < 0 ? left + 1 : left;
            // Stops when the node is no greater than its smaller child, so equal elements are
            // never swapped.
            if (cmp(least, i) >= 0) {
                return;
            }
            swap(i, least);
            i = least;
        }
    }
}
