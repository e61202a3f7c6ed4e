/*
 * Returns the unified thread pool data for this node's IP as JSON.
 */
package kd.bos.eye.api.threadpool;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.monitor.config.MonitorConfig;
import kd.bos.unifiedthreadpool.impl.ThreadPoolStrategyImpl;
import kd.bos.util.JSONUtils;

/**
 * This node's unified thread pools, as the JSON list that ThreadPoolInfoProxyHandler merges.
 */
public class ThreadPoolInfoHandler extends AbstractHttpHandler {

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        writeJson(JSONUtils.toString(ThreadPoolStrategyImpl.getThreadPoolInfos(MonitorConfig.getNodeInfo().getIp())), exchange);
    }
}
