/*
 * Server-side HTTP invoker exporter that matches the wire format of
 * ExtSimpleHttpInvokerRequestExecutor. handleRequest reads the invocation using the
 * DATACODEC_TYPE_KEY request header, and for non-binary codecs turns byte-array arguments back
 * into objects. It then runs the target with the caller's decoded KDInvokeContext bound to the
 * thread. Finally it wraps the result with the invocation's codec type, so the response header and
 * the result body use the same codec. With binary codecs, objects pass through plain Java
 * serialization unchanged.
 */
package com.alibaba.dubbo.rpc.protocol.http;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.rmi.RemoteException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.mservice.rpc.dubbo.context.KDInvokeContext;
import kd.bos.mservice.serialization.KServiceSerialization;
import kd.bos.mservice.serialization.KServiceSerializationFactory;
import kd.bos.mservice.spi.define.MServiceDefineMeta;
import kd.bos.service.InvokeService;
import kd.bos.service.invoke.MServiceFactory;
import kd.bos.thread.ThreadTruck;

import org.springframework.remoting.httpinvoker.HttpInvokerServiceExporter;
import org.springframework.remoting.support.RemoteInvocation;
import org.springframework.remoting.support.RemoteInvocationResult;
import org.springframework.util.ClassUtils;
import org.springframework.web.util.NestedServletException;

public class ExtHttpInvokerServiceExporter extends HttpInvokerServiceExporter {

	
	@Override
	protected RemoteInvocationResult invokeAndCreateResult(RemoteInvocation invocation, Object targetObject) {

		String kdInvokeContext = (String) invocation.getAttribute("CONSUMER_KDINVOKECONTEXT_KEY");
		// Without the context attribute the target runs with no provider context bound.
		if (kdInvokeContext != null) {
			KDInvokeContext ctx = KdContextCodec.decode(kdInvokeContext);
			try {
				ThreadTruck.put("PROVIDER_KDINVOKECONTEXT_KEY", ctx);
				return super.invokeAndCreateResult(invocation, targetObject);
			} finally {
				// Removed even when the call throws, so the next request handled by this thread
				// does not see this caller's context.
				ThreadTruck.remove("PROVIDER_KDINVOKECONTEXT_KEY");
			}
		}

		return super.invokeAndCreateResult(invocation, targetObject);

	}

	
	protected RemoteInvocation doReadRemoteInvocation(ObjectInputStream ois, String codecType) throws IOException, ClassNotFoundException {

		boolean isBinaryCodec = KServiceSerializationFactory.isBinarySerialization(codecType);

		KServiceSerialization serializatier = KServiceSerializationFactory.getSerializer(codecType);

		// The outer invocation is always read with Java serialization; only its arguments are
		// codec-converted.
		Object obj = ois.readObject();
		if (!(obj instanceof RemoteInvocation)) {
			throw new RemoteException(
					"Deserialized object needs to be assignable to type [" + RemoteInvocation.class.getName() + "]: " + ClassUtils.getDescriptiveType(obj));
		}
		RemoteInvocation remoteInvocation = (RemoteInvocation) obj;

		if (!isBinaryCodec) {

			Object[] args = remoteInvocation.getArguments();
			Class<?>[] types = remoteInvocation.getParameterTypes();
			// Uses the interface name the client proxy stored as an attribute.
			boolean isInvokeService = InvokeService.class.getName().equals(remoteInvocation.getAttribute(ExtHttpInvokerProxyFactoryBean.INVOKEINTERFACEKEY));
			if (isInvokeService) {
				for (int i = 0; i < args.length; i++) {
					if (args[i] != null) {
						// For InvokeService, args[0] becomes the service name, args[1] the method
						// name and args[2] an Object[] of parameters.
						args[i] = serializatier.deserialize(new ByteArrayInputStream((byte[]) args[i]), types[i]);
					}
				}

				String serviceName = (String) args[0];
				String methodName = (String) args[1];
				Object[] parms = (Object[]) args[2];

				// Each parameter is serialized and deserialized again against the declared type of
				// the service method found by name and parameter count, so it takes that method's
				// concrete parameter types.
				if (parms != null) {
					
					MServiceDefineMeta serviceDefine = MServiceFactory.getServiceDefine(serviceName);
					
					Object serviceObject = MServiceFactory.getService(serviceName);
					
					Method method = MServiceFactory.findServiceMethod(serviceObject.getClass(), methodName, parms.length, serviceDefine.getMethods());
					
					Class<?>[] paramTypes = method.getParameterTypes();

					for (int i = 0; i < parms.length; i++) {
						if (parms[i] != null) {
							ByteArrayOutputStream out = new ByteArrayOutputStream();
							serializatier.serialize(parms[i], out);
							parms[i] = serializatier.deserialize(new ByteArrayInputStream(out.toByteArray()), paramTypes[i]);
						}
					}
				}

			} else {
				for (int i = 0; i < args.length; i++) {
					if (args[i] != null) {
						// Converts each byte array to the declared parameter type at the same
						// index; null arguments stay null.
						args[i] = serializatier.deserialize(new ByteArrayInputStream((byte[]) args[i]), types[i]);
					}
				}
			}
		}
		return remoteInvocation;
	}

