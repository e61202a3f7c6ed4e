/*
 * Generic Feign dispatch endpoint: takes the RPC param from ThreadTruck, turns serialized
 * arguments back into typed objects, then calls the registered service implementation by
 * reflection through FeignDebugUtil. For non-binary codecs, each argument arrives as a byte[] and
 * is replaced in place by its decoded object. The result is wrapped with the codec, the
 * transaction context and the request context. Invocation failures are converted into a
 * KDException that is returned as the response value instead of being thrown.
 */
package kd.bos.mservice.rpc.feign.controller;

import java.io.ByteArrayInputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.armor.core.ArmorException;
import kd.bos.context.KdtxRequestContext;
import kd.bos.context.RequestContext;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.mservice.common.NullObject;
import kd.bos.mservice.common.rpc.param.CommonRpcParam;
import kd.bos.mservice.common.rpc.param.KdFeignContext;
import kd.bos.mservice.debug.DebugUtil;
import kd.bos.mservice.rpc.feign.FeignDispatchService;
import kd.bos.mservice.rpc.feign.FeignServiceRegister;
import kd.bos.mservice.rpc.feign.debug.FeignDebugUtil;
import kd.bos.mservice.rpc.feign.response.FeignResultWrapper;
import kd.bos.mservice.serialization.KServiceSerialization;
import kd.bos.mservice.serialization.KServiceSerializationFactory;
import kd.bos.mservice.spi.define.MServiceDefineMeta;
import kd.bos.service.InvokeService;
import kd.bos.service.invoke.MServiceFactory;
import kd.bos.thread.ThreadTruck;
import kd.bos.util.SafeLogUtils;

import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class FeignDispatchServiceController implements FeignDispatchService {

	private static final String REQUEST_DISPATCH_SERVICE_FEIGN = "kdDispatchServiceFeign";

	@Override
	@RequestMapping(value = REQUEST_DISPATCH_SERVICE_FEIGN, method = RequestMethod.POST, produces = "application/xx-kd-serialization; charset=UTF-8")
	public Object invoke(
			@RequestHeader(value = "codecType", defaultValue = "javaobj") String codecType,
			@RequestBody(required = false) CommonRpcParam c) {
		// The bound body c is ignored. This step and the argument decoding run before the try
		// block, so their failures propagate instead of becoming a KDException result.
		CommonRpcParam params = (CommonRpcParam) ThreadTruck.get("commonRpcParam");
		Class<?>[] paramTypsClass = params.getParamsType();
		RequestContext rc = KdFeignContext.get().getRequestContext();
        String interfaceName = params.getInterfaceName();
        String methodName = params.getMethodName();
		// Under a binary codec the arguments are used as they arrived and no decoding happens
		// here.
		if (!KServiceSerializationFactory.isBinarySerialization(codecType)) {
			// An InvokeService call carries [serviceName, methodName, Object[] args]. The inner
			// args are decoded against the target method's parameter types, because the outer
			// declared types only describe this envelope.
			boolean isInvokeService = InvokeService.class.getName().equals(interfaceName);
			KServiceSerialization serializer = KServiceSerializationFactory.getSerializer(codecType);
			if (isInvokeService) {
				Object[] invokeParams = params.getParams();
				String invokeServiceName = (String) invokeParams[0];
				String invokeServiceMethod = (String) invokeParams[1];
				Object[] invokeServiceParams = (Object[]) invokeParams[2];
				if (invokeServiceParams != null) {
					MServiceDefineMeta serviceDefine = MServiceFactory.getServiceDefine(invokeServiceName);
					Object serviceObject = MServiceFactory.getService(invokeServiceName);
					// The target method is found by name and argument count.
					Method method = MServiceFactory.findServiceMethod(serviceObject.getClass(), invokeServiceMethod,
							invokeServiceParams.length, serviceDefine.getMethods());
					Class<?> paramTypes[] = method.getParameterTypes();
					for (int i = 0; i < invokeServiceParams.length; i++) {
						if (invokeServiceParams[i] != null) {
							invokeServiceParams[i] = serializer.deserialize(new ByteArrayInputStream((byte[]) invokeServiceParams[i]), paramTypes[i]);
						}
					}
				}
			} else {
				Object[] args = params.getParams();
				Class<?> paramTypes[] = params.getParamsType();
				// For example, types [String, Long] with args [byte[], null] become [decoded
				// String, null], because null entries are skipped.
				for (int i = 0; i < args.length; i++) {
					if (args[i] != null) {
						args[i] = serializer.deserialize(new ByteArrayInputStream((byte[]) args[i]), paramTypes[i]);
					}
				}
			}
		}

		try {
			FeignResultWrapper resultWrapper = new FeignResultWrapper();
			// The lambda resolves the implementation class through FeignServiceRegister and finds
			// the method by the exact parameter types sent in the request. It records the return
			// type on the wrapper before invoking.
			Object result = FeignDebugUtil.invoke(rc, () -> {
				Method methods = Class.forName(FeignServiceRegister.getServiceClassName(interfaceName))
	                    .getMethod(methodName, paramTypsClass);
				resultWrapper.setReturnType(methods.getReturnType());
				Object service = FeignServiceRegister.getServiceInstance(interfaceName);
                Object robj = methods.invoke(service, params.getParams());
                // A null return is carried as NullObject.instance, so the wrapper never holds null
                // from a successful call.
                return robj == null ? NullObject.instance : robj;
			},() -> {
				// Supplies a description such as "a.B.m(args)" for FeignDebugUtil.
				return interfaceName + "." + methodName + "(" + DebugUtil.argumentsInfo(params.getParams()) + ")";
			});
			
			resultWrapper.setResult(result);
			resultWrapper.setCodecType(codecType);
			// Both contexts are read after the call, so they include any changes the service made.
			resultWrapper.setKdtxRC(KdtxRequestContext.get());
			resultWrapper.setRc(RequestContext.get());
			return resultWrapper;
		} catch (Throwable e) {
			SafeLogUtils.info(FeignDispatchServiceController.class,
					"feigndispatchinvokeerror by " + interfaceName, e);
			Throwable e1 = e;
			// Unwraps reflection's wrapper so the service's own exception is classified below.
			if (e1 instanceof InvocationTargetException) {
				e1 = ((InvocationTargetException) e1).getTargetException();
			}

			// KDException passes through unchanged. ArmorException is rebuilt from its cause and
			// message. Anything else becomes "invoke service error:iface#method,errMsg:…".
			if(e1 instanceof KDException){
			    return e1;
            }
			if(e1 instanceof ArmorException) {
                return new KDException(e1.getCause(),BosErrorCode.bOS, new Object[]{e1.getMessage()});
            }
			return new KDException(e1,
					BosErrorCode.bOS,
					new Object[]{ "invoke service error:" + interfaceName + '#' + methodName
							+ ",errMsg:" + e1.getMessage()});
	        
		}
		
	}

}
