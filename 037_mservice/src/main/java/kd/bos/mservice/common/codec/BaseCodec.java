/*
 * Hands out one shared Codec per type name, built on first request and cached in codeceres. Only
 * "hex" is known; its codec turns an object into Hessian bytes written as lowercase hex text, and
 * parses such text back into an object.
 */
package kd.bos.mservice.common.codec;

import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.mservice.serializer.HessianSerializer;

/**
 * 上下文编解码器: 按类型取编解码器, "hex" 为 Hessian 序列化(GZIP)后转十六进制文本
 */
public class BaseCodec {

	private static final Map<String, Codec<?>> codeceres = new ConcurrentHashMap<>(2);

	@SuppressWarnings("unchecked")
	public static <T> Codec<T> getCodecer(String type) {
		// computeIfAbsent builds each codec only once. An unknown type throws KDException from
		// inside the mapping function, so nothing is cached for it and every later request throws
		// again.
		return (Codec<T>) codeceres.computeIfAbsent(type, k -> {
			if ("hex".equals(type)) {
				return new Codec<Object>() {
					@Override
					public String encode(Object obj) {
						return HexFormat.of().formatHex(HessianSerializer.serialize(obj));
					}

					@Override
					public Object decode(String text) {
						// parseHex throws IllegalArgumentException on text of odd length or with a
						// non-hex character, before any deserializing starts.
						return HessianSerializer.deserialize(HexFormat.of().parseHex(text));
					}
				};
			}
			throw new KDException(BosErrorCode.actionNotFound, new Object[] { type + " not supported" });
		});
	}

	public interface Codec<T> {
		String encode(T obj);

		T decode(String text) throws ClassNotFoundException;
	}
}
