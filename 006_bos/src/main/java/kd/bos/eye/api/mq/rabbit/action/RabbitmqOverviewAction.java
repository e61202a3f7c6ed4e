package kd.bos.eye.api.mq.rabbit.action;

import java.util.Map;

import kd.bos.eye.api.mq.rabbit.RabbitmqAction;

/**
 * 概况
 *
 */
public class RabbitmqOverviewAction implements RabbitmqAction {

    @Override
    public String action() {
        return "overview";
    }

    public RabbitmqOverviewAction(){

    }

    /**
     * The map is ignored. Instances of this class are equal when their action names match.
     */
    public RabbitmqOverviewAction(Map<String,String> params){
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        return action().equals(((RabbitmqOverviewAction) obj).action());
    }

    @Override
    public int hashCode() {
        return action().hashCode();
    }

}
