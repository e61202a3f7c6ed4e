/*
 * Builds JDK proxies that send each interface call as one POST of a binary-serialized
 * CommonRpcParam and return the deserialized result. Two Feign dispatchers share the Dispatch
 * contract. A static direct one serves fixed node URLs, and a balanced one, set only when Spring
 * injects a Client, serves service-name URLs. Each call first puts its description and app id into
 * RegisterAppNameUtils and clears both afterwards in every case, so nothing carries over to the
 * thread's next call.
 */
package kd.bos.mservice.rpc.feign;

import feign.Client;
import feign.Feign;
import feign.FeignException;
import feign.Headers;
import feign.Request;
import feign.RequestLine;
import feign.RetryableException;
import feign.Retryer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.util.concurrent.TimeUnit;

import kd.bos.instance.Instance;
import kd.bos.mservice.MserviceConstants;
import kd.bos.mservice.common.NullObject;
import kd.bos.mservice.common.exception.RpcException;
import kd.bos.mservice.common.rpc.FeignRequsetParam;
import kd.bos.mservice.common.rpc.RegisterAppNameUtils;
import kd.bos.mservice.common.rpc.param.CommonRpcParam;
import kd.bos.mservice.rpc.feign.codec.KDErrorDecoder;
import kd.bos.mservice.rpc.feign.response.FeignResultWrapper;
import kd.bos.mservice.serialization.KServiceSerialization;
import kd.bos.mservice.serialization.KServiceSerializationFactory;
import kd.bos.mservice.spi.rpc.MServiceLookup;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The {@code feign} RPC lookup (mservice.rpc.type=feign, or a type of assembly): a proxy of the
 * interface whose calls go to /kdDispatchServiceFeign of a node as the serialized CommonRpcParam,
 * the answer's FeignResultWrapper giving the result. lookup finds the nodes under the names that
 * FeignServiceRegister lists ("&lt;cluster&gt;-&lt;interface&gt;", with app split
 * "&lt;cluster&gt;-&lt;appId&gt;.&lt;interface&gt;[-&lt;group&gt;]") through the node's load-balanced
 * Feign client, which Spring hands over when 051's package scan makes this class a bean;
 * lookupEndpoint calls the node at host:port, lookupHttp the node at the server URL (context path
 * included). Errors come back as the RpcException kinds: the service's as RpcServerException,
 * no node as RpcServiceUnavailableException (043's KDErrorDecoder), a call that can't be sent as
 * RpcClientException.
 */
@Component
public class FeignServiceLookup implements MServiceLookup {

	/**
	 * Used only for proxies that have a fixed node URL, from lookupEndpoint or lookupHttp.
	 */
	private static final Dispatch direct = dispatch(new Client.Default(null, null));

	/**
	 * Static and volatile because the bean's setter writes it while proxies built earlier read it
	 * on any thread at every call; it stays null until a Client is injected.
	 */
	private static volatile Dispatch balanced;

	/**
	 * With required = false, a missing Client bean means this setter never runs, and service-name
	 * lookups fail at call time with RpcClientException.
	 */
	@Autowired(required = false)
	void setClient(Client client) {
		balanced = dispatch(client);
	}

	@Override
	public <T> T lookup(Class<T> cls, String appId) {
		return proxy(cls, appId, null);
	}

	@Override
	public <T> T lookupEndpoint(Class<T> cls, String endpoint) {
		return proxy(cls, null, "http://" + endpoint + System.getProperty(MserviceConstants.FEIGN_CLIENT_CONTEXT_PATH, ""));
	}

	@Override
	public <T> T lookupHttp(Class<T> cls, String serverUrl, String apiVersion) {
		// serverUrl must already hold the scheme, host and any context path, because it is used as
		// given.
		return proxy(cls, null, serverUrl);
	}

	private static <T> T proxy(Class<T> cls, String appId, String nodeUrl) {
		// Every method of the returned object, Object methods included, is handled by one Invoker
		// bound to this interface and target.
		return cls.cast(Proxy.newProxyInstance(cls.getClassLoader(), new Class<?>[] { cls }, new Invoker(cls, appId, nodeUrl)));
	}

	private static Dispatch dispatch(Client client) {
		// Timeouts are read from system properties in milliseconds, defaulting to 10 s connect and
		// 60 s read; the final true lets the client follow redirects.
		Request.Options options = new Request.Options(Integer.getInteger("feign.client.config.default.connectTimeout", 10000),
				TimeUnit.MILLISECONDS, Integer.getInteger("feign.client.config.default.readTimeout", 60000), TimeUnit.MILLISECONDS, true);
		// No retries, so a failed send surfaces at once for Invoker to map. Error statuses go
		// through KDErrorDecoder. EmptyTarget means each call supplies its full base URL through
		// the URI parameter.
		return Feign.builder().client(client).errorDecoder(new KDErrorDecoder()).retryer(Retryer.NEVER_RETRY).options(options)
				.target(feign.Target.EmptyTarget.create(Dispatch.class));
	}

	/**
	 * The URI argument becomes the base, so the request goes to <node>/kdDispatchServiceFeign. The
	 * byte array is sent as the raw body, and the reply bytes come back undecoded.
	 */
	interface Dispatch {
		@RequestLine("POST /kdDispatchServiceFeign")
		@Headers({ "Content-Type: application/xx-kd-serialization", "codecType: javaobj" })
		byte[] call(URI node, byte[] commonRpcParam);
	}

	private static final class Invoker implements InvocationHandler {

		private final Class<?> cls;
		private final String appId;
		private final String nodeUrl;

		Invoker(Class<?> cls, String appId, String nodeUrl) {
			this.cls = cls;
			this.appId = appId;
			this.nodeUrl = nodeUrl;
		}

		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			// Object methods run on the handler itself, so hashCode, toString and equals never
			// make a remote call.
			if (method.getDeclaringClass() == Object.class) {
				return method.invoke(this, args);
			}
			CommonRpcParam call = new CommonRpcParam();
			call.setInterfaceName(cls.getName());
			call.setMethodName(method.getName());
			call.setParamsType(method.getParameterTypes());
			// The proxy passes null args for a no-argument method.
			call.setParams(args == null ? new Object[0] : args);
			// what the service name and 043's error messages are made of
			FeignRequsetParam feignParam = new FeignRequsetParam();
			feignParam.setInterfaceName(cls.getName());
			feignParam.setMethodName(method.getName());
			feignParam.setParams(args);
			RegisterAppNameUtils.setRequestFeignParam(feignParam);
			// The app id is stored even when null. Both values are removed in the finally block
			// whatever the outcome.
			RegisterAppNameUtils.setRequestAppID(appId);
			// The same codec serializes the request and deserializes the reply.
			KServiceSerialization codec = KServiceSerializationFactory.getDefaultBinarySerializer();
			try {
				// A fixed node URL uses the direct client; otherwise the injected client receives
				// a URL whose host is the service name.
				Dispatch dispatch = nodeUrl == null ? balanced : direct;
				// Only the balanced client can be absent, when no Client was injected.
				if (dispatch == null) {
					throw new RpcException.RpcClientException("No load-balanced Feign client on this node (the Spring Boot start makes it)", null);
				}
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				codec.serialize(call, body);
				Object answer = codec.deserialize(new ByteArrayInputStream(dispatch.call(URI.create(nodeUrl != null ? nodeUrl
						: "http://" + serviceName() + System.getProperty(MserviceConstants.FEIGN_CLIENT_CONTEXT_PATH, "")),
						body.toByteArray())), Object.class);
				// The server may answer with a serialized exception instead of a wrapper; it
				// becomes RpcServerException with the remote exception as its cause.
				if (answer instanceof Throwable) {
					throw new RpcException.RpcServerException(((Throwable) answer).getMessage(), (Throwable) answer);
				}
				// Any other answer must be a FeignResultWrapper; a different type fails here with
				// ClassCastException.
				Object result = ((FeignResultWrapper) answer).getResult();
				// NullObject carries a null result across the wire and is turned back into null.
				return result instanceof NullObject ? null : result;
			} catch (RetryableException e) {
				throw new RpcException.RpcClientException(e.getMessage(), e);
			} catch (FeignException e) {
				throw new RpcException.RpcServerException(e.getMessage(), e);
			} finally {
				RegisterAppNameUtils.removeRequestFeignParam();
				RegisterAppNameUtils.removeRequestAppID();
			}
		}

		private String serviceName() {
			// With an app id and app split on, the app's lookup name is used. Otherwise the
			// interface's register name is used, so an app id is ignored while app split is off.
			return appId != null && Instance.isAppSplit() ? RegisterAppNameUtils.getLookupAppName(appId)
					: RegisterAppNameUtils.getRegisterInterfaceName(cls.getName());
		}
	}
}
