/*
 * Buffers messages until a consumer is attached, then hands each message to a shared fixed thread
 * pool that calls the consumer. setConsumer drains the backlog into the pool, and after that
 * enqueue dispatches each message directly.
 */
package kd.bos.fake.mq.rabbitmqfake.queue;

import kd.bos.fake.mq.rabbitmqfake.Consume;
import kd.bos.mservice.monitor.LimitQueue;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

public class QueueFake {
    /**
     * Backlog for messages that arrive while no consumer is set, created with a limit of 2000.
     */
    private LimitQueue<Object> queue = new LimitQueue<>(2000);
    /**
     * One pool is shared by every queue. Its size comes from the system property
     * queuefake.thread.pool.max, defaulting to 8.
     */
    private static ThreadPool pools = ThreadPools.newFixedThreadPool("QueueFake-Counsume",
            Integer.getInteger( "queuefake.thread.pool.max", 8));

    private Consume consumer;

    public void enqueue(Object message){
        if(consumer==null){
            queue.offer(message);
        }else{
            synchronized (pools){
                pools.executeIncludeRequestContext(()->consumer.consume(message));
            }
        }
    }

    public Consume getConsumer() {
        return consumer;
    }

    /**
     * The consumer field is set before the drain, so new messages go straight to the pool.
     * Backlogged ones are submitted in poll order, though several pool threads may run them
     * concurrently.
     */
    public void setConsumer(Consume consumer) {
        this.consumer = consumer;
        synchronized (pools){
            while(queue.size()>0){
                Object o = queue.poll();
                if(o!=null){
                    pools.executeIncludeRequestContext(()->consumer.consume(o));
                }
            }
        }


    }
}
