/*
 * Pauses or resumes this node by setting the pausedServiceByMonitor system property. It always
 * answers with the paused state that Instance reports afterwards. Only a body containing the pause
 * key changes anything and writes an operation log.
 */
package kd.bos.eye.api.appha.handler;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

import kd.bos.eye.api.oplog.OpLogManager;
import kd.bos.eye.api.oplog.OpLogger;
import kd.bos.eye.api.oplog.OpType;
import kd.bos.eye.httpserver.QueryHttpHandler;
import kd.bos.eye.util.ExchangeVueUtils;
import kd.bos.instance.Instance;

/**
 * Moves this node's load to the others and back: a body {"pause": true} marks the node paused by the
 * monitor (pausedServiceByMonitor), {"pause": false} clears it; data is the node's paused state.
 */
public class LoadForwardHandler extends QueryHttpHandler {

    private static final OpLogger opLogger = OpLogManager.getLogger();

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        JSONObject body = ExchangeVueUtils.parseJsonFromPost(exchange, JSONObject.class);
        respond(exchange, () -> {
            // containsKey lets a body without pause act as a read of the current state.
            if (body != null && body.containsKey("pause")) {
                // fastjson's getBooleanValue yields false for a null value, so {"pause": null}
                // resumes the node.
                boolean pause = body.getBooleanValue("pause");
                // The property is set only in this JVM, so only this node is affected.
                System.setProperty("pausedServiceByMonitor", String.valueOf(pause));
                opLogger.opLog(exchange, OpType.EXECUTE, "应用高可用", (pause ? "暂停节点: " : "恢复节点: ") + Instance.getInstanceId());
            }
            return Instance.isPausedServiceByMonitor();
        });
    }
}
