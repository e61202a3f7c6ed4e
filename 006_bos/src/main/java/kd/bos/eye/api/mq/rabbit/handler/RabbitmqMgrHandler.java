package kd.bos.eye.api.mq.rabbit.handler;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.eye.api.mq.MqMgr;
import kd.bos.eye.api.mq.rabbit.ActionBuilder;
import kd.bos.eye.api.mq.rabbit.ActionFactory;
import kd.bos.eye.api.mq.rabbit.RabbitmqAction;
import kd.bos.eye.api.mq.rabbit.processor.RabbitmqActionProcessor;

public class RabbitmqMgrHandler implements MqMgr {

    /**
     * ActionBuilder picks the action class from params, and ActionFactory then picks the processor
     * for that action.
     */
    @Override
    public JSONObject process(Map<String, String> params) {
        // 解析参数
        RabbitmqAction action = ActionBuilder.build(params);
        // JSON格式化
        RabbitmqActionProcessor<String> processor = ActionFactory.getProcessor(action);
        // The processor returns a JSON string, which is converted to a JSONObject for the caller; a
        // list (nodes, vhosts, allqueues) goes under "items", where the paged queues answer has its.
        String json = processor.process(action);
        Object parsed = JSON.parse(json);
        JSONObject data = parsed instanceof JSONObject ? (JSONObject) parsed : new JSONObject().fluentPut("items", parsed);

        return data;
    }
}
