package kd.bos.mservice.rpc.feign.converter;

import java.io.IOException;
import java.io.Serializable;

import kd.bos.mservice.common.rpc.param.CommonRpcParam;
import kd.bos.mservice.common.rpc.param.KdFeignContext;
import kd.bos.mservice.serialization.KServiceSerialization;
import kd.bos.mservice.serialization.KServiceSerializationFactory;
import kd.bos.thread.ThreadTruck;

import org.springframework.http.HttpInputMessage;
import org.springframework.http.HttpOutputMessage;
import org.springframework.http.MediaType;
import org.springframework.http.converter.AbstractHttpMessageConverter;
import org.springframework.stereotype.Component;

/**
 * The binary media type application/xx-kd-serialization of RPC over Feign, in the default binary
 * codec. A request body is the call's CommonRpcParam, also without a content type (as the Feign
 * interceptor sends a GET turned into a POST): reading it puts it on the thread as ThreadTruck
 * "commonRpcParam", with the thread's contexts as the call's KdFeignContext. Answers (results,
 * errors) are written so only where a handler produces this type.
 */
@Component
public class KServiceSerializationHttpMessageConverter extends AbstractHttpMessageConverter<Object> {

	public static final MediaType KD_SERIALIZATION = new MediaType("application", "xx-kd-serialization");

	public KServiceSerializationHttpMessageConverter() {
		super(KD_SERIALIZATION, MediaType.APPLICATION_OCTET_STREAM);
	}

	@Override
	protected boolean supports(Class<?> clazz) {
		return Serializable.class.isAssignableFrom(clazz);
	}

	@Override
	public boolean canRead(Class<?> clazz, MediaType mediaType) {
		return mediaType != null && CommonRpcParam.class.isAssignableFrom(clazz) && super.canRead(clazz, mediaType);
	}

	@Override
	public boolean canWrite(Class<?> clazz, MediaType mediaType) {
		return mediaType != null && KD_SERIALIZATION.includes(mediaType) && super.canWrite(clazz, mediaType);
	}

	@Override
	protected Object readInternal(Class<?> clazz, HttpInputMessage inputMessage) throws IOException {
		CommonRpcParam param = serializer().deserialize(inputMessage.getBody(), CommonRpcParam.class);
		ThreadTruck.put("commonRpcParam", param);
		KdFeignContext.create();
		return param;
	}

	@Override
	protected void writeInternal(Object o, HttpOutputMessage outputMessage) throws IOException {
		serializer().serialize(o, outputMessage.getBody());
	}

	private static KServiceSerialization serializer() {
		return KServiceSerializationFactory.getDefaultBinarySerializer();
	}
}
