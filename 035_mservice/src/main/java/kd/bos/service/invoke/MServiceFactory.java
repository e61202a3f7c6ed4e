/*
 * Loads every define once, on first use, from the MServiceDefineSPI providers that ServiceLoader
 * finds, and indexes them by service name and by each method's request path. Service instances are
 * created lazily from a define's implementation class and cached per name, so all callers share
 * one instance. findServiceMethod then selects the reflective Method to call on such an instance.
 */
package kd.bos.service.invoke;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.mservice.spi.define.MServiceDefineMeta;
import kd.bos.mservice.spi.define.MServiceDefineSPI;

/**
 * Finds the service defines that the MServiceDefineSPI providers declare, and the services behind them.
 */
public class MServiceFactory {

	/**
	 * Both maps are replaced whole by load and never changed afterwards, so readers need no lock
	 * once they are set.
	 */
	private static volatile Map<String, MServiceDefineMeta> defineByPath;
	private static volatile Map<String, MServiceDefineMeta> defineByName;
	private static final Map<String, Object> services = new ConcurrentHashMap<>();

	/**
	 * The define that declares a method on this request path, or null.
	 */
	public static MServiceDefineMeta getServiceDefineByPath(String path) {
		load();
		return defineByPath.get(path);
	}

	/**
	 * The define of the service of this name, or null.
	 */
	public static MServiceDefineMeta getServiceDefine(String serviceName) {
		load();
		return defineByName.get(serviceName);
	}

	/**
	 * The method define of the named service on this request path, or null.
	 */
	public static MServiceDefineMeta.MethodDefine getMethodDefineByRequestPath(String serviceName, String requestPath) {
		MServiceDefineMeta define = getServiceDefine(serviceName);
		if (define != null && define.getMethods() != null) {
			for (MServiceDefineMeta.MethodDefine method : define.getMethods()) {
				if (requestPath.equals(method.getServiceMethodPath())) {
					return method;
				}
			}
		}
		return null;
	}

	/**
	 * The one instance of the named service's implementation class.
	 */
	public static Object getService(String serviceName) {
		// computeIfAbsent stores nothing when the function throws, so a failed creation is tried
		// again on the next call; the class needs a no-argument constructor.
		return services.computeIfAbsent(serviceName, name -> {
			MServiceDefineMeta define = getServiceDefine(name);
			if (define == null || define.getServiceImplClass() == null) {
				throw new IllegalArgumentException("No service '" + name + "'");
			}
			try {
				return Class.forName(define.getServiceImplClass()).getDeclaredConstructor().newInstance();
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException("Can't create service '" + name + "'", e);
			}
		});
	}

	/**
	 * The public method of this name that takes paramCount arguments; where several do, the one
	 * whose parameter types the defined method lists.
	 */
	public static Method findServiceMethod(Class<?> clazz, String methodName, int paramCount, List<MServiceDefineMeta.MethodDefine> defines) {
		Method found = null;
		for (Method m : clazz.getMethods()) {
			if (!m.getName().equals(methodName) || m.getParameterCount() != paramCount) {
				continue;
			}
			// The first candidate is kept unless a later one matches a define. For example, with
			// save(String) and save(List) and a define listing java.util.List, save(List) is
			// chosen whichever of the two comes first.
			if (found == null || matches(m, methodName, defines)) {
				found = m;
			}
		}
		if (found == null) {
			throw new IllegalArgumentException("No method " + clazz.getName() + "." + methodName + " with " + paramCount + " parameters");
		}
		return found;
	}

	private static boolean matches(Method m, String methodName, List<MServiceDefineMeta.MethodDefine> defines) {
		if (defines == null) {
			return false;
		}
		Class<?>[] types = m.getParameterTypes();
		for (MServiceDefineMeta.MethodDefine define : defines) {
			List<MServiceDefineMeta.ParamDefine> params = define.getServiceMethodParam();
			// Only defines with the same method name and parameter count are compared.
			if (!methodName.equals(define.getServiceMethodName()) || params == null || params.size() != types.length) {
				continue;
			}
			boolean same = true;
			for (int i = 0; i < types.length && same; i++) {
				String typeStr = params.get(i).getTypeStr();
				// A declared type matches by its full or simple class name, such as
				// java.lang.String or String; for int only the text int fits.
				same = types[i].getName().equals(typeStr) || types[i].getSimpleName().equals(typeStr);
			}
			if (same) {
				return true;
			}
		}
		return false;
	}

	private static void load() {
		if (defineByName == null) {
			// Double-checked: defineByName is tested again under the lock, so only one thread runs
			// the ServiceLoader scan.
			synchronized (MServiceFactory.class) {
				if (defineByName == null) {
					Map<String, MServiceDefineMeta> byPath = new HashMap<>();
					Map<String, MServiceDefineMeta> byName = new HashMap<>();
					for (MServiceDefineSPI spi : ServiceLoader.load(MServiceDefineSPI.class)) {
						for (MServiceDefineMeta define : spi.loadMetaDefine().values()) {
							// The first define of a name wins, while a path claimed twice goes to
							// the last define seen.
							byName.putIfAbsent(define.getServiceName(), define);
							for (MServiceDefineMeta.MethodDefine method : define.getMethods()) {
								if (method.getServiceMethodPath() != null) {
									byPath.put(method.getServiceMethodPath(), define);
								}
							}
						}
					}
					// defineByPath is published before defineByName, so a thread that sees
					// defineByName non-null through the volatile read also sees defineByPath.
					defineByPath = byPath;
					defineByName = byName;
				}
			}
		}
	}
}
