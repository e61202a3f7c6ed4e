/*
 * Wraps a row iterator and times how long its rows take to consume, using two timers at once. One
 * is a single global iterator timer; the other is a per-name timer cached in a static map. Timing
 * starts on the first next() call and stops at most once: either when hasNext() first reports
 * exhaustion or when afterClosed() is called, whichever comes first.
 */
package kd.bos.algo.metrics;

import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.metric.MetricSystem;
import kd.bos.metric.Timer;

public class MetricIterator implements Iterator<Row>, DataSet.Listener {

    private Iterator<Row> inner;
    private static String iteratorTimeName = "kd.metrics.algo.dataset.iterator.timer";
    private static Timer timer = MetricSystem.timer(iteratorTimeName);

    /**
     * Shared by every instance and keyed by the name given to the constructor, so instances with
     * the same name report to one timer.
     */
    private static ConcurrentHashMap<String, Timer> timersByName = new ConcurrentHashMap<>();

    private Timer timerByName = null;

    private Timer.Context context = null;

    private Timer.Context contextByName = null;

    private boolean stoped = false;

    public MetricIterator(String name, Iterator<Row> inner) {
        this.inner = inner;
        timerByName = getTimerByName(name);
    }

    private Timer getTimerByName(String name) {
        Timer timer = timersByName.get(name);
        if (timer != null) {
            return timer;
        }
        // If another thread stored a timer for this name in between, putIfAbsent leaves that entry
        // in place and this call still returns the timer it created here.
        timer = MetricSystem.timer(iteratorTimeName + "." + name);
        timersByName.putIfAbsent(name, timer);
        return timer;
    }

    @Override
    public boolean hasNext() {
        boolean hasNextInner =  inner.hasNext();

        // Stops only if timing has started; an iterator that is never advanced records nothing.
        // The stoped flag keeps this path and afterClosed from stopping the contexts twice.
        if (!hasNextInner && context != null && !stoped) {
            context.stop();
            contextByName.stop();
            stoped = true;
        }

        return hasNextInner;
    }

    @Override
    public Row next() {
        // Both contexts start lazily on the first row, so time before consumption begins is not
        // counted.
        if (context == null) {
            context =  timer.time();
            contextByName = timerByName.time();
        }
        return inner.next();
    }

    @Override
    public void afterClosed() {
        if (context != null && !stoped) {
            context.stop();
            contextByName.stop();
            stoped = true;
        }
    }
}
