/*
 * Checks how LifecycleManager takes the service layer named by a system property, starts its
 * services and items once in list order, skips those already started and stops all of them in
 * reverse. It also checks the default layer's settings and how that layer reads a service class
 * list.
 */
package kd.bos.framework.lifecycle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.env.Env;

class LifecycleManagerTest {

	/**
	 * Static, so services created by the layer or by class name record into the same list the
	 * tests read; clear() empties it after each test.
	 */
	static final List<String> events = new ArrayList<>();

	public static class Recorded implements Service {
		private final String name;
		private boolean started;

		/**
		 * The public no-argument constructor lets the class be created from its name, as the
		 * service-item test expects.
		 */
		public Recorded() {
			this("extra");
		}

		Recorded(String name) {
			this.name = name;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public boolean isStarted() {
			return started;
		}

		@Override
		public void start() {
			events.add("start " + name);
			started = true;
		}

		@Override
		public void stop() {
			events.add("stop " + name);
			started = false;
		}
	}

	/**
	 * A layer with two services, one of them started elsewhere before, and one service item.
	 */
	public static class RecordingLayer implements SysServiceLayer {
		@Override
		public Service[] loadService() {
			// Marked started before the manager sees it, so start must skip it while stop must
			// still reach it.
			Recorded early = new Recorded("early");
			early.started = true;
			return new Service[] { new Recorded("a"), early, new Recorded("b") };
		}

		@Override
		public ServiceItem[] loadServiceItem() {
			ServiceItem item = new ServiceItem("c", Recorded.class.getName());
			item.setInstance(new Recorded("c"));
			// Item c carries a ready instance; item d has only a class name and no instance, so it
			// produces no events.
			return new ServiceItem[] { item, new ServiceItem("d", "no.Instance") };
		}

		@Override
		public boolean isRegisterDefaultInterface() {
			return false;
		}

		@Override
		public String getConfigureClassName() {
			return "test.ConfigurationFactory";
		}

		@Override
		public boolean isNeedDebugModel() {
			return false;
		}

		@Override
		public boolean isMicroKernel() {
			return true;
		}

		@Override
		public String getWebReousrceXmlPath() {
			return "test/web.xml";
		}
	}

	@AfterEach
	void clear() {
		// Stops whatever a test started and clears every property it set, so the next test sees
		// the default layer and an empty log.
		LifecycleManager.stop();
		events.clear();
		System.clearProperty(SysServiceLayerManager.LAYER_KEY);
		System.clearProperty(ServiceConfig.SERVICE_KEY);
		System.clearProperty("webxml.resource.path");
		System.clearProperty("web.security.allowconstraint");
	}

	@Test
	void layerPickedBySettingStartsInOrderAndStopsInReverse() {
		System.setProperty(SysServiceLayerManager.LAYER_KEY, "recording");
		// 008's Env reads the picked layer by reflection
		assertTrue(Env.isMicroKernel());
		assertEquals("test.ConfigurationFactory", Env.getConfigureClassName());

		LifecycleManager.start();
		// A second start adds no events, so starting twice is harmless.
		LifecycleManager.start();
		// early is absent because it was already started, and d is absent because it has no
		// instance.
		assertEquals(Arrays.asList("start a", "start b", "start c"), events);
		events.clear();
		LifecycleManager.stop();
		// Stop walks items then services in reverse order and includes early, which this manager
		// never started.
		assertEquals(Arrays.asList("stop c", "stop b", "stop early", "stop a"), events);
	}

	@Test
	void cosmicLayerIsTheDefault() {
		// With no layer property set, the default layer is CosmicSysServiceLayer.
		assertInstanceOf(CosmicSysServiceLayer.class, SysServiceLayerManager.getSysServiceLayer());
		assertFalse(Env.isMicroKernel());
		assertEquals("kd.bos.config.client.impl.ConfigurationFactoryNew", Env.getConfigureClassName());
		assertTrue(SysServiceLayerManager.isNeedDebugModel());
		assertEquals("webapp/web.xml", SysServiceLayerManager.getWebReousrceXmlPath());
		// The allow-constraint flag switches to the second web.xml, and an explicit
		// webxml.resource.path overrides both.
		System.setProperty("web.security.allowconstraint", "TRUE");
		assertEquals("webapp/unsafemethods_web.xml", SysServiceLayerManager.getWebReousrceXmlPath());
		System.setProperty("webxml.resource.path", "my/web.xml");
		assertEquals("my/web.xml", SysServiceLayerManager.getWebReousrceXmlPath());
	}

	@Test
	void cosmicListWithAMissingClassThrowsError() {
		// kd.bos.mq.init.MQService belongs to 033_mq, which is not on this part's class path
		Error e = assertThrows(Error.class, LifecycleManager::start);
		assertEquals("Can't create service by kd.bos.mq.init.MQService", e.getMessage());
		assertInstanceOf(ClassNotFoundException.class, e.getCause());
		// The failure happens before any service starts, so nothing is recorded.
		assertTrue(events.isEmpty());
	}

	@Test
	void cosmicServiceItemsSkipMissingClassesAndKeepNonServices() {
		// Names may be separated by semicolons or commas with spaces around them; three names give
		// two items here.
		System.setProperty(ServiceConfig.SERVICE_KEY, Recorded.class.getName() + "; no.such.Service ,java.util.ArrayList");
		ServiceItem[] items = new CosmicSysServiceLayer().loadServiceItem();
		assertEquals(2, items.length);
		assertInstanceOf(Recorded.class, items[0].getInstance());
		assertEquals("java.util.ArrayList", items[1].getClassName());
		// An existing class that isn't a Service stays as an item without an instance, while the
		// missing class is left out.
		assertNull(items[1].getInstance());
	}
}
