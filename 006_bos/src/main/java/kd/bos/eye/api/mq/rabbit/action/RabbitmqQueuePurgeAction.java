/*
 * Request to empty one queue, addressed by the "vhost" and "queue" map entries; all instances
 * compare equal because equality uses only the constant action name "purge".
 */
package kd.bos.eye.api.mq.rabbit.action;

import java.util.Map;

import kd.bos.eye.api.mq.rabbit.RabbitmqAction;

/**
 * 根据队列名清空队列
 *
 */
public class RabbitmqQueuePurgeAction implements RabbitmqAction {
    private Map<String,String> params = null;

    @Override
    public String action() {
        return "purge";
    }

    public RabbitmqQueuePurgeAction(){

    }

    public RabbitmqQueuePurgeAction(Map<String,String> params){
        this.params = params;
    }

    public String getVhost() {
        return params.get("vhost");
    }

    /**
     * Returns null when the map has no "queue" entry.
     */
    public String getQueueName() {
        return params.get("queue");
    }

    @Override
    public boolean equals(Object action) {
        return action!=null && action().equals(((RabbitmqQueuePurgeAction) action).action());
    }

    @Override
    public int hashCode(){
        return action().hashCode();
    }
}
