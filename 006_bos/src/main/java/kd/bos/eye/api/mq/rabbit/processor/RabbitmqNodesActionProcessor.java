/*
 * Fetches the node list from the management API and keeps five fields of each node (name,
 * mem_used, running, sockets_used and uptime), all copied as strings under their original keys.
 */
package kd.bos.eye.api.mq.rabbit.processor;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.eye.api.mq.rabbit.Action;
import kd.bos.eye.api.mq.rabbit.RabbitmqAction;
import kd.bos.eye.api.mq.rabbit.action.RabbitmqNodesAction;

@Action(RabbitmqNodesAction.class)
public class RabbitmqNodesActionProcessor extends AbstractRabbitmqActionProcessor {

    @Override
    String getApi(RabbitmqAction rabbitmqAction) {
        return "/api/nodes";
    }

    @Override
    String buildJson(String result) {
        // The body is parsed as an array without a prior check; any parse failure propagates, and
        // process wraps it in a RuntimeException.
        JSONArray sourceArray = JSONArray.parseArray(result);
        JSONArray nArray = new JSONArray();
        // Output order follows the order of nodes in the response.
        for(int i=0;i<sourceArray.size();i++){
            JSONObject sobject = (JSONObject)sourceArray.get(i);
            String nodeName = sobject.getString("name");
            String mem = sobject.getString("mem_used");
            String running = sobject.getString("running");
            String sockets_used = sobject.getString("sockets_used");
            String uptime = sobject.getString("uptime");
            JSONObject nobject = new JSONObject();
            nobject.put("name",nodeName);
            nobject.put("mem_used",mem);
            nobject.put("running",running);
            nobject.put("sockets_used",sockets_used);
            nobject.put("uptime",uptime);
            nArray.add(nobject);
        }
        return nArray.toJSONString();
    }
}
