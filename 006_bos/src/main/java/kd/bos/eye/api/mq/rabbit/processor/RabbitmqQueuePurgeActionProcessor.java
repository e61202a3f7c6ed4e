/*
 * Empties one queue by sending DELETE to its contents path through the delete-based parent, and
 * returns the broker's JSON reply written out again.
 */
package kd.bos.eye.api.mq.rabbit.processor;

import com.alibaba.fastjson.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import kd.bos.eye.api.mq.rabbit.Action;
import kd.bos.eye.api.mq.rabbit.RabbitmqAction;
import kd.bos.eye.api.mq.rabbit.action.RabbitmqQueuePurgeAction;

@Action(RabbitmqQueuePurgeAction.class)
public class RabbitmqQueuePurgeActionProcessor extends AbstractRabbitmqDeleteActionProcessor {

    @Override
    String getApi(RabbitmqAction rabbitmqAction) {
        RabbitmqQueuePurgeAction action = (RabbitmqQueuePurgeAction)rabbitmqAction;
        // For example, vhost "/" and queue "q1" give "/api/queues/%2F/q1/contents".
        return "/api/queues/" + encodeSegment(action.getVhost()) + "/" + encodeSegment(action.getQueueName()) + "/contents";
    }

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
        // Parsing and then writing back keeps the content but puts it in fastjson's output form; a
        // body that is not a JSON object fails here and is wrapped by process.
        JSONObject sobject = JSONObject.parseObject(result);
        return sobject.toJSONString();
    }
}
