/*
 * Records, from each provider's properties text, which class implements an interface, and lists
 * one registry entry per app id under the source "http". Each newly added entry is reported to
 * RegistryFailedRetry, so registries that have already registered the node add it at once. The
 * dispatch side later gets the implementation through getServiceInstance, which builds it lazily
 * from the recorded class name, once per interface.
 */
package kd.bos.mservice.rpc.feign;

import java.io.IOException;
import java.io.StringReader;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.mservice.discovery.KRegistryInstance;
import kd.bos.mservice.discovery.KRegistryInstanceTransformAdapter;
import kd.bos.mservice.rpc.feign.registry.RegistryFailedRetry;
import kd.bos.mservice.spi.rpc.MServiceRegister;

/**
 * The {@code feign} RPC register (mservice.rpc.type=feign, or a type of assembly). A provider's
 * config text ("interface=..\nclass=..\ntransProtocolType=..[\nappIds=a,b]") makes its
 * implementation the one that /kdDispatchServiceFeign calls for the interface, and lists one
 * registry instance per interface and app id under the source "http" for the service registry.
 * Feign consumers (Spring's Feign clients, FeignServiceLookup) find the providers in the service
 * registry, so a consumer needs nothing here.
 */
public class FeignServiceRegister implements MServiceRegister {

	public static final String REGISTRY_SOURCE = "http";

	/**
	 * Maps interface name to implementation class name. A later registration for the same
	 * interface replaces the class name, but an instance already built stays in serviceInstances.
	 */
	private static final Map<String, String> serviceClassNames = new ConcurrentHashMap<>();
	/**
	 * One lazily built implementation object per interface name, shared by all calls.
	 */
	private static final Map<String, Object> serviceInstances = new ConcurrentHashMap<>();

	@Override
	public void registerConsumer(String consumer, String endpoint) {
	}

	@Override
	public void registerService(String serviceName, String endpoint) {
		Properties config = new Properties();
		try {
			// Everything comes from the properties text in endpoint, e.g.
			// "interface=a.B\nclass=a.BImpl\nappIds=x,y".
			config.load(new StringReader(endpoint));
		} catch (IOException e) {
			throw new IllegalArgumentException(endpoint, e);
		}
		// interface and class must both be present, because the concurrent map accepts no null key
		// or value.
		String interfaceName = config.getProperty("interface");
		serviceClassNames.put(interfaceName, config.getProperty("class"));
		// An entry gets transport type "rpc" when the text names none.
		String transType = config.getProperty("transProtocolType", "rpc");
		String appIds = config.getProperty("appIds");
		// No appIds, or an empty value, gives one entry with a null app id. "x,y" gives two
		// entries. split keeps spaces, so "x, y" yields the app id " y".
		String[] apps = appIds == null || appIds.isEmpty() ? new String[] {null} : appIds.split(",");
		for (String appId : apps) {
			// The group defaults to an empty string. Only an entry not listed before triggers the
			// delayed registry, so registering the same entry twice notifies the registries once.
			if (KRegistryInstanceTransformAdapter.addRegistryInstance(REGISTRY_SOURCE,
					new KRegistryInstance(interfaceName, appId, config.getProperty("group", ""), transType))) {
				RegistryFailedRetry.registryDelay(interfaceName, appId);
			}
		}
	}

	public static String getServiceClassName(String interfaceName) {
		String className = serviceClassNames.get(interfaceName);
		if (className == null) {
			throw new IllegalArgumentException("No feign service registered for " + interfaceName);
		}
		return className;
	}

	/**
	 * The one instance of the implementation registered for the interface.
	 */
	public static Object getServiceInstance(String interfaceName) {
		// computeIfAbsent builds at most one instance per interface, even under concurrent calls.
		// A creation that throws leaves nothing cached, so the next call tries again.
		return serviceInstances.computeIfAbsent(interfaceName, name -> {
			try {
				// Needs a no-argument constructor accessible from here. An interface never
				// registered fails earlier, with IllegalArgumentException from
				// getServiceClassName.
				return Class.forName(getServiceClassName(name)).getDeclaredConstructor().newInstance();
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException("Can't create feign service for " + name, e);
			}
		});
	}
}
