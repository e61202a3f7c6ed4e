/*
 * Builds the RabbitMQ management API call for one page of queues from a RabbitmqQueuesAction. It
 * then reshapes the broker's reply into the page's smaller JSON. Every user value passes through
 * encodeSegment before it enters the URL.
 */
package kd.bos.eye.api.mq.rabbit.processor;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import kd.bos.eye.api.mq.rabbit.Action;
import kd.bos.eye.api.mq.rabbit.RabbitmqAction;
import kd.bos.eye.api.mq.rabbit.action.RabbitmqQueuesAction;

/**
 * One page of a vhost's queues, filtered by name and sorted as asked: {"page", "page_count",
 * "total_count", "items": [{name, total, ready, unacknowledged}]}.
 */
@Action(RabbitmqQueuesAction.class)
public class RabbitmqQueuesActionProcessor extends AbstractRabbitmqActionProcessor {

    @Override
    String getApi(RabbitmqAction rabbitmqAction) {
        RabbitmqQueuesAction action = (RabbitmqQueuesAction) rabbitmqAction;
        // asc "false" sorts descending; no asc leaves the broker's order.
        return "/api/queues/" + encodeSegment(action.getVhost()) + "?page=" + encodeSegment(action.getPage())
                + "&page_size=" + encodeSegment(action.getPageSize()) + "&name=" + encodeSegment(action.getName())
                + "&use_regex=false&pagination=true&sort=" + encodeSegment(action.getSort())
                + "&sort_reverse=" + "false".equals(action.getAsc());
    }

    /**
     * Decodes before encoding so that an already-encoded value is not encoded twice: "/" and "%2F"
     * both become "%2F". URLEncoder writes a space as + and leaves dots alone, so both are
     * rewritten to %20 and %2E. A literal + in the input decodes to a space first. Null stays null
     * and reads as "null" in the URL.
     */
    private static String encodeSegment(String value) {
        if (value == null) {
            return null;
        }
        try {
            String decoded = URLDecoder.decode(value, "UTF-8");
            return URLEncoder.encode(decoded, "UTF-8").replace("+", "%20").replace(".", "%2E");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported, so this is not reached in practice.
            throw new IllegalStateException(e);
        }
    }

    @Override
    String buildJson(String result) {
        JSONObject sobject = JSONObject.parseObject(result);
        JSONArray itemsArray = sobject.getJSONArray("items");
        JSONArray nArray = new JSONArray();
        for (int i = 0; i < itemsArray.size(); i++) {
            JSONObject queueitem = itemsArray.getJSONObject(i);
            JSONObject nitem = new JSONObject();
            nitem.put("name", queueitem.getString("name"));
            // Counts are copied as strings; a missing field gives null.
            nitem.put("total", queueitem.getString("messages"));
            nitem.put("ready", queueitem.getString("messages_ready"));
            nitem.put("unacknowledged", queueitem.getString("messages_unacknowledged"));
            nArray.add(nitem);
        }
        JSONObject nobject = new JSONObject();
        nobject.put("page", sobject.getString("page"));
        nobject.put("page_count", sobject.getString("page_count"));
        // total_count is the broker's filtered_count, the number of queues matching the name, not
        // all queues of the vhost.
        nobject.put("total_count", sobject.getString("filtered_count"));
        nobject.put("items", nArray);
        return nobject.toJSONString();
    }
}
