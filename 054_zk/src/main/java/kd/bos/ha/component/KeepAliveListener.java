/*
 * Contract between a probed component endpoint and the keep-alive prober.
 */
package kd.bos.ha.component;

/**
 * A component endpoint watched by {@link KeepAliveService}: probed with isAvailable, told when it
 * goes offline and when it comes back.
 */
public interface KeepAliveListener {

    boolean isAvailable();

    void notifyOffline();

    void notifyOnline();

    String getUrl();
}
