/*
 * Fetches one queue's details from the management API by vhost and queue name and reduces them to
 * the consumer list and three message counts. getApi builds the path from both encoded names, and
 * buildJson picks out the fields.
 */
package kd.bos.eye.api.mq.rabbit.processor;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import kd.bos.eye.api.mq.rabbit.Action;
import kd.bos.eye.api.mq.rabbit.RabbitmqAction;
import kd.bos.eye.api.mq.rabbit.action.RabbitmqQueueDetailAction;

@Action(RabbitmqQueueDetailAction.class)
public class RabbitmqQueueDetailActionProcessor extends AbstractRabbitmqActionProcessor {

    @Override
    String getApi(RabbitmqAction rabbitmqAction) {
        RabbitmqQueueDetailAction action = (RabbitmqQueueDetailAction)rabbitmqAction;
        // For example, vhost "/" and queue "orders.in" give "/api/queues/%2F/orders%2Ein".
        return "/api/queues/" + encodeSegment(action.getVhost()) + "/" + encodeSegment(action.getQueueName());
    }

    /**
     * Uses the same decode-then-encode steps as the other processors, so a name sent already
     * encoded, like "%2F", stays "%2F" rather than becoming "%252F".
     */
    private static String encodeSegment(String value) {
        if (value == null) {
            return null;
        }
        try {
            String decoded = URLDecoder.decode(value, "UTF-8");
            return URLEncoder.encode(decoded, "UTF-8").replace("+", "%20").replace(".", "%2E");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    String buildJson(String result) {
        JSONObject sobject = JSONObject.parseObject(result);
        // consumer_details is passed through whole, not reshaped; the counts are renamed as in the
        // all-queues listing.
        JSONArray consumer_details = sobject.getJSONArray("consumer_details");
        String total = sobject.getString("messages");
        String messages_ready = sobject.getString("messages_ready");
        String messages_unacknowledged = sobject.getString("messages_unacknowledged");
        JSONObject nobject = new JSONObject();
        nobject.put("consumers",consumer_details);
        nobject.put("total",total);
        nobject.put("ready",messages_ready);
        nobject.put("unacknowledged",messages_unacknowledged);
        return nobject.toJSONString();
    }
}
