/*
 * Lazily finds the ClusterClient provider through ServiceLoader and shares that one instance
 * process-wide through the static factory.
 */
package kd.bos.algox.cluster;

import java.util.Iterator;
import java.util.ServiceLoader;

import kd.bos.algox.AlgoXException;

/**
 * Hands out the client of the AlgoX cluster: the first ClusterClient registered through
 * META-INF/services.
 */
public class ClusterFactory {

    private static final ClusterFactory factory = new ClusterFactory();

    private volatile ClusterClient client;

    public static ClusterFactory getFactory() {
        return factory;
    }

    public ClusterClient getClusterClient() {
        // Double-checked locking: the volatile field lets the unlocked check see a fully built
        // client, and the recheck under the lock stops two threads from loading twice.
        if (client == null) {
            synchronized (this) {
                if (client == null) {
                    Iterator<ClusterClient> it = ServiceLoader.load(ClusterClient.class).iterator();
                    // With no provider the client stays null, so every call retries the load and
                    // throws again.
                    if (!it.hasNext()) {
                        throw new AlgoXException("No AlgoX cluster client registered.");
                    }
                    client = it.next();
                }
            }
        }
        return client;
    }
}
