/*
 * Serves a trace-list query. It reads startDate and endDate from the request, asks the configured
 * storage backend for traces in that window, and writes the result as a JSON ApiResponse. When
 * tracing is switched off in governance config, it skips the query and answers with a flag naming
 * the config key. The disabled, success and failure outcomes are each also recorded in the
 * operation log.
 */
package kd.bos.eye.api.trace;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.eye.api.oplog.OpLogManager;
import kd.bos.eye.api.oplog.OpLogger;
import kd.bos.eye.api.oplog.OpType;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.eye.util.ExceptionHandler;
import kd.bos.eye.util.ExchangeVueUtils;
import kd.bos.govern.GovernConfigs;
import kd.bos.government.StorageType;
import kd.bos.government.storage.Storage;
import kd.bos.government.storage.StorageFactory;
import kd.bos.util.JSONUtils;

import org.elasticsearch.search.SearchHit;

/**
 * 调用链处理handler
 */
public class TraceHandlerV2 extends AbstractHttpHandler {
   private static final OpLogger opLogger = OpLogManager.getLogger();
   /**
    * The storage type comes from a system property that defaults to elasticsearch. It is resolved
    * once at class load, so every request uses the same storage instance.
    */
   private static final StorageType storageType = StorageType.getStorageType(System.getProperty("apm.gov.invoke.report.storage.type", "elasticsearch"));
   protected final static Storage storage = StorageFactory.getStorage(storageType);
   
   @Override
   protected void handle0(HttpExchange exchange) throws IOException {
       // A new formatter is built per call because SimpleDateFormat instances are not thread-safe.
       // Both dates must match this pattern down to milliseconds.
       SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
       Map<String, String> params = ExchangeVueUtils.parseParameters(exchange);
       ApiResponse<Object> apiResponse = new ApiResponse<>();
       String start = params.get("startDate");
       String end = params.get("endDate");
       // The disabled case still uses code 0, not the failure code 1. Its data carries
       // enable=false and the property key, so the client can tell which switch is off.
       if (!GovernConfigs.getTraceEnable()) {
           Map<String, Object> retMap = new HashMap<>(8);
           apiResponse.setCode(0);
           retMap.put("enable", "false");
           retMap.put("key", "gov.trace.enable");
           apiResponse.setData(retMap);
           writeJson(JSONUtils.toString(apiResponse), exchange);
           opLogger.opLog(exchange, OpType.OPEN, "调用链", "未开启调用链");
           return;
       }
       try {
           // A missing or malformed startDate makes parse throw, which lands in the catch and
           // yields code 1. A missing endDate defaults to the current time.
           Date from = dateFormat.parse(start);
           Date to = (end != null ? dateFormat.parse(end) : new Date());
           // The window is also put into params as epoch milliseconds, so storage receives it both
           // as Date objects and as strings in the parameter map.
           params.put("from", String.valueOf(from.getTime()));
           params.put("to", String.valueOf(to.getTime()));
           Map<String, Object> map = storage.traceList(from, to, params);
           /*
          * monitor.trace.query.optimize 默认为true，不在此处统计;
          * 为false时，按serviceName对查询结果做分组统计;
          */
          String optimize = System.getProperty("monitor.trace.query.optimize", "true");
          // Grouping runs only when the optimize property is false and storage returned a
          // non-empty map. The "list" entry is cast to Elasticsearch SearchHit[], and a null list
          // counts as zero hits.
          if (!Boolean.parseBoolean(optimize) && !map.isEmpty()) {
               SearchHit[] list = (SearchHit[]) map.get("list");
               int size = (list == null ? 0 : list.length);
               Map<String, Integer> statMap = new HashMap<>(16);
               for (int i = 0; i < size; i++) {
                   SearchHit traceTree = list[i];
                   JSONObject obj = JSONObject.parseObject(traceTree.getSourceAsString());
                   String serviceName = obj.getString("serviceName");
                   // Hits are counted per serviceName. For example, hits from services A, A and B
                   // give {A=2, B=1}. A hit without serviceName is counted under the null key,
                   // which HashMap allows.
                   if (statMap.containsKey(serviceName)) {
                       Integer s = statMap.get(serviceName);
                       statMap.put(serviceName, ++s);
                   } else {
                       statMap.put(serviceName, 1);
                   }
               }
               map.put("statMap", statMap);
           }
           apiResponse.setData(map);
           apiResponse.setCode(0);
           opLogger.opLog(exchange, OpType.OPEN, "调用链", "查看调用链");
       } catch (Exception e) {
           apiResponse.setCode(1);
           // On failure, msg carries the full stack trace of the exception, not just its message.
           apiResponse.setMsg(ExceptionHandler.getExceptionStackTrace(e));
           opLogger.opLog(exchange, OpType.OPEN, "调用链", "查看调用链异常: " + e.getMessage());
       }
       // This is the single write point shared by the success and failure paths.
       writeJson(JSONUtils.toString(apiResponse), exchange);
   }

}
