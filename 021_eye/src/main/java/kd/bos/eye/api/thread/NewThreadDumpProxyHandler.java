/*
 * Exposes this node's thread data by handing every exchange to the node monitor's own handler. All
 * request checks and the response come from that delegate.
 */
package kd.bos.eye.api.thread;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

import kd.bos.eye.httpserver.AbstractHttpHandler;

/**
 * 新的线程-代理: this node's threads as JSON for the console's thread pages, which fetch it from
 * every node with the cluster proxy header. The dump is the node monitor's own
 * (kd.bos.monitor.thread.NewThreadDumpProxyHandler), which answers 403 without that header.
 */
public class NewThreadDumpProxyHandler extends AbstractHttpHandler {

    /**
     * One delegate per handler, created with the path under which this handler is served.
     */
    private final kd.bos.monitor.thread.NewThreadDumpProxyHandler dump =
            new kd.bos.monitor.thread.NewThreadDumpProxyHandler("/monitor/eye/newthreaddumpproxy");

    public NewThreadDumpProxyHandler() {
    }

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        dump.handle(exchange);
    }
}
