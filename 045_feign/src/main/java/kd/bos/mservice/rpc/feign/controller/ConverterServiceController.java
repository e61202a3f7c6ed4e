/*
 * Serves POST /kdConverterServiceRequest by resolving a service and method from the originalUri
 * header and invoking the method by reflection. The bound request body is ignored: the call
 * parameters are read from ThreadTruck under "commonRpcParam", which an earlier stage of the
 * request must have stored. For restTemplate GET calls, the first parameter is a query string that
 * is decoded into named values and converted to the method's parameter types. Every failure is
 * logged and returned as a 500 ResponseEntity carrying an RpcServerException instead of being
 * thrown.
 */
package kd.bos.mservice.rpc.feign.controller;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.common.exception.RpcException;
import kd.bos.mservice.common.rpc.param.CommonRpcParam;
import kd.bos.mservice.spi.define.MServiceDefineMeta;
import kd.bos.service.invoke.MServiceFactory;
import kd.bos.thread.ThreadTruck;

import org.eclipse.jetty.util.MultiMap;
import org.eclipse.jetty.util.UrlEncoded;
import org.springframework.beans.SimpleTypeConverter;
import org.springframework.beans.TypeConverter;
import org.springframework.core.MethodParameter;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class ConverterServiceController {

	private static final Log log = LogFactory.getLog(ConverterServiceController.class);

	private static final String CONVERTER_SERVICE_REQUEST = "/kdConverterServiceRequest";

	@RequestMapping(value = CONVERTER_SERVICE_REQUEST, method = RequestMethod.POST, produces = "application/xx-kd-serialization; charset=UTF-8")
	public Object invoke(@RequestHeader(value = "originalUri") String requestPath,
			@RequestHeader(value = "codecType", defaultValue = "javaobj") String codecType,
			@RequestBody(required = false) CommonRpcParam commonRpcParam) {

		// Starts as an empty string so the error log can still print it when the path lookup fails
		// before a name is known.
		String serviceName = "";
		try {
			// If ThreadTruck holds no param, this is null and the getParams call below throws.
			// That exception is caught and returned as a 500.
			commonRpcParam = (CommonRpcParam)ThreadTruck.get("commonRpcParam");
			MServiceDefineMeta serviceDefine = getMServiceDefine(requestPath);
			serviceName = serviceDefine.getServiceName();
			Object serviceObject = MServiceFactory.getService(serviceName);

			// 原始uri
			MServiceDefineMeta.MethodDefine define = MServiceFactory.getMethodDefineByRequestPath(serviceName, requestPath);

			List<MServiceDefineMeta.ParamDefine> pdLs = define.getServiceMethodParam();
			// The method is matched by the defined method name and parameter count, not by
			// parameter types.
			Method mehtod = MServiceFactory.findServiceMethod(serviceObject.getClass(), define.getServiceMethodName(),
					pdLs.size(), serviceDefine.getMethods());

			Object[] params = commonRpcParam.getParams();
			// A null params array is passed straight to invoke, which Method.invoke accepts only
			// for methods without parameters.
			if (params != null) {
				Object obj = commonRpcParam.getAttachments().get("rpcType");
				if ("restTemplate".equals(obj)) {
					obj = commonRpcParam.getAttachments().get("rpcRequestMethod");
					if (HttpMethod.GET.name().equals(obj)) {
						// For example, "id=7&name=a%20b" decodes to id→["7"] and name→["a b"].
						// Each declared parameter name is then looked up, and its values are
						// converted to the parameter type. A name absent from the query gives a
						// null array.
						String paramsStr = (String)params[0];
						MultiMap<String> paramMap = extractQueryParameters(paramsStr);
						// Sized to the declared parameters, so extra query keys are ignored and
						// the argument count always matches the method.
						Object realParams[] = new Object[pdLs.size()];
						TypeConverter typeConverter = new SimpleTypeConverter();
						if (paramMap != null) {
							for (int i = 0; i < pdLs.size(); i++) {
								List<String> vals = paramMap.getValues(pdLs.get(i).getName());
								String[] rv = vals == null?null:vals.toArray(new String[vals.size()]);
								realParams[i] = typeConverter.convertIfNecessary(rv, mehtod.getParameterTypes()[i], new MethodParameter(mehtod, i));
							}
						}
						params = realParams;
					}
				}
			}
			return mehtod.invoke(serviceObject, params);
		} catch (Throwable e) {
			// Unwraps reflection's wrapper so the service's own exception is logged and returned.
			if (e instanceof InvocationTargetException) {
				e = ((InvocationTargetException)e).getTargetException();
			}
			// An existing RpcServerException is kept as is; anything else is wrapped with its
			// message.
			if (!(e instanceof RpcException.RpcServerException)) {
				e = new RpcException.RpcServerException(e.getMessage(), e);
			}
			log.error("请求serviceName为： " + serviceName + ",请求uri为： " + requestPath, e);
			// The exception travels back as the response body with status 500 rather than
			// propagating out of the controller.
			return new ResponseEntity(e, HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}

	/**
	 * An unknown path throws KDException, which invoke's handler turns into a 500 response.
	 */
	private MServiceDefineMeta getMServiceDefine(String requestPath) {
		MServiceDefineMeta serviceDefine = MServiceFactory.getServiceDefineByPath(requestPath);
		if (null == serviceDefine) {
			throw new KDException(BosErrorCode.bOS, new Object[]{"The path: " + requestPath + " does not exist"});
		}
		return serviceDefine;
	}

	private MultiMap<String> extractQueryParameters(String params){
		MultiMap<String> paramMap = new MultiMap<>();
		// Decodes the query string as UTF-8, and repeated keys collect multiple values.
		UrlEncoded.decodeUtf8To(params, paramMap);
		return paramMap;
	} 

}
