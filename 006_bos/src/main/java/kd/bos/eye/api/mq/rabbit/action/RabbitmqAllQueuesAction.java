/*
 * Request for listing every queue of one virtual host, read from the "vhost" entry of the
 * parameter map; equality and hashing rest only on the constant action name "allqueues".
 */
package kd.bos.eye.api.mq.rabbit.action;

import java.util.Map;

import kd.bos.eye.api.mq.rabbit.RabbitmqAction;

/**
 * 获取所有Queue
 *
 */
public class RabbitmqAllQueuesAction implements RabbitmqAction {
    private Map<String,String> params = null;

    @Override
    public String action() {
        return "allqueues";
    }

    public RabbitmqAllQueuesAction(){

    }


    public RabbitmqAllQueuesAction(Map<String,String> params){
        this.params = params;
    }

    public String getVhost() {
        return params.get("vhost");
    }

    @Override
    public boolean equals(Object action) {
        // Any two instances compare equal, because action() is the same constant for all of them.
        return action!=null && action().equals(((RabbitmqAllQueuesAction) action).action());
    }

    @Override
    public int hashCode(){
        return action().hashCode();
    }
}
