/*
 * A static map holds one retry object per registry name, and a single daemon scheduler thread
 * drives all of them. A registry records what it has registered and calls finishBaseInit once its
 * first pass is done. From then on, registryDelay forwards newly listed services to it, and a
 * fixed-delay task replays each recorded registration through the callback. Creating a new object
 * under the same name cancels the older one's task.
 */
package kd.bos.mservice.rpc.feign.registry;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Keeps a service registry's registrations. Once the registry's first registration is through
 * (finishBaseInit), a service registered later on this node is handed to the registry's
 * initRegistryDelay, once per interface and app id, and every recorded registration is repeated
 * every mservice.feign.registry.retry.period seconds (60), so that a registry server that lost
 * them gets them back.
 */
public class RegistryFailedRetry<T> {

	private static final Log log = LogFactory.getLog(RegistryFailedRetry.class);

	/**
	 * Maps registry name to its current retry object; registryDelay walks all of them.
	 */
	private static final Map<String, RegistryFailedRetry<?>> instances = new ConcurrentHashMap<>();

	/**
	 * A daemon thread, so it never keeps the JVM alive. It runs every registry's replay one after
	 * another.
	 */
	private static final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "RegistryFailedRetry");
		t.setDaemon(true);
		return t;
	});

	private final String name;
	private final RegistryCallback<T> callback;
	/**
	 * Copy-on-write, so the timer thread can iterate while registrations are added. Nothing here
	 * removes or de-duplicates entries, so an entry added twice is replayed twice.
	 */
	private final List<T> registrations = new CopyOnWriteArrayList<>();
	/**
	 * Holds keys of the form "interface#appid", e.g. "a.B#null" for no app id.
	 */
	private final Set<String> initRegistered = ConcurrentHashMap.newKeySet();
	/**
	 * Volatile because registryDelay reads it without the lock that finishBaseInit holds.
	 */
	private volatile boolean baseInitFinished;
	/**
	 * Guarded by this object's lock; at most one task is scheduled per object.
	 */
	private ScheduledFuture<?> retry;

	private RegistryFailedRetry(String name, RegistryCallback<T> callback) {
		this.name = name;
		this.callback = callback;
	}

	/**
	 * A new retry service for the named registry; it replaces (and stops) an earlier one of that name.
	 */
	public static <T> RegistryFailedRetry<T> getInstance(String name, RegistryCallback<T> callback) {
		RegistryFailedRetry<T> instance = new RegistryFailedRetry<>(name, callback);
		// put returns the object previously under this name, if any, which is then stopped.
		RegistryFailedRetry<?> old = instances.put(name, instance);
		if (old != null) {
			old.stop();
		}
		return instance;
	}

	/**
	 * A service registered on this node: each registry whose first registration is through
	 * registers it now, unless it has already.
	 */
	public static void registryDelay(String interfaceName, String appid) {
		for (RegistryFailedRetry<?> instance : instances.values()) {
			// Registries that have not called finishBaseInit are skipped. A key recorded through
			// hasInitRegistery also stops the forward.
			if (instance.baseInitFinished && !instance.initRegistered.contains(key(interfaceName, appid))) {
				try {
					instance.callback.initRegistryDelay(interfaceName, appid);
				} catch (RuntimeException e) {
					log.error(instance.name + " delayed registry of " + interfaceName + " (" + appid + ") failed", e);
				}
			}
		}
	}

	public void addRegistery(T registration) {
		registrations.add(registration);
	}

	public void hasInitRegistery(String interfaceName, String appid) {
		initRegistered.add(key(interfaceName, appid));
	}

	public synchronized void finishBaseInit() {
		baseInitFinished = true;
		// Repeated calls only set the flag again; the task is scheduled once.
		if (retry == null) {
			// The period is in seconds. The first replay waits one full period, and each later one
			// starts a period after the previous run ends.
			long period = Long.getLong("mservice.feign.registry.retry.period", 60);
			retry = timer.scheduleWithFixedDelay(this::retryAll, period, period, TimeUnit.SECONDS);
		}
	}

	private void retryAll() {
		for (T registration : registrations) {
			try {
				callback.doRegistry(registration);
			} catch (Exception e) {
				log.error(name + " registry retry failed: " + registration, e);
			}
		}
	}

	private synchronized void stop() {
		if (retry != null) {
			// false lets a replay already in progress finish.
			retry.cancel(false);
		}
	}

	private static String key(String interfaceName, String appid) {
		return interfaceName + "#" + appid;
	}
}
