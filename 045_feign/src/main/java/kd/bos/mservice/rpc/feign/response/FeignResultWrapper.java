/*
 * Carries a service result and the call's request contexts through Java serialization. The custom
 * writeObject and readObject put the result after the default fields, encoded by the codec named
 * in codecType. Because codecType and returnType are ordinary fields, readObject already has them
 * when it reaches the result.
 */
package kd.bos.mservice.rpc.feign.response;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import kd.bos.context.KdtxRequestContext;
import kd.bos.context.RequestContext;
import kd.bos.mservice.common.NullObject;
import kd.bos.mservice.serialization.KServiceSerializationFactory;

/**
 * The answer of /kdDispatchServiceFeign: the service's result with the contexts of the call. It
 * travels in the binary body; under a non-binary codec (e.g. json) the result goes inside it as
 * that codec's bytes, read back as the method's return type (a method without result sends
 * NullObject as it is).
 */
public class FeignResultWrapper implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Transient, so defaultWriteObject skips it. writeObject and readObject move it by hand as the
	 * last object in the stream.
	 */
	private transient Object result;
	private Class<?> returnType;
	private String codecType;
	private KdtxRequestContext kdtxRC;
	private RequestContext rc;

	public Object getResult() {
		return result;
	}

	public void setResult(Object result) {
		this.result = result;
	}

	public void setReturnType(Class<?> returnType) {
		this.returnType = returnType;
	}

	public void setCodecType(String codecType) {
		this.codecType = codecType;
	}

	public void setKdtxRC(KdtxRequestContext kdtxRC) {
		this.kdtxRC = kdtxRC;
	}

	public void setRc(RequestContext rc) {
		this.rc = rc;
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		// Binary codecs and NullObject are written as plain Java objects. Any other result becomes
		// the codec's bytes, so under json the stream carries a byte[].
		if (KServiceSerializationFactory.isBinarySerialization(codecType) || result instanceof NullObject) {
			out.writeObject(result);
		} else {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			KServiceSerializationFactory.getSerializer(codecType).serialize(result, bytes);
			out.writeObject(bytes.toByteArray());
		}
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		Object value = in.readObject();
		// Mirrors writeObject. A value that is not a byte[], such as a NullObject, is kept as it
		// is. A byte[] under a non-binary codec is decoded into returnType, so the sender must
		// have set returnType.
		if (KServiceSerializationFactory.isBinarySerialization(codecType) || !(value instanceof byte[])) {
			result = value;
		} else {
			result = KServiceSerializationFactory.getSerializer(codecType)
					.deserialize(new ByteArrayInputStream((byte[]) value), returnType);
		}
	}
}
