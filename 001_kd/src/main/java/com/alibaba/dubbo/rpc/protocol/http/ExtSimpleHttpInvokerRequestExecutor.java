/*
 * Client request executor that applies fixed read and connect timeouts to Spring's
 * HttpURLConnection-based executor, along with a per-thread codec type. The proxy must call
 * setCodecTypeBeforeExecute on the same thread before the request runs. That thread-local value
 * sets the DATACODEC_TYPE_KEY request header and chooses how the response is decoded. Argument
 * encoding uses the codec type stored on the invocation instead.
 */
package com.alibaba.dubbo.rpc.protocol.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.rmi.RemoteException;

import kd.bos.mservice.serialization.KServiceSerializationFactory;

import org.springframework.remoting.httpinvoker.SimpleHttpInvokerRequestExecutor;
import org.springframework.remoting.support.RemoteInvocation;
import org.springframework.remoting.support.RemoteInvocationResult;
import org.springframework.util.ClassUtils;

/**
 * @Description 1、增加 readtimeout connetctimeout 
 * 2、将dataCodecType放入prepareConnection的httpHeader里面，便于后面处理
 * 3、拓展doWriteRemoteInvocation和doReadRemoteInvocationResult，使其根据dataCodecType走不同的编码方式
 */
public class ExtSimpleHttpInvokerRequestExecutor extends SimpleHttpInvokerRequestExecutor {

	/**
	 * Static, so all executors share it per thread; it is never cleared, so a thread keeps its
	 * last value until the next set.
	 */
	private static ThreadLocal<String> codectype = new ThreadLocal<String>();

	/**
	 * The constructor always overwrites these -1 defaults, and the values go straight to
	 * HttpURLConnection.
	 */
	private int readtimeout = -1;

	private int connetctimeout = -1;

	public ExtSimpleHttpInvokerRequestExecutor(int readtimeout, int connetctimeout) {
		this.readtimeout = readtimeout;
		this.connetctimeout = connetctimeout;
	}

	public void setCodecTypeBeforeExecute(String codecType) {
		codectype.set(codecType);
	}

	@Override
	protected void prepareConnection(HttpURLConnection con, int contentLength) throws IOException {
		super.prepareConnection(con, contentLength);

		con.setReadTimeout(readtimeout);
		con.setConnectTimeout(connetctimeout);

		String type = codectype.get();
		// With no codec type set, no header is sent, and the exporter reads a null codec type.
		if (type != null) {
			con.addRequestProperty("DATACODEC_TYPE_KEY", codectype.get());
		}

	}

	@Override
	protected void doWriteRemoteInvocation(RemoteInvocation invocation, ObjectOutputStream oos) throws IOException {
		String codecType = (String) invocation.getAttribute("DATACODEC_TYPE_KEY");
		boolean isBinaryCodec = KServiceSerializationFactory.isBinarySerialization(codecType);
		// For non-binary codecs each non-null argument is replaced in place by its serialized
		// bytes; the exporter reverses this per parameter type.
		if (!isBinaryCodec) {
			Object[] args = invocation.getArguments();
			for (int i = 0; i < args.length; i++) {
				if (args[i] != null) {
					ByteArrayOutputStream invokeBAOS = new ByteArrayOutputStream();
					KServiceSerializationFactory.getSerializer(codecType).serialize(args[i], invokeBAOS);
					args[i] = invokeBAOS.toByteArray();
				}
			}
			oos.writeObject(invocation);
		} else {
			oos.writeObject(invocation);
		}
	}

	@Override
	protected RemoteInvocationResult doReadRemoteInvocationResult(ObjectInputStream ois) throws IOException, ClassNotFoundException {

		String codecType = codectype.get();
		boolean isBinaryCodec = KServiceSerializationFactory.isBinarySerialization(codecType);
		// Decodes the whole result with the same serializer that the exporter's
		// doWriteRemoteInvocationResult used to write it.
		if (!isBinaryCodec)
			return (RemoteInvocationResult) KServiceSerializationFactory.getSerializer(codecType).deserialize(ois, RemoteInvocationResult.class);

		// The binary path uses plain Java deserialization plus a type check.
		Object obj = ois.readObject();
		if (!(obj instanceof RemoteInvocationResult)) {
			throw new RemoteException(
					"Deserialized object needs to be assignable to type [" + RemoteInvocationResult.class.getName() + "]: " + ClassUtils.getDescriptiveType(obj));
		}
		return (RemoteInvocationResult) obj;
	}

}
