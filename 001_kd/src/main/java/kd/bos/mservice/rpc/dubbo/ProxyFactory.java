/*
 * Creates dynamic proxies for a service interface whose calls go to a Dubbo remote bean. The bean
 * is found by appId with a protocol, by a host endpoint, or by interface alone. On every call the
 * Handler looks up the ReferenceConfig again, gets the bean, opens a trace span, publishes the
 * codec type in ThreadTruck and invokes the method reflectively. All failures leave as KDException
 * carrying DubboServiceLookup's error code.
 */
package kd.bos.mservice.rpc.dubbo;

import com.alibaba.dubbo.config.ReferenceConfig;
import com.alibaba.dubbo.remoting.RemotingException;
import com.alibaba.dubbo.rpc.RpcException;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;

import kd.bos.exception.DubboErrorCode;
import kd.bos.exception.KDException;
import kd.bos.framework.gray.GrayStrategy;
import kd.bos.thread.ThreadTruck;
import kd.bos.trace.tracer.MemSpanTrace;
import kd.bos.trace.util.TraceIdUtil;
import kd.bos.util.PropertiesUtil;
import kd.bos.util.StringUtils;

public class ProxyFactory {

	@SuppressWarnings("unchecked")
	public static  <T> T createProxy(Class<T> model, String appId) {
		Handler handler = new Handler(model.getName(), appId);
		T proxy = (T) Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(),
				new Class[] { model }, handler);
		return proxy;
	}
	
	@SuppressWarnings("unchecked")
	public static  <T> T createProxy(Class<T> model, String appId,String prototol,String dataCodecType) {
		Handler handler = new Handler(model.getName(), appId);
		handler.setPrototol(prototol);
		handler.setDataCodecType(dataCodecType);
		T proxy = (T) Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(),
				new Class[] { model }, handler);
		return proxy;
	}
	
	@SuppressWarnings("unchecked")
	protected static  <T> T createProxyNoAppId(Class<T> model) {
		Handler handler = new Handler(model.getName(), null);
		T proxy = (T) Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(),
				new Class[] { model }, handler);
		return proxy;
	}
	
	@SuppressWarnings("unchecked")
	public static  <T> T createProxyEndpoint(Class<T> model, String ip) {
		Handler handler = new Handler(model.getName(), null,ip+":"+System.getProperty("dubbo.protocol.port", "20880"));
		T proxy = (T) Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(),
				new Class[] { model }, handler);
		return proxy;
	}
	
	/**
	 * Keeps only lookup parameters and caches neither config nor bean, so each call repeats the
	 * lookup.
	 */
	private static class Handler implements InvocationHandler {
		private String interfaze;
		private String appId;
		private String host;
		
        /**
         * Passed on only when appId is set.
         */
        private String prototol="rpc";
		private String dataCodecType="javaobj";//定义数据编码格式，使用对象编码
		public void setDataCodecType(String dataCodecType) {
			this.dataCodecType = dataCodecType;
		}
		protected void setPrototol(String prototol) {
			this.prototol = prototol;
		}
		
		public Handler(String interfaze, String appId) {
			this.interfaze = interfaze;
			this.appId = appId;
		}
		
		public Handler(String interfaze, String appId, String host) {
			this.interfaze = interfaze;
			this.appId = appId;
			this.host = host;
		}

		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			Object bean = null;
			ReferenceConfig config = null;
			Throwable error = null;
			// appId takes precedence; host matters only when appId is null.
			if (appId == null) {
				if (host != null) {
					config = DubboBeanManager.getReferenceConfigEndpoint(interfaze, host);
				} else {
					config = DubboBeanManager.getReferenceConfig(interfaze);
				}
			} else {
				config = DubboBeanManager.getReferenceConfigWithPrototol(interfaze, appId,prototol);
			}
			
			
			error = null;
			if (config != null) {
				try {
					bean = config.get();

				} catch (Exception|Error t) {
					error = t;
				}

			}
			if (bean == null) {
				// Adds what the lookup was keyed on to the message: the appId, the endpoint, or
				// nothing.
				String partReason = (appId != null ? " by appId " + appId:host!=null?"by endpoint "+host:"");
				if (error != null) {
					if (error instanceof KDException) {
						throw error;
					}
					throw new KDException(error, DubboServiceLookup.getErrorCode(), new Object[]{"Can't lookup mservice:" + interfaze + partReason });
				} else {
					// Reached with no exception but no bean, so error is null here.
					throw new KDException(error,DubboServiceLookup.getErrorCode(), new Object[]{"Can't lookup mservice:" + interfaze + partReason + ", no consumer configured."});
				}	
			}
			
			// The catch below also covers failures in opening or closing the span.
			try (MemSpanTrace span = MemSpanTrace.create(method.getDeclaringClass().getName(), method.getName()+toArrayString(args));){
				if(appId != null)
					span.addTag("appid", appId);
				try{
					// Code inside the call can read the codec type, and finally removes it even
					// when the call fails.
					ThreadTruck.put("DATACODEC_TYPE_KEY", dataCodecType);
					return method.invoke(bean, args);
				}finally{
					ThreadTruck.remove("DATACODEC_TYPE_KEY");
				}
			}catch (Throwable e) {
				// Reflection wraps what the remote call threw, so the real exception is unwrapped
				// before it is classified.
				if (e instanceof InvocationTargetException) {
					e = ((InvocationTargetException) e).getTargetException();
					if (e instanceof RpcException) {
						String errorMsg = getDubboErrorMessage(appId,method, args, e);
						// A RemotingException cause becomes the wrapped exception, while the
						// message still comes from the RpcException's code.
						if (e.getCause() != null && e.getCause() instanceof RemotingException) {
							e = e.getCause();
						}
						if (e instanceof KDException) {
							throw (KDException) e;
						}
						// Generic text is used when DubboErrorCode returns a null or empty
						// message.
						String msg =  StringUtils.isNotEmpty(errorMsg) ? errorMsg : "Exception in invoke " + interfaze + "(appId=" + getShowAppIdInException(appId) + "), error is: " + e.getMessage();
						throw new KDException(e,DubboServiceLookup.getErrorCode(), new Object[] { msg });
					}
				}
			
				if (e instanceof KDException) {
					throw e;
				}
				throw new KDException(e,DubboServiceLookup.getErrorCode(), new Object[] { "Exception in invoke " + interfaze + "(appId=" + getShowAppIdInException(appId) + "), error is: " + e.getMessage() });
			}
		}

		private String getShowAppIdInException(String appId) {
			// null gives "", "custom" gives "custom[" plus ThreadTruck's customForLastestAppid
			// plus "]", and anything else gives itself.
			if(appId == null){
				return "";
			}
			if("custom".equals(appId)){
				return "custom[" + ThreadTruck.get("customForLastestAppid") + "]";
			}
			return appId;
		}
		
		private String toArrayString(Object[] args){
			try{
				StringBuilder sb = new StringBuilder("[");
				// Proxies pass null args for no-argument methods, so the loop throws and the catch
				// returns "null". Null elements are skipped.
				for(Object o: args){
					if(o!=null){
						if (o instanceof Object[])
							sb.append(Arrays.toString((Object[])o));
						else
							sb.append(o);
						sb.append(" , ");
					}
				}
				// Cuts the last separator's ", ": args (1, null, "a") give "[1 , a ]". With no
				// non-null element the length goes negative, and the catch falls back to
				// Arrays.toString.
				sb.setLength(sb.length()-2);
				sb.append("]");
				// Capped at 3000 characters, then marked with seven dots.
				if (sb.length() > 3000)
				{
					sb.setLength(3000);
					sb.append(".......");
				}
				return sb.toString();
			}catch(Exception | Error e){
				return Arrays.toString(args);
			}
		}

		private String getDubboErrorMessage(String appId,Method method, Object[] args, Throwable e) {
			String logId = TraceIdUtil.idToHex(TraceIdUtil.createId());
			String fullApiName = getApiName(method.getDeclaringClass().getName() + "." + method.getName(), args,appId);
			String appIdName = PropertiesUtil.getAppIdName(appId);
			String appgroup = GrayStrategy.getAppGroup(appId);
			// The default group is dropped, and any other group prefixes the appId: name "Fin",
			// group "g1" and appId "fi" give "Fin(g1.fi)".
			if ("defaultGroup".equals(appgroup)) {
				appgroup = "";
			} else {
				appgroup = appgroup + ".";
			}
			
			appIdName = (appIdName == null ? "" : appIdName) + (appId == null ? "" : "(" + appgroup + appId + ")");
			// Only called for RpcException, so the cast holds.
			RpcException rpcException = (RpcException) e;
			int errorCode = rpcException.getCode();
			String errorMsg = DubboErrorCode.getMsgByCode(errorCode, fullApiName, appIdName, logId, e);
			return errorMsg;

		}

		/**
		 * 如果调用的是DispatchService，则方法返回serviceName:methodName
		 * @param classMethodName
		 * @param args
		 * @param appId 
		 * @return
		 */
		private String getApiName(String classMethodName, Object[] args, String appId) {
			if ("kd.bos.service.DispatchService.invoke".equals(classMethodName)) {
				// args[1] is the service name and args[2] the method name, so at least three
				// arguments are needed; otherwise the class.method name is returned.
				if (args.length > 2) {
					StringBuilder apiNameBuild = new StringBuilder();
					String serviceName = String.valueOf(args[1]);
					String methodName = String.valueOf(args[2]);

					if ("batchInvokeAction".equals(methodName)) {
						// The real method comes from ThreadTruck with every "appId." removed:
						// appId "fi" and value "fi.v.save" give "svc:(v.save)".
						String urlMethodName = (String) ThreadTruck.get("batchInvokeAction");
						if (StringUtils.isNotEmpty(urlMethodName)) {
							methodName = "(" + urlMethodName.replace(appId + ".", "") + ")";
						}
					}
					String fullApiName = apiNameBuild.append(serviceName).append(":").append(methodName).toString();
					return fullApiName;
				}
			}

			return classMethodName;

		}
	}
}
