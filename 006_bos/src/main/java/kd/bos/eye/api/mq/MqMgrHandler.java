/*
 * Serves /eye/mqList. It parses the mq.server system property as properties text, takes its vhost,
 * and passes the query parameters plus vhost to the MqMgr extension registered for the current MQ
 * type. The extension's JSON result gets the vhost added and is returned with code 0. On any
 * failure the code is -1, and the message either says the MQ type has no monitor extension or
 * carries the exception text. Queue queries are written to the operation log only after success.
 */
package kd.bos.eye.api.mq;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.StringReader;
import java.util.Map;
import java.util.Properties;

import kd.bos.extension.ExtensionFactory;
import kd.bos.eye.api.EyeExtendedHandlerHolder;
import kd.bos.eye.api.oplog.OpLogManager;
import kd.bos.eye.api.oplog.OpLogger;
import kd.bos.eye.api.oplog.OpType;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.eye.util.EyeUriQuery;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.support.QueueManager;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

public class MqMgrHandler extends AbstractHttpHandler implements EyeExtendedHandlerHolder {
    private static Log logger = LogFactory.getLog(MqMgrHandler.class);
    private static ExtensionFactory<MqMgr> mqMgrExtensionFactory = ExtensionFactory.getExtensionFacotry(MqMgr.class);
    private static final OpLogger opLogger = OpLogManager.getLogger();
    private static final String V_HOST = "vhost";
    private static final String MQ_TYPE_KEY = "type";
    private static final String RABBIT_MQ = "rabbitmq";
    private static final MqMgrHandler instance = new MqMgrHandler();

    public String[] getPaths() {
        return new String[]{"/eye/mqList"};
    }

    public HttpHandler getHandler() {
        return instance;
    }

    protected void handle0(HttpExchange exchange) throws IOException {
        ApiResponse<JSONObject> response = new ApiResponse();
        // Starts empty so the catch block can test it even when the failure comes before the type
        // lookup.
        String mqType = "";
        // mq.server 配置
        Properties prop = new Properties();
        try {
            String property = System.getProperty("mq.server");
            // If mq.server is unset, the null property makes the StringReader constructor throw,
            // and the failure is reported through the catch block.
            StringReader reader = new StringReader(property);
            prop.load(reader);
            // rabbitMQ 的v-host
            String vhost = prop.getProperty("vhost");

            // The type is resolved with a fixed region argument before the query is parsed.
            mqType = QueueManager.getMQType("NotExistRegion##@@!!");
            Map<String, String> params = EyeUriQuery.toMap(exchange.getRequestURI().getQuery());
            // Overwrites any "vhost" value sent in the query string, so the extension always sees
            // the configured one.
            params.put(V_HOST, vhost);
            JSONObject data = (mqMgrExtensionFactory.getExtension(mqType)).process(params);
            data.put(V_HOST, vhost);
            response.setData(data);
            response.setCode(0);
            opLogger(exchange, params);
        } catch (Exception e) {
            logger.error("MqMgrHandler:", e);

            // A missing extension for the type gets its own message; any other failure passes on
            // the exception message.
            if (!mqMgrExtensionFactory.existsExtension(mqType)) {
                response.setMsg("MQ monitor not support:" + mqType);
            } else {
                response.setMsg(e.getMessage());
            }

            response.setCode(-1);
        }
        String str = JSONUtils.toString(response);
        this.writeJson(str, exchange);
    }

    /**
     * Logs only the "queues" action, naming the queue when a name filter was given, and the
     * "queueDetail" action. All other actions go unlogged.
     */
    private void opLogger(HttpExchange exchange, Map<String, String> params) {
        String action = params.get("action");
        String queue = params.get("queue");
        if ("queues".equals(action)) {
            String name = params.get("name");
            if (StringUtils.isNotEmpty(name)) {
                opLogger.opLog(exchange, OpType.EXECUTE, "MQ监控", "查询队列名称为 " + name + " 的队列");
            } else {
                opLogger.opLog(exchange, OpType.EXECUTE, "MQ监控", "查询了全部队列");
            }
        }

        if ("queueDetail".equals(action)) {
            opLogger.opLog(exchange, OpType.EXECUTE, "MQ监控", "查询了队列: " + queue + " 中的数据");
        }

    }
}
