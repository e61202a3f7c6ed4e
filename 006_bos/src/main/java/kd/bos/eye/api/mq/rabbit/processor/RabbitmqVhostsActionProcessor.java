/*
 * Calls the management API's vhost list, which takes no parameters, and keeps four fields of each
 * entry in the broker's order.
 */
package kd.bos.eye.api.mq.rabbit.processor;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.eye.api.mq.rabbit.Action;
import kd.bos.eye.api.mq.rabbit.RabbitmqAction;
import kd.bos.eye.api.mq.rabbit.action.RabbitmqVhostsAction;

/**
 * Lists the broker's virtual hosts: [{name, total, ready, unacknowledged}].
 */
@Action(RabbitmqVhostsAction.class)
public class RabbitmqVhostsActionProcessor extends AbstractRabbitmqActionProcessor {

    @Override
    String getApi(RabbitmqAction rabbitmqAction) {
        return "/api/vhosts";
    }

    @Override
    String buildJson(String result) {
        // The reply is a bare JSON array, unlike the paged object the queue list returns.
        JSONArray sourceArray = JSONArray.parseArray(result);
        JSONArray nArray = new JSONArray();
        for (int i = 0; i < sourceArray.size(); i++) {
            JSONObject sobject = sourceArray.getJSONObject(i);
            JSONObject nobject = new JSONObject();
            nobject.put("name", sobject.getString("name"));
            // Counts are copied as strings; a vhost without message stats gets null.
            nobject.put("total", sobject.getString("messages"));
            nobject.put("ready", sobject.getString("messages_ready"));
            nobject.put("unacknowledged", sobject.getString("messages_unacknowledged"));
            nArray.add(nobject);
        }
        return nArray.toJSONString();
    }
}
