package kd.bos.dataentity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in (stubs/) for the entity layer's type registry: one instance per class name.
 */
public class TypesContainer {

	private static final Map<String, Object> SINGLETONS = new ConcurrentHashMap<>();

	@SuppressWarnings("unchecked")
	public static <T> T getOrRegisterSingletonInstance(String className) {
		return (T) SINGLETONS.computeIfAbsent(className, name -> {
			try {
				return Class.forName(name).getDeclaredConstructor().newInstance();
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException("Can't create " + name, e);
			}
		});
	}
}