	protected void writeRemoteInvocationResult(HttpServletRequest request, HttpServletResponse response, RemoteInvocationResult result, OutputStream os)
			throws IOException {

		if (result instanceof RemoteInvocationResultWrapper) {
			String dataCodecType = ((RemoteInvocationResultWrapper) result).getDataCodecType();
			// Set before super writes the body, since headers cannot be added once the response is
			// committed.
			response.addHeader("DATACODEC_TYPE_KEY", dataCodecType);

		}
		super.writeRemoteInvocationResult(request, response, result, os);
	}
		
	@Override
	protected void doWriteRemoteInvocationResult(RemoteInvocationResult result, ObjectOutputStream oos) throws IOException {

		boolean isBinaryCodec = false;
		String dataCodecType = null;
		if (result instanceof RemoteInvocationResultWrapper) {
			dataCodecType = ((RemoteInvocationResultWrapper) result).getDataCodecType();
			// The wrapper is removed here, so only the inner result reaches the stream.
			result = ((RemoteInvocationResultWrapper) result).getResult();

			isBinaryCodec = KServiceSerializationFactory.isBinarySerialization(dataCodecType);
			if (isBinaryCodec) {
				oos.writeObject(result);
			} else {
				// Non-binary codecs write the result through the serializer into the object
				// stream, matching the executor's doReadRemoteInvocationResult.
				KServiceSerializationFactory.getSerializer(dataCodecType).serialize(result, oos);
			}
		} else {
			// Unwrapped results keep plain Java serialization.
			oos.writeObject(result);
		}
	}

	
	protected RemoteInvocation readRemoteInvocation(HttpServletRequest request, InputStream is) throws IOException, ClassNotFoundException {
		ObjectInputStream ois = createObjectInputStream(decorateInputStream(request, is));
		try {
			// A missing header gives a null codec type, which is passed to the serialization
			// factory unchanged.
			String codecType = request.getHeader("DATACODEC_TYPE_KEY");

			return doReadRemoteInvocation(ois, codecType);
		} finally {
			ois.close();
		}
	}

	public void handleRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		try {
			// Spring's single-argument readRemoteInvocation calls the two-argument override above
			// with the request's input stream.
			RemoteInvocation ex = readRemoteInvocation(request);
			RemoteInvocationResult result = invokeAndCreateResult(ex, getProxy());
			// The response codec comes from the invocation attribute set by the client, not from
			// the request header.
			String dataCodecType = (String) ex.getAttribute("DATACODEC_TYPE_KEY");
			writeRemoteInvocationResult(request, response, new RemoteInvocationResultWrapper(result, dataCodecType));
		} catch (ClassNotFoundException e) {
			throw new NestedServletException("Class not found during deserialization", e);
		}
	}

}
