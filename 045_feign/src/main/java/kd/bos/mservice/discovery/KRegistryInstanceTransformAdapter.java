/*
 * Keeps a process-wide list of registry entries per source name and turns them into
 * target-registry instances through a named transform extension. addRegistryInstance fills the
 * shared static map. getAdapter picks the extension named "<source>-<target>" and checks that its
 * declared type arguments match those captured by an anonymous SourceRegistryType subclass.
 * getRegistryList then applies that transform to every entry listed for the source at call time,
 * pairing each result with its entry. No code here removes entries, so every call sees all entries
 * added so far.
 */
package kd.bos.mservice.discovery;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import kd.bos.extension.ExtensionFactory;

/**
 * The registry entries of one source (the registering RPC side, e.g. "http" for Feign) made into
 * the instances of one target registry (e.g. "nacos") by the KRegistryInstanceTransform extension
 * "<source>-<target>", whose type arguments must be those of the SourceRegistryType asked for.
 */
public class KRegistryInstanceTransformAdapter<S, T> {

	/**
	 * Keyed by source name. Each copy-on-write set lets getRegistryList iterate while another
	 * thread adds, and an entry equal to one already listed (by KRegistryInstance's equals) is
	 * kept once.
	 */
	private static final Map<String, Set<KRegistryInstance>> registryInstances = new ConcurrentHashMap<>();

	private final String sourceType;
	private final KRegistryInstanceTransform<S, T> transform;

	private KRegistryInstanceTransformAdapter(String sourceType, KRegistryInstanceTransform<S, T> transform) {
		this.sourceType = sourceType;
		this.transform = transform;
	}

	/**
	 * Lists a registry entry under the source; false when the source lists it already.
	 */
	public static boolean addRegistryInstance(String sourceType, KRegistryInstance instance) {
		return registryInstances.computeIfAbsent(sourceType, k -> new CopyOnWriteArraySet<>()).add(instance);
	}

	@SuppressWarnings("unchecked")
	public static <S, T> KRegistryInstanceTransformAdapter<S, T> getAdapter(String sourceType, String targetType,
			SourceRegistryType<S, T> registryType) {
		// For example, source "http" and target "zookeeper" look up the extension
		// "http-zookeeper".
		String name = sourceType + "-" + targetType;
		KRegistryInstanceTransform<?, ?> transform = ExtensionFactory.getExtensionFacotry(KRegistryInstanceTransform.class)
				.getExtension(name);
		// Reads the type arguments from the caller's subclass, so the caller must subclass with
		// concrete arguments, as in new SourceRegistryType<A, B>(){}, for this cast to hold.
		Type[] wanted = ((ParameterizedType) registryType.getClass().getGenericSuperclass()).getActualTypeArguments();
		// Only interfaces the extension class declares itself are compared, and all type arguments
		// must be equal, including nested ones such as ServiceInstance<ZookeeperInstance>.
		for (Type type : transform.getClass().getGenericInterfaces()) {
			if (type instanceof ParameterizedType && ((ParameterizedType) type).getRawType() == KRegistryInstanceTransform.class
					&& Arrays.equals(((ParameterizedType) type).getActualTypeArguments(), wanted)) {
				return new KRegistryInstanceTransformAdapter<>(sourceType, (KRegistryInstanceTransform<S, T>) transform);
			}
		}
		// Reached when no declared interface matches; the message names the two wanted argument
		// types.
		throw new IllegalArgumentException("Registry transform '" + name + "' is not a KRegistryInstanceTransform<"
				+ wanted[0].getTypeName() + ", " + wanted[1].getTypeName() + ">");
	}

	/**
	 * One target instance for each entry the source lists now.
	 */
	public List<RegistryInstanceWrapper<T>> getRegistryList(S source) {
		List<RegistryInstanceWrapper<T>> list = new ArrayList<>();
		// A source with no entries yet gives an empty list rather than an error.
		for (KRegistryInstance instance : registryInstances.getOrDefault(sourceType, Set.of())) {
			// The transform runs again on every call, so each result reflects the source object
			// passed in now.
			list.add(new RegistryInstanceWrapper<>(transform.transform(instance, source), instance));
		}
		return list;
	}

	/**
	 * Subclassed where it is created ({@code new SourceRegistryType<S, T>(){}}), so that the type
	 * arguments are kept at run time.
	 */
	public abstract static class SourceRegistryType<S, T> {
	}

	/**
	 * Pairs a transformed instance with the entry it came from, so callers can match it by
	 * interface name or registry app name.
	 */
	public static class RegistryInstanceWrapper<T> {
		private final T instance;
		private final KRegistryInstance registryInstance;

		RegistryInstanceWrapper(T instance, KRegistryInstance registryInstance) {
			this.instance = instance;
			this.registryInstance = registryInstance;
		}

		public T getInstacne() {
			return instance;
		}

		public String getInterfaceName() {
			return registryInstance.getInterfaceName();
		}

		public String getRegistryAppName() {
			return registryInstance.getRegistryAppName();
		}
	}
}
