/*
 * Answers a JSON POST with the list of registered service instances and, unless the request is an
 * init call, metrics queried from the configured storage backend. The result is wrapped as code,
 * msg and data, and any exception yields code -1 with its message.
 */
package kd.bos.eye.api.log;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ExchangeVueUtils;
import kd.bos.government.StorageType;
import kd.bos.government.storage.Storage;
import kd.bos.government.storage.StorageFactory;
import kd.bos.mservice.ServiceInfoFactory;
import kd.bos.mservice.monitor.ServiceInfo;
import kd.bos.util.JSONUtils;

public class LogDiscardCountHandler extends AbstractHttpHandler {
    /**
     * The backend is chosen once at class load from the apm.gov.invoke.report.storage.type system
     * property, defaulting to elasticsearch; changing the property later has no effect.
     */
    private static final StorageType STORAGE_TYPE = StorageType.getStorageType(
            System.getProperty("apm.gov.invoke.report.storage.type", "elasticsearch"));
    private static final Storage STORAGE = StorageFactory.getStorage(STORAGE_TYPE);

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        Map<String, Object> params = ExchangeVueUtils.parseJsonFromPost(exchange, Map.class);
        Map<String, Object> response = new HashMap<>(8);
        try {
            Map<String, Object> data = new HashMap<>();
            // A missing init value leaves isInit null, so the unboxing below throws and the caught
            // exception is reported as code -1.
            Boolean isInit = (Boolean) params.get("init");
            List<ServiceInfo> serviceList = ServiceInfoFactory.get().getServiceList();
            List<Map<String, String>> instanceList = getInstanceList(serviceList);
            data.put("instanceList", instanceList);
            if (!isInit) {
                JSONObject jsonObject = STORAGE.queryMetrics(params);
                // Removing instanceList from the metrics keeps the copy built from the service
                // list as the only one in the reply.
                jsonObject.remove("instanceList");
                data.put("metricsData", jsonObject);
            }
            response.put("code", 0);
            response.put("msg", "success");
            response.put("data", data);
        } catch (Exception e) {
            response.put("code", -1);
            response.put("msg", "get discard count is failed. ERROR_INFO: " + e.getMessage());
        }
        String str = JSONUtils.toString(response);
        writeJson(str, exchange);
    }

    private List<Map<String, String>> getInstanceList(List<ServiceInfo> serviceList) {
        List<Map<String, String>> instanceList = new ArrayList<>(10);
        for (ServiceInfo serviceInfo : serviceList) {
            Map<String, String> instance = new HashMap<>(4);
            instance.put("appName", serviceInfo.getAppName());
            instance.put("ip", serviceInfo.getIp());
            // The id joins the app name and the IP with a newline, so two instances of one app on
            // the same host share an id.
            instance.put("id",serviceInfo.getAppName() + "\n" + serviceInfo.getIp());
            instanceList.add(instance);
        }
        return instanceList;
    }
}
