/*
 * One lambda per action; a failure while building the reply is thrown to the caller.
 */
package kd.bos.eye.api.mq.jms;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

/**
 * Serves one action of /eye/mqList on a JMS broker: the request's parameters in, the reply's data
 * out.
 */
@FunctionalInterface
public interface ActionProcessor {

	JSONObject buildResult(Map<String, String> params) throws Exception;
}
