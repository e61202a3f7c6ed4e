/*
 * Wraps an object in a cglib proxy that runs an AOP's before and after hooks around every call
 * forwarded to the object. Hooks are looked up per class in a static map, which is preloaded with
 * JedisAOP for Jedis and JedisCluster and can be extended through registerAOP. Hook failures are
 * logged and never change the call's outcome.
 */
package kd.bos.trace.instrument;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import kd.bos.trace.instrument.jedis.JedisAOP;

import net.sf.cglib.proxy.Enhancer;
import net.sf.cglib.proxy.MethodInterceptor;
import net.sf.cglib.proxy.MethodProxy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisCluster;

public class TraceProxy {
	
	private static Logger logger = LoggerFactory.getLogger(TraceProxy.class);

	private static Map<Class<?>, AOP> handlers = new HashMap<>();

	static {
		registerAOP(Jedis.class, new JedisAOP());
		registerAOP(JedisCluster.class, new JedisAOP());
	}

	/**
	 * Matches the exact class only. An unregistered class, including a subclass of a registered
	 * one, yields null, and createProxy then throws.
	 */
	private static AOP getAOP(Class<?> clz) {
		return handlers.get(clz);
	}

	/**
	 * 注册自定义AOP
	 */
	public static void registerAOP(Class<?> clz, AOP aop) {
		handlers.put(clz, aop);
	}
	
	/**
	 * Instantiates the AOP class through its no-argument constructor; on any failure the error is
	 * only logged and nothing is registered.
	 */
	public static void registerAOP(String keyClassName, String aopClassName) {
		try {
			Class<?> keyClass = Class.forName(keyClassName);
			Class<?> aopClass = Class.forName(aopClassName);
			registerAOP(keyClass, (AOP) aopClass.newInstance());
		} catch (Exception t) {
			logger.warn("TraceProxy.registerAOP error", t);
		}
	}

	public static <T> T createProxy(T object, Class<?> clazz) {
		return createProxy(object, clazz, getAOP(clazz));
	}

	public static <T> T createProxy(final T object, Class<?> clazz, final AOP aop) {
		if (object == null) {
			throw new NullPointerException();
		}

		if (aop == null) {
			throw new NullPointerException("Aop is null for " + object.getClass().getName());
		}
		MethodInterceptor interceptor = new MethodInterceptor() {

			@Override
			public Object intercept(Object proxy, Method method, Object[] args, MethodProxy methodProxy)
					throws Throwable {
				try {
					aop.before(object, method, args);
				} catch (Exception t) {					
					logger.warn("TraceProxy.createProxy error", t);
				}
				Object result = null;
				try {
					// Invokes the wrapped object by reflection. The cause is unwrapped and
					// rethrown so callers see the target's own exception.
					result = method.invoke(object, args);
					return result;
				} catch (InvocationTargetException t) {
					// after receives the original exception in place of a return value.
					result = t.getCause();
					throw t.getCause();
				} catch (Exception t) {
					result = t;
					throw t;
				} finally {
					try {
						aop.after(object, method, args, result);
					} catch (Exception t) {						
						logger.warn("TraceProxy.createProxy error", t);
					}
				}
			}
		};
		Enhancer enhancer = new Enhancer();
		// An interface gets an implementing proxy and a class gets a subclass; either way the
		// result is cast to T unchecked.
		if (clazz.isInterface()) {
			enhancer.setInterfaces(new Class[] { clazz });
		} else {
			enhancer.setSuperclass(clazz);		
		}
		enhancer.setCallback(interceptor);
		return (T) enhancer.create();
	}

	

}
