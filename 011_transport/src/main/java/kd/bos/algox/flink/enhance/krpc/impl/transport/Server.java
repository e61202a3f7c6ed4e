/*
 * Lifecycle contract for an RPC server: start, then shut down.
 */
package kd.bos.algox.flink.enhance.krpc.impl.transport;

public interface Server {

    void start() throws InterruptedException;

    void shutdown();

}
