/*
 * Client-side HTTP invoker proxy that tags each outgoing RemoteInvocation with the declaring
 * interface name, the encoded thread-bound KDInvokeContext and its data codec type. executeRequest
 * then hands that codec type to ExtSimpleHttpInvokerRequestExecutor on the same thread before the
 * request is sent.
 */
package com.alibaba.dubbo.rpc.protocol.http;

import kd.bos.mservice.rpc.dubbo.context.KDInvokeContext;
import kd.bos.thread.ThreadTruck;

import org.aopalliance.intercept.MethodInvocation;
import org.springframework.lang.Nullable;
import org.springframework.remoting.httpinvoker.HttpInvokerProxyFactoryBean;
import org.springframework.remoting.httpinvoker.HttpInvokerRequestExecutor;
import org.springframework.remoting.support.RemoteInvocation;
import org.springframework.remoting.support.RemoteInvocationResult;

public class ExtHttpInvokerProxyFactoryBean extends HttpInvokerProxyFactoryBean {

	public static final String INVOKEINTERFACEKEY="invokeInterfaceKey";

	@Nullable
	private HttpInvokerRequestExecutor httpInvokerRequestExecutor;

	
	protected RemoteInvocation createRemoteInvocation(MethodInvocation methodInvocation) {

		RemoteInvocation invocation = new RemoteInvocation(methodInvocation);

		// The exporter compares this value with InvokeService to decide whether nested parameters
		// need converting.
		invocation.addAttribute(INVOKEINTERFACEKEY, methodInvocation.getMethod().getDeclaringClass().getName());

		// Requires a KDInvokeContext already bound on this thread, since getDataCodecType is
		// called on it below.
		KDInvokeContext kdInvokeContextObj = (KDInvokeContext) ThreadTruck.get("CONSUMER_KDINVOKECONTEXT_KEY");
		String kdinvokecontext = KdContextCodec.encode(kdInvokeContextObj);
		// Encoded with KdContextCodec's JVM-wide codec setting, so the provider must decode with
		// the same mservice.context.codec.type.
		invocation.addAttribute("CONSUMER_KDINVOKECONTEXT_KEY", kdinvokecontext);

		// set codec type
		invocation.addAttribute("DATACODEC_TYPE_KEY", kdInvokeContextObj.getDataCodecType());

		return invocation;
	}

	@Override
	protected RemoteInvocationResult executeRequest(RemoteInvocation invocation) throws Exception {
		// Reads the attribute set in createRemoteInvocation.
		String codecType = (String) invocation.getAttribute("DATACODEC_TYPE_KEY");
		HttpInvokerRequestExecutor executor = getHttpInvokerRequestExecutor();
		// Any other executor never receives the codec type, so no codec header is sent.
		if (executor instanceof ExtSimpleHttpInvokerRequestExecutor) {
			((ExtSimpleHttpInvokerRequestExecutor) executor).setCodecTypeBeforeExecute(codecType);
		}

		return executor.executeRequest(this, invocation);
	}

}
