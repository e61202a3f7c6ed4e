/*
 * Converts between a JSON object text and a flat map of string values.
 */
package kd.bos.fileservice;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * JSON to flat string map and back, for the file server's request headers and replies.
 */
public class ResolveUtils {

    public static Map<String, String> resolveJson(String json) {
        Map<String, String> result = new HashMap<>();
        JSONObject obj = JSON.parseObject(json);
        // A null parse result leaves the map empty.
        if (obj != null) {
            for (Map.Entry<String, Object> entry : obj.entrySet()) {
                // Each value becomes its String.valueOf text, e.g. the number 5 becomes "5" and a
                // nested object becomes its JSON text. A JSON null stays a null map value.
                result.put(entry.getKey(), entry.getValue() == null ? null : String.valueOf(entry.getValue()));
            }
        }
        return result;
    }

    public static String resolveJson(Map<String, String> map) {
        return JSON.toJSONString(map);
    }
}
