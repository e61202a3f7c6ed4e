/*
 * A bounded FIFO buffer. Every method synchronizes on the instance, so threads that offer and read
 * at the same time see one consistent order.
 */
package kd.bos.mservice.monitor;

import java.util.LinkedList;

/**
 * A FIFO queue that keeps at most limit elements: offering to a full queue drops the oldest.
 * Index 0 is the oldest element, getLast() the newest.
 */
public class LimitQueue<E> {

    private final int limit;
    private final LinkedList<E> queue = new LinkedList<>();

    public LimitQueue(int limit) {
        this.limit = limit;
    }

    public synchronized boolean offer(E e) {
        // The oldest element is evicted before the add, so a full queue keeps its size. With limit
        // 3 holding a,b,c, offer(d) leaves b,c,d, and get(0) then returns b.
        if (queue.size() >= limit) {
            queue.poll();
        }
        return queue.offer(e);
    }

    public synchronized E poll() {
        return queue.poll();
    }

    public synchronized int size() {
        return queue.size();
    }

    /**
     * @return the newest element, or null when empty
     */
    public synchronized E getLast() {
        return queue.peekLast();
    }

    public synchronized E get(int index) {
        // An index outside 0..size()-1 throws IndexOutOfBoundsException from LinkedList.get.
        return queue.get(index);
    }
}
