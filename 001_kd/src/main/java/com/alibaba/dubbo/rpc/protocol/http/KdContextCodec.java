/*
 * Turns a KDInvokeContext into a string and back, using Hessian bytes as hex or Gson JSON. The
 * mservice.context.codec.type system property chooses between them and defaults to gson. Codecs
 * are built lazily, once per type name, and cached. The property is read on every call, so caller
 * and provider must run with the same setting.
 */
package com.alibaba.dubbo.rpc.protocol.http;

import com.alibaba.dubbo.rpc.proxy.HexUtils;
import com.google.gson.Gson;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.mservice.rpc.dubbo.context.KDInvokeContext;
import kd.bos.mservice.serializer.HessianSerializer;

public class KdContextCodec {

	public static final String TYPESPLITKEY = "{_@__}";

	public static final String CODETYPEKEY = "mservice.context.codec.type";

	/**
	 * Shared by all threads; it holds at most one codec per type name.
	 */
	private static Map<String, Codec> codeceres = new ConcurrentHashMap(2);

	private static Codec getCodecer(String type) {
		// An unsupported name throws KDException inside computeIfAbsent, so nothing is cached and
		// every later call throws again.
		return codeceres.computeIfAbsent(type, k -> {
			if ("hex".equals(type)) {
				return new Codec() {

					@Override
					public String encode(KDInvokeContext kdInvokeContextObj) {
						// Each Hessian byte becomes two hex characters.
						return HexUtils.toHex(HessianSerializer.serialize(kdInvokeContextObj));
					}

					@Override
					public KDInvokeContext decode(String kdInvokeContext) {
						return (KDInvokeContext) HessianSerializer.deserialize(HexUtils.fromHex(kdInvokeContext));
					}
				};
			} else if ("gson".equals(type)) {
				return new Codec() {

					@Override
					public String encode(KDInvokeContext kdInvokeContextObj) {
						// A new Gson instance is created for each call.
						return new Gson().toJson(kdInvokeContextObj);
					}

					@Override
					public KDInvokeContext decode(String kdInvokeContext) {
						return new Gson().fromJson(kdInvokeContext, KDInvokeContext.class);
					}
				};
			} else {
				throw new KDException(BosErrorCode.actionNotFound, new Object[] { type + " not supported" });
			}
		});

	}

	public static String encode(KDInvokeContext kdInvokeContextObj) {
		return getCodecer(System.getProperty(CODETYPEKEY, "gson")).encode(kdInvokeContextObj);
	}

	public static KDInvokeContext decode(String kdInvokeContext) {
		return getCodecer(System.getProperty(CODETYPEKEY, "gson")).decode(kdInvokeContext);
	}

	static interface Codec {
		public String encode(KDInvokeContext kdInvokeContextObj);

		public KDInvokeContext decode(String kdInvokeContext);
	}

}
