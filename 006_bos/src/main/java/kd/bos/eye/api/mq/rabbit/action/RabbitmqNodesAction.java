/*
 * Request for the cluster node list that carries no input and is identified only by its action
 * name "nodes".
 */
package kd.bos.eye.api.mq.rabbit.action;

import java.util.Map;

import kd.bos.eye.api.mq.rabbit.RabbitmqAction;

/**
 * 获取所有节点
 *
 */
public class RabbitmqNodesAction  implements RabbitmqAction {

    @Override
    public String action() {
        return "nodes";
    }

    public RabbitmqNodesAction() {

    }

    /**
     * The map is ignored, so this builds the same request as the no-argument constructor.
     */
    public RabbitmqNodesAction(Map param) {
    }

    @Override
    public boolean equals(Object action) {
        return action!=null && action().equals(((RabbitmqNodesAction) action).action());
    }

    @Override
    public int hashCode(){
        return action().hashCode();
    }
}
