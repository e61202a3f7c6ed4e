/*
 * Request for one queue's details, naming the queue through the "vhost" and "queue" entries of the
 * parameter map; the action name "queueDetail" alone decides equality and hashing.
 */
package kd.bos.eye.api.mq.rabbit.action;

import java.util.Map;

import kd.bos.eye.api.mq.rabbit.RabbitmqAction;

/**
 * 获取队列详情
 *
 */
public class RabbitmqQueueDetailAction  implements RabbitmqAction {
    private Map<String,String> params = null;

    public RabbitmqQueueDetailAction(){

    }

    /**
     * The map is kept by reference and read on each getter call, so later changes to it show
     * through.
     */
    public RabbitmqQueueDetailAction(Map<String,String> params){
        this.params = params;
    }

    @Override
    public String action() {
        return "queueDetail";
    }

    public String getVhost() {
        return params.get("vhost");
    }

    public String getQueueName() {
        return params.get("queue");
    }

    @Override
    public boolean equals(Object action) {
        return action!=null && action().equals(((RabbitmqQueueDetailAction) action).action());
    }

    @Override
    public int hashCode(){
        return action().hashCode();
    }


}
