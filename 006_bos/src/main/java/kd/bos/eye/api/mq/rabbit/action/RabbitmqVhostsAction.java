/*
 * Request for the list of virtual hosts that carries no input and is identified only by the action
 * name "vhosts".
 */
package kd.bos.eye.api.mq.rabbit.action;

import java.util.Map;

import kd.bos.eye.api.mq.rabbit.RabbitmqAction;

public class RabbitmqVhostsAction implements RabbitmqAction {


    @Override
    public String action() {
        return "vhosts";
    }

    public RabbitmqVhostsAction(){
    }

    /**
     * The map is ignored; every instance equals every other, just as with the no-argument form.
     */
    public RabbitmqVhostsAction(Map<String,String> param){
    }

    @Override
    public boolean equals(Object action) {
        return action!=null && action().equals(((RabbitmqVhostsAction) action).action());
    }

    @Override
    public int hashCode(){
        return action().hashCode();
    }
}
