package kd.bos.fake.mq.rabbitmqfake.queue;

import java.util.LinkedList;

/**
 * A FIFO queue that keeps at most limit elements: offering to a full queue drops the oldest.
 */
public class LimitQueue<E> {

    private final int limit;
    private final LinkedList<E> queue = new LinkedList<>();

    public LimitQueue(int limit) {
        this.limit = limit;
    }

    public synchronized boolean offer(E e) {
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
}
