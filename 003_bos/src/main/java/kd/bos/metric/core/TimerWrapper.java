/*
 * Adapts a Dropwizard (codahale) timer to the kd.bos.metric Timer interface by forwarding each
 * call to the wrapped instance, re-wrapping only snapshots and timing contexts so callers never
 * handle codahale types.
 */
package kd.bos.metric.core;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import kd.bos.metric.Snapshot;
import kd.bos.metric.Timer;

public class TimerWrapper implements Timer {

    private com.codahale.metrics.Timer inner;

    public TimerWrapper(com.codahale.metrics.Timer inner) {
        this.inner = inner;
    }


    public long getCount() {
        return inner.getCount();
    }


    public double getFifteenMinuteRate() {
        return inner.getFifteenMinuteRate();
    }


    public double getFiveMinuteRate() {
        return inner.getFiveMinuteRate();
    }


    public double getMeanRate() {
        return inner.getMeanRate();
    }


    public double getOneMinuteRate() {
        return inner.getOneMinuteRate();
    }


    public Snapshot getSnapshot() {
        // A new SnapshotWrapper is built on each call, around a fresh codahale snapshot.
        return new SnapshotWrapper(inner.getSnapshot());
    }


    public void update(long duration, TimeUnit unit) {
        inner.update(duration, unit);
    }


    public <T> T time(Callable<T> event) {
        try {
            return inner.time(event);
        } catch (Exception e) {
            // Any exception from the event, checked or unchecked, reaches the caller wrapped in
            // IllegalStateException, because this method declares no checked exceptions.
            throw new IllegalStateException(e);
        }
    }


    public Context time() {
        // Timing starts now, and the caller must close or stop the returned context to record the
        // elapsed time.
        return new ContextWrapper(inner.time());
    }

    public static class ContextWrapper implements Context {

        private com.codahale.metrics.Timer.Context context;

        public ContextWrapper(com.codahale.metrics.Timer.Context context) {
            this.context = context;
        }


        public void close() {
            context.close();
        }


        public long stop() {
            return context.stop();
        }
    }
}
