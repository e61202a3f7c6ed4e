/*
 * Lists all queues in one virtual host through the management API and reduces each queue to its
 * name and message counts. getApi builds the path from the action's encoded vhost, and buildJson
 * reshapes the returned JSON array into a smaller one.
 */
package kd.bos.eye.api.mq.rabbit.processor;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import kd.bos.eye.api.mq.rabbit.Action;
import kd.bos.eye.api.mq.rabbit.RabbitmqAction;
import kd.bos.eye.api.mq.rabbit.action.RabbitmqAllQueuesAction;

@Action(RabbitmqAllQueuesAction.class)
public class RabbitmqAllQueuesActionProcessor extends AbstractRabbitmqActionProcessor {

    @Override
    String getApi(RabbitmqAction rabbitmqAction) {
        RabbitmqAllQueuesAction action = (RabbitmqAllQueuesAction)rabbitmqAction;
        return "/api/queues/" + encodeSegment(action.getVhost());
    }

    /**
     * Decodes first so that a value arriving already percent-encoded is not encoded twice, then
     * encodes it and swaps "+" for "%20" and "." for "%2E"; for example "/" becomes "%2F" and "a
     * b" becomes "a%20b".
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
        // A response that is not a JSON array, such as an error object, yields the empty array
        // "[]".
        if(result.trim().startsWith("[")){
            JSONArray itemsArray = JSONArray.parseArray(result);
            JSONArray nArray = new JSONArray();
            for(int i=0;i<itemsArray.size();i++){
                JSONObject queueitem = (JSONObject)itemsArray.get(i);
                // Counts are copied as text under shorter keys: messages becomes total,
                // messages_ready becomes ready, messages_unacknowledged becomes unacknowledged.
                String total = queueitem.getString("messages");
                String messages_ready = queueitem.getString("messages_ready");
                String messages_unacknowledged = queueitem.getString("messages_unacknowledged");
                String name = queueitem.getString("name");
                JSONObject nitem = new JSONObject();
                nitem.put("name",name);
                nitem.put("total",total);
                nitem.put("ready",messages_ready);
                nitem.put("unacknowledged",messages_unacknowledged);
                nArray.add(nitem);
            }
            return nArray.toJSONString();
        }else{
            JSONArray nArray = new JSONArray();
            return nArray.toJSONString();
        }
    }

}
