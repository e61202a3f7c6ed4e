/*
 * Clears in-process local caches over HTTP and replies with an ApiResponse in JSON. When the
 * config switch monitor.localcache.clear.all is on and no instanceId is given, it walks the
 * registered service list. It clears locally for this instance, posts to each other instance's
 * monitor endpoint, and records the outcome for each instance. In every other case only this
 * process is cleared.
 */
package kd.bos.eye.api.localcache;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.LocalCacheMonitor;
import kd.bos.eye.api.armor.Grocery;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.eye.util.ExceptionHandler;
import kd.bos.eye.util.ExchangeVueUtils;
import kd.bos.instance.Instance;
import kd.bos.mservice.monitor.ServiceInfo;
import kd.bos.mservice.monitor.ServiceInfoManger;
import kd.bos.util.ConfigurationUtil;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

public class LocalCacheClearHandler extends AbstractHttpHandler{
	/**
	 * Resolved once at class load and compared with each service's id to tell this process apart
	 * from remote ones.
	 */
	private static final String instanceId = Instance.getInstanceId();
	@Override
	protected void handle0(HttpExchange exchange) throws IOException {
		ApiResponse<Map<String, String>> response = new ApiResponse<Map<String, String>>();
		
		if(ConfigurationUtil.getBoolean("monitor.localcache.clear.all", false)) {
			HashMap<String, String> msgMap = new HashMap<String, String>();
			
			Map<String, String> params = ExchangeVueUtils.parseParameters(exchange);
			String instanceIdParam = params.get("instanceId");
			
			// On the fan-out path, a failing instance records its stack trace under its id and
			// does not stop the loop, so the map holds either success or a trace for each id.
			if (StringUtils.isEmpty(instanceIdParam)) {
				List<ServiceInfo> serviceList = ServiceInfoManger.getInstance().getServiceList();
				for (ServiceInfo serviceInfo : serviceList) {
					String id = serviceInfo.getInstanceId();
					try {
						if(instanceId.equals(id)) {
							LocalCacheMonitor.clearAllLocalCache();
						}
						else {
							Map<String, String> remoterParam = new HashMap<String, String>();
							String port = serviceInfo.getHostMonitorPort();
							String ip = serviceInfo.getIp();
							remoterParam.put("instanceId", id);
							// The port string must parse as an integer; a NumberFormatException
							// lands in the catch and is recorded for that id.
							Grocery.httpPost(ip, Integer.parseInt(port), remoterParam, "monitor/eye/clearAllLocalCache");
						}
						msgMap.put(id, "success");
					} catch (Exception e) {
						msgMap.put(id, ExceptionHandler.getExceptionStackTrace(e));
					}
				}
			}
			else if(instanceId.equals(instanceIdParam)) {
				LocalCacheMonitor.clearAllLocalCache();
			}
			
			response.setCode(0);
			response.setData(msgMap);
		}
		else {
			try {
				LocalCacheMonitor.clearAllLocalCache();
				
				response.setCode(0);
			} catch (Exception e) {
				response.setCode(1);
				response.setMsg(ExceptionHandler.getExceptionStackTrace(e));
			}
		}
		
		
		writeJson(JSONUtils.toString(response), exchange);
	}
}
