/*
 * Polls a channel's event store on a daemon thread and hands each new event to the channel's bus
 * implementation. It remembers the last consumed sequence number and sleeps up to ten seconds
 * between rounds. It is woken early when the store reports a max sequence different from that
 * number. Each round drains every event up to the current max before sleeping again.
 */
package kd.bos.xdb.eventbus;

import kd.bos.ha.component.KeepAliveService;
import kd.bos.instance.Instance;
import kd.bos.xdb.XDBLogable;
import kd.bos.xdb.util.Pair;

final class EventBusDispatcher implements Runnable, XDBLogable {
    private static final String instanceId = Instance.getInstanceId();
    private static final int pull_interval = 10 * 1000; //10s
    private final Object snooper = new Object();
    private EventStore es;
    private final String channel;
    /**
     * Volatile because the change listener reads it on another thread while the run loop writes
     * it.
     */
    private volatile long consumedEventSeq = 0L;

    EventBusDispatcher(EventStore es) {
        this.es = es;
        this.channel = es.getChannel();
        RedisErrorChangeDispatcherListener listener = new RedisErrorChangeDispatcherListener(this);
        KeepAliveService.registerKeepAliveListener(listener);
    }

    void start() {
        // Starting from the current max means events published before start are not delivered.
        this.consumedEventSeq = es.getMaxEventSeq();
        es.addMaxEventSeqChangeListener(seq -> {
            if (this.consumedEventSeq != seq) {
                synchronized (snooper) {
                    snooper.notifyAll();
                }
            }
        });
        Thread t = new Thread(this);
        t.setName("XDBEventBus-" + channel);
        t.setDaemon(true);
        t.start();
    }

    @Override
    public void run() {
        Thread t = Thread.currentThread();
        while (!t.isInterrupted()) {
            try {
                snoop();
                while (true) {
                    // Each call returns the next stored event after consumedEventSeq, or the max
                    // with a null event once none is left, which ends the round.
                    Pair<Long, Event> eventPair = es.consumeEvent(consumedEventSeq);
                    consumedEventSeq = eventPair.getKey();
                    Event event = eventPair.getValue();
                    if (null == event) {
                        break;
                    }

                    // Events flagged to skip their own instance are dropped here only when this
                    // instance published them.
                    if (event.isIgnoreConsumeByMySelf() && instanceId.equals(event.getInstanceId())) {
                        continue;
                    }
                    EventBusImpl.onReceiveEvent(channel, event);
                }
            } catch (Exception e) {
                log.error("EventBusDispatcher error: " + e.getMessage(),e);
            }
        }
    }

    private void snoop() {
        synchronized (snooper) {
            try {
                // Returns on notifyAll from the listener or after the interval; an interrupt
                // during the wait is swallowed.
                snooper.wait(pull_interval);
            } catch (InterruptedException e) {
            }
        }
    }

    public EventStore getEventStore() {
        return es;
    }

    public void setEventStore(EventStore es) {
        this.es = es;
    }
}
