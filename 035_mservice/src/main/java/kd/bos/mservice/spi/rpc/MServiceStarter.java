/*
 * Startup callback pair: start takes a long timeout, and endStart takes no arguments.
 */
package kd.bos.mservice.spi.rpc;

// rpc启动回调
public interface MServiceStarter {
    void start(long timeout);

    void endStart();
}
