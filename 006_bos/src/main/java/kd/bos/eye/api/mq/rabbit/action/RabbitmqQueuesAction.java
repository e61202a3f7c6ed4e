/*
 * Request for one page of a virtual host's queues that reads paging, the name filter and sort
 * options from the parameter map, filling in defaults for any that are absent.
 */
package kd.bos.eye.api.mq.rabbit.action;

import java.util.Map;

import kd.bos.eye.api.mq.rabbit.RabbitmqAction;

/**
 * 获取队列信息
 *
 */
public class RabbitmqQueuesAction implements RabbitmqAction {
    private Map<String,String> params = null;

    @Override
    public String action() {
        return "queues";
    }

    public RabbitmqQueuesAction(){

    }

    public RabbitmqQueuesAction(Map<String,String> params){
        this.params = params;
    }

    public String getVhost() {
        return params.get("vhost");
    }

    /**
     * An absent "page" gives "1"; the value is returned as text and is not checked to be numeric.
     */
    public String getPage(){
        //页号
        return params.get("page")!=null ? params.get("page") :"1";
    }

    public String getPageSize(){
        //每页大小
        return params.get("page_size")!=null ? params.get("page_size") :"100";
    }

    /**
     * An absent "name" gives an empty string rather than null; getSort and getAsc follow the same
     * rule.
     */
    public String getName(){
        //查询关键字
        return params.get("name")!=null ? params.get("name") : "" ;
    }

    public String getSort(){
        //排序字段
        return params.get("sort")!=null ? params.get("sort") : "";
    }

    public String getAsc(){
        //true正序，false倒序
        return params.get("asc")!=null ? params.get("asc") : "";
    }

    @Override
    public boolean equals(Object action) {
        return action!=null && action().equals(((RabbitmqQueuesAction) action).action());
    }

    @Override
    public int hashCode(){
        return action().hashCode();
    }

}
