/*
 * Looks up a processor for the action parameter through ActionProcessorFactory and returns its
 * JSON result. An unknown action and any processor failure both surface as a RuntimeException.
 */
package kd.bos.eye.api.mq.jms;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.eye.api.mq.MqMgr;

public class JMSMgrHandler implements MqMgr{

	/**
	 * {@inheritDoc}
	 */
	@Override
	public JSONObject process(Map<String, String> params) {
		ActionProcessor actionProcessor = ActionProcessorFactory.getActionProcessor(params.get("action"));
		if( actionProcessor == null ) {
			throw new RuntimeException("not support the operator");
		}
		try {
			return actionProcessor.buildResult(params);
		}catch(Exception ex) {
			throw new RuntimeException(ex);
		}
	}

}
