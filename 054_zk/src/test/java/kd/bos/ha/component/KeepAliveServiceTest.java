/*
 * Checks that a failing notifyOnline is retried: the listener goes offline on the first probe,
 * then its first notifyOnline throws and the second succeeds.
 */
package kd.bos.ha.component;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class KeepAliveServiceTest {

    @Test
    void failedNotifyOnlineIsRetriedUntilItSucceeds() throws Exception {
        AtomicBoolean available = new AtomicBoolean(false);
        AtomicInteger offline = new AtomicInteger();
        AtomicInteger onlineTries = new AtomicInteger();
        String url = "keepalive-test";
        // The property is checked only at registration, so it can be cleared right after while the
        // prober keeps running.
        System.setProperty("ha.component.enable", "true");
        KeepAliveService.registerKeepAliveListener(new KeepAliveListener() {
            public boolean isAvailable() {
                return available.get();
            }

            public void notifyOffline() {
                offline.incrementAndGet();
            }

            public void notifyOnline() {
                if (onlineTries.incrementAndGet() == 1) {
                    throw new RuntimeException("master not ready");
                }
            }

            public String getUrl() {
                return url;
            }
        });
        System.clearProperty("ha.component.enable");
        long deadline = System.currentTimeMillis() + 20000;
        // Polls every 100 ms for up to 20 s, well beyond the 2000 ms probe gap.
        while (!ComponentStatusManager.isException(url) && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        assertTrue(ComponentStatusManager.isException(url));
        available.set(true);
        deadline = System.currentTimeMillis() + 20000;
        while (ComponentStatusManager.isException(url) && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        assertFalse(ComponentStatusManager.isException(url));
        // The failed first try leaves the url marked, so the loop above exits only after the
        // second try; notifyOffline ran once because the state turned offline after the first
        // call.
        assertEquals(2, onlineTries.get());
        assertEquals(1, offline.get());
    }
}
