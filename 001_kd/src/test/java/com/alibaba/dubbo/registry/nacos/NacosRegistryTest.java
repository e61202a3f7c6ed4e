/*
 * Checks that the registry's unsubscribe hands the naming service the same listener object that
 * subscribe handed it, and that the periodic resubscribe check does not attach it again. A dynamic
 * proxy implements NamingService, reports UP, lists one provider and records the third argument of
 * each subscribe and unsubscribe call. It is written into NacosRegistryService's static
 * namingService field before the registry is constructed.
 */
package com.alibaba.dubbo.registry.nacos;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.registry.NotifyListener;
import com.alibaba.nacos.api.naming.NamingService;
import com.alibaba.nacos.api.naming.pojo.Instance;

import kd.bos.mservice.rpc.dubbo.registry.registryService.nacos.NacosRegistryService;

/**
 * The registry against a Nacos naming service in this JVM that is UP, holds one provider and
 * records the listeners it is given.
 */
class NacosRegistryTest {

	@TempDir
	Path dir;

	@Test
	void unsubscribeDetachesTheSubscribedListener() throws Exception {
		Instance provider = new Instance();
		provider.setIp("127.0.0.1");
		provider.setPort(20880);
		// The metadata path and group match the interface and group=app1 of the consumer URL
		// below.
		provider.setMetadata(Map.of("path", "com.foo.Demo", "group", "app1"));
		List<Object> subscribed = new ArrayList<>();
		List<Object> unsubscribed = new ArrayList<>();
		NamingService naming = (NamingService) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {NamingService.class},
				(p, m, a) -> switch (m.getName()) {
					case "getServerStatus" -> "UP";
					case "getAllInstances" -> List.of(provider);
					// a[2] is the third argument of subscribe and unsubscribe, which is the
					// listener in both NamingService overloads of each.
					case "subscribe" -> subscribed.add(a[2]);
					case "unsubscribe" -> unsubscribed.add(a[2]);
					// Every other NamingService method answers null.
					default -> null;
				});
		// The field is static, so set(null, ...) writes it for the whole JVM, and setAccessible
		// lifts Java's access check on it.
		Field field = NacosRegistryService.class.getDeclaredField("namingService");
		field.setAccessible(true);
		field.set(null, naming);

		// The file parameter puts the registry's cache file in the JUnit temp dir.
		NacosRegistry registry = new NacosRegistry(URL.valueOf("nacos://127.0.0.1:8848?file=" + dir.resolve("registry.cache")));
		URL consumer = URL.valueOf("consumer://127.0.0.1/com.foo.Demo?side=consumer&group=app1&category=providers");
		NotifyListener listener = urls -> {
		};
		registry.subscribe(consumer, listener);
		registry.unsubscribe(consumer, listener);
		// Equal lists mean that unsubscribe passed the very objects that subscribe passed, in the
		// same order.
		assertEquals(subscribed, unsubscribed);
		// the periodic check no longer subscribes it again
		registry.doReSubscribeIfNecessary();
		// One entry means subscribe was reached exactly once, counting both the explicit call and
		// the check.
		assertEquals(1, subscribed.size());
	}
}
