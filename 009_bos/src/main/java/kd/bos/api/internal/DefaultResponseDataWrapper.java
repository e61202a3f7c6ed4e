/*
 * Builds the JSON text written back to API callers by serializing a map with Jackson. A success
 * carries state "success", status true and data only when data is non-null. An error carries state
 * "error", status false, the code, and the message under both errorMsg and message.
 */
package kd.bos.api.internal;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class DefaultResponseDataWrapper implements
		ResponseDataWrapper {

	/**
	 * Holds no state, so this one shared instance can serve every response.
	 */
	public static final DefaultResponseDataWrapper instance = new DefaultResponseDataWrapper();

	@Override
	public String wrapSuccess(Object data) {

		Map<String, Object> map = new HashMap<>();

		map.put("state", "success");
		map.put("status", new Boolean(true));
		if (data != null) {
			map.put("data", data);
		}

		try {
			return new ObjectMapper().writeValueAsString(map);
		} catch (IOException e) {
			// A serialization failure yields null rather than an exception.
			return null;
		}
	}

	@Override
	public String wrapError(String errorCode, String errorMessage) {
		Map<String, Object> map = new HashMap<>();
		map.put("state", "error");
		map.put("status", new Boolean(false));
		map.put("errorCode", errorCode);
		map.put("errorMsg", errorMessage);
		map.put("message", errorMessage);
		try {
			return new ObjectMapper().writeValueAsString(map);
		} catch (IOException e) {
			return null;
		}
	}

}
