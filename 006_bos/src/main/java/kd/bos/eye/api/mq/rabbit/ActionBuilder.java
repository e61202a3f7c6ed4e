/*
 * Turns the action request parameter into a new RabbitmqAction and passes the whole parameter map
 * to that action's constructor.
 */
package kd.bos.eye.api.mq.rabbit;

import java.util.Map;

import kd.bos.eye.api.mq.rabbit.action.RabbitmqAllQueuesAction;
import kd.bos.eye.api.mq.rabbit.action.RabbitmqNodesAction;
import kd.bos.eye.api.mq.rabbit.action.RabbitmqQueueDetailAction;
import kd.bos.eye.api.mq.rabbit.action.RabbitmqQueuePurgeAction;
import kd.bos.eye.api.mq.rabbit.action.RabbitmqQueuesAction;
import kd.bos.eye.api.mq.rabbit.action.RabbitmqVhostsAction;

public class ActionBuilder {
	public static RabbitmqAction build(Map<String,String> params) {
		String action = params.get("action");
		// Matching is exact and case-sensitive, so "queuedetail" or "Nodes" matches no branch.
		if("nodes".equals(action)) {
			return new RabbitmqNodesAction(params);
		}else if("vhosts".equals(action)) {
			return new RabbitmqVhostsAction(params);
		}else if("queues".equals(action)) {
			return new RabbitmqQueuesAction(params);
		}else if("queueDetail".equals(action)) {
			return new RabbitmqQueueDetailAction(params);
		}else if("purge".equals(action)) {
			return new RabbitmqQueuePurgeAction(params);
		}else if("allqueues".equals(action)) {
			return new RabbitmqAllQueuesAction(params);
		}
		// A missing or unknown action returns null, so callers must check the result before use.
		return null;
	}

}
