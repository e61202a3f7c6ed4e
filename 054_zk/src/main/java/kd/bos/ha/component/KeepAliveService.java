/*
 * Runs one daemon thread that polls the registered listeners and remembers whether each was online
 * when last seen. A listener is registered as online, so the first probe that finds it unavailable
 * marks its url in ComponentStatusManager and calls notifyOffline. A later probe that finds it
 * available calls notifyOnline and clears the mark. The enabling property is read only at
 * registration, so clearing it afterwards does not stop probing.
 */
package kd.bos.ha.component;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * With ha.component.enable=true, probes every registered listener each {@value #PROBE_INTERVAL_MS}
 * ms and tells it when its component goes offline and when it is back.
 */
public class KeepAliveService {

    private static final Logger logger = Logger.getLogger(KeepAliveService.class);

    /**
     * Used for both the first delay and the gap between rounds: the first probe runs about 2000 ms
     * after the prober starts, and each next one 2000 ms after the previous round ends.
     */
    static final long PROBE_INTERVAL_MS = 2000;

    /**
     * listener -&gt; online as last seen
     */
    private static final Map<KeepAliveListener, Boolean> listeners = new ConcurrentHashMap<>();

    private static ScheduledExecutorService prober;

    private KeepAliveService() {
    }

    /**
     * Synchronized so that concurrent first registrations create only one prober. Registering an
     * equal listener again resets its state to online.
     */
    public static synchronized void registerKeepAliveListener(KeepAliveListener listener) {
        if (!Boolean.getBoolean("ha.component.enable")) {
            return;
        }
        listeners.put(listener, Boolean.TRUE);
        if (prober == null) {
            prober = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "ha-keepalive");
                t.setDaemon(true);
                return t;
            });
            prober.scheduleWithFixedDelay(KeepAliveService::probeAll, PROBE_INTERVAL_MS, PROBE_INTERVAL_MS, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Runs on the prober thread; an exception from one listener is logged, and the loop goes on to
     * the others.
     */
    private static void probeAll() {
        listeners.forEach((listener, online) -> {
            try {
                boolean available = listener.isAvailable();
                // A notify that throws keeps the old state, so it is tried again next round.
                if (online && !available) {
                    // The url is marked before notifyOffline, so it stays marked even when that
                    // notify throws; on the way back it is cleared only after notifyOnline
                    // succeeds.
                    ComponentStatusManager.setException(listener.getUrl(), true);
                    listener.notifyOffline();
                    listeners.put(listener, Boolean.FALSE);
                } else if (!online && available) {
                    listener.notifyOnline();
                    listeners.put(listener, Boolean.TRUE);
                    ComponentStatusManager.setException(listener.getUrl(), false);
                }
            } catch (Exception e) {
                logger.error("keepAlive error, url: " + listener.getUrl(), e);
            }
        });
    }
}
