/*
 * Implements JsonSerde with one Jackson ObjectMapper, shared by every call on this instance. It
 * reads JSON text into a given class and writes a value as JSON text. Any I/O or mapping failure
 * is rethrown as a KDException with the apiCommon code and the parser's message.
 */
package kd.bos.api.internal;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import kd.bos.api.JsonSerde;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

/**
 * 默认的JSON序列化(Jackson)
 */
public class JacksonJsonSerde extends JsonSerde {

	private final ObjectMapper mapper = new ObjectMapper();

	@Override
	public <T> T fromJson(String json, Class<T> clazz) {
		try {
			return mapper.readValue(json, clazz);
		} catch (IOException e) {
			throw new KDException(e, BosErrorCode.apiCommon, "parse json error:" + e.getMessage());
		}
	}

	@Override
	public <T> String toJson(Object value, Class<T> clazz) {
		try {
			// writerFor makes Jackson use the serializer of clazz as the root type, rather than
			// the serializer of the value's runtime class.
			return mapper.writerFor(clazz).writeValueAsString(value);
		} catch (IOException e) {
			throw new KDException(e, BosErrorCode.apiCommon, "write json error:" + e.getMessage());
		}
	}
}
