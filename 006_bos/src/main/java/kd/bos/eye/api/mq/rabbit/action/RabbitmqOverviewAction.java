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
     * The map is ignored. There is no equals override, so instances compare by identity.
     */
    public RabbitmqOverviewAction(Map<String,String> params){
    }

}
