/*
 * Serves an HTTP endpoint that reports the consumers held by QueueManager as JSON. If restartmqkey
 * is present, that consumer is reset before the listing is built, so the reply reflects the
 * restart. The list is filtered by mqNamekey, sorted by orderField and orderType, and then wrapped
 * with code 0 and msg success.
 */
package kd.bos.eye.api.mq.manage;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.eye.api.EyeExtendedHandlerHolder;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.EyeUriQuery;
import kd.bos.mq.support.Consumer;
import kd.bos.mq.support.QueueManager;
import kd.bos.util.JSONUtils;

public class MqConsumerApiHandler extends AbstractHttpHandler implements EyeExtendedHandlerHolder {

	/**
	 * One shared handler serves every request to both paths, so it must hold no per-request state.
	 */
	private final static MqConsumerApiHandler instance = new MqConsumerApiHandler();

	@Override
	public String[] getPaths() {
		// Registering the path both with and without a trailing slash lets either URL reach this
		// handler.
		return new String[] { "/goldeye/mqconsumermanage/", "/goldeye/mqconsumermanage" };
	}

	@Override
	public HttpHandler getHandler() {
		return instance;
	}

	@Override
	protected void handle0(HttpExchange exchange) throws IOException {
		Map<String, String> params = EyeUriQuery.toMap(exchange.getRequestURI().getRawQuery());
		exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
		String restartmqkey = params.get("restartmqkey");
		if (restartmqkey != null) {
			QueueManager.resetConsumer(restartmqkey);
		}
		String mqNamekeyFilter = params.get("mqNamekey");
		List<MqConsumerManagerInfo> data = getMqConsumers(mqNamekeyFilter);
		// 排序
		sortData(data, params);
		Map<String, Object> response = new HashMap<>();
		response.put("code", 0);
		response.put("data", data);
		response.put("msg", "success");
		String json = JSONUtils.toString(response);
		writeJson(json, exchange);
	}

	private List<MqConsumerManagerInfo> getMqConsumers(String mqNamekeyFilter) {
		List<MqConsumerManagerInfo> infos = new ArrayList<>(8);
		// A new formatter is made on each call because SimpleDateFormat is not thread-safe. Its
		// fixed-width, zero-padded fields make string order match time order, which the
		// lastStartTime sort relies on.
		SimpleDateFormat dff = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
		QueueManager.getConsumers().forEach((mqkey, value) -> {
			// Map values that are not Consumer instances are skipped entirely.
			if (value instanceof Consumer) {
				Consumer consumer = (Consumer) value;
				MqConsumerManagerInfo info = new MqConsumerManagerInfo();
				info.setMqName(mqkey);
				info.setStarted(consumer.isStarted());
				Date startDate = consumer.getStartAt();
				if (startDate != null) {
					info.setLastStartTime(dff.format(startDate));
				}
				// A null filter keeps every consumer, and matching ignores case, so the filter
				// "Order" keeps the key "bos_order_queue".
				if (mqNamekeyFilter == null || mqkey.toLowerCase().contains(mqNamekeyFilter.toLowerCase())) {
					infos.add(info);
				}
			}
		});
		return infos;
	}

	private void sortData(List<MqConsumerManagerInfo> data, Map<String, String> params) {
		String orderField = params.get("orderField");
		String orderType = params.get("orderType");
		// Any orderType other than "descending", including a missing one, sorts ascending. A
		// missing or unknown orderField leaves the order in which QueueManager yielded the
		// consumers.
		boolean isDesc = "descending".equals(orderType);
		if ("mqName".equals(orderField)) {
			data.sort((o1, o2) -> {
				if (o1 == null || o2 == null || o1.getMqName() == null || o2.getMqName() == null) {
					return -1;
				}
				if (isDesc) {
					return o2.getMqName().compareTo(o1.getMqName());
				} else {
					return o1.getMqName().compareTo(o2.getMqName());
				}
			});
		} else if ("lastStartTime".equals(orderField)) {
			// Entries with no start time go last when descending and first when ascending.
			data.sort((o1, o2) -> {
				if (isDesc) {
					if (o1 == null || o1.getLastStartTime() == null) {
						return 1;
					}
					if (o2 == null || o2.getLastStartTime() == null) {
						return -1;
					}
					return o2.getLastStartTime().compareTo(o1.getLastStartTime());
				}
				// 升序
				if (o1 == null || o1.getLastStartTime() == null) {
					return -1;
				}
				if (o2 == null || o2.getLastStartTime() == null) {
					return 1;
				}
				return o1.getLastStartTime().compareTo(o2.getLastStartTime());
			});
		} else if ("started".equals(orderField)) {
			data.sort((o1, o2) -> {
				if (o1 == null || o2 == null) {
					return -1;
				}
				if (isDesc) {
					// Because true compares greater than false, descending puts started consumers
					// before stopped ones.
					return Boolean.compare(o2.isStarted(), o1.isStarted());
				} else {
					return Boolean.compare(o1.isStarted(), o2.isStarted());
				}
			});
		}
	}

}
