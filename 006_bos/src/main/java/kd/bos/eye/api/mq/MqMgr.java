/*
 * Pluggable MQ monitor backend that turns request parameters into a JSON result.
 */
package kd.bos.eye.api.mq;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

public interface MqMgr {
    JSONObject process(Map<String, String> map);
}
