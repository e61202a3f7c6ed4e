/*
 * Checks the micro-kernel system service layer: which layer and environment flags a LAYER_KEY
 * setting selects, how the service list is turned into items, and that the classes under
 * kd.bos.mservice.debug load and can be called by name. The layer setting is made once, before all
 * tests.
 */
package kd.bos.framework.lifecycle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;
import java.util.function.Supplier;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.env.Env;
import kd.bos.framework.lifecycle.services.ConfigurationService;

class MicroKernelSysServiceLayerTest {

	@BeforeAll
	static void pickMicroKernel() {
		// Set before any test asks SysServiceLayerManager for the layer.
		System.setProperty(SysServiceLayerManager.LAYER_KEY, "microkernel");
	}

	@Test
	void settingPicksTheLayerWhoseListNeedsPartsNotBuilt() {
		SysServiceLayer layer = SysServiceLayerManager.getSysServiceLayer();
		assertInstanceOf(MicroKernelSysServiceLayer.class, layer);
		assertTrue(Env.isMicroKernel());
		assertEquals("kd.bos.config.client.impl.MicroKernelConfigurationFactory", Env.getConfigureClassName());
		assertEquals("true", System.getProperty("isTianshu"));
		// ConfigurationService loads; the next name in the list belongs to 036_mservice
		Error e = assertThrows(Error.class, layer::loadService);
		assertEquals("Can't create service by kd.bos.mservice.appsplit.service.ClusterAppidsService", e.getMessage());
	}

	@Test
	void serviceItemsSkipMissingClassesAndKeepNonServices() {
		// Two semicolon-separated class names: one service and one class that is not a service.
		System.setProperty("tianshu.service", "kd.bos.framework.lifecycle.services.ConfigurationService;java.lang.Object");
		ServiceItem[] items = SysServiceLayerManager.loadServiceItem();
		// kd.bos.ha.HAService is always added, and skipped while no part holds it
		assertEquals(2, items.length);
		// The service class is instantiated, while java.lang.Object keeps its name with a null
		// instance.
		assertInstanceOf(ConfigurationService.class, items[0].getInstance());
		assertEquals("java.lang.Object", items[1].getClassName());
		assertNull(items[1].getInstance());
	}

	@Test
	void debugStubsLoadByTheNamesDebugUtilUses() throws Exception {
		// 036_mservice's DebugUtil takes these names when the layer needs no debug model
		assertFalse(SysServiceLayerManager.isNeedDebugModel());
		// The classes are looked up by name, so this test fails with ClassNotFoundException if any
		// of them is absent.
		Class<?> factory = Class.forName("kd.bos.mservice.debug.ScriptExecutorFactory");
		Class<?> type = Class.forName("kd.bos.mservice.debug.DebugThreadType");
		// Passes the enum's second constant with session t1; the assertions then expect no thread
		// debug id and the type main.
		factory.getMethod("setupThreadDebug", String.class, type).invoke(null, "t1", type.getEnumConstants()[1]);
		assertNull(factory.getMethod("getThreadDebugId").invoke(null));
		assertEquals("main", String.valueOf(factory.getMethod("getDebugThreadType").invoke(null)));
		Method run = Class.forName("kd.bos.mservice.debug.DebugManager")
				.getMethod("runAtDebugMainThread", String.class, Callable.class, Supplier.class);
		// invoke returns the callable's result; a null supplier is passed for the log message.
		assertEquals("ran", run.invoke(null, "t1", (Callable<String>) () -> "ran", null));
		Callable<String> failing = () -> { throw new IllegalStateException("boom"); };
		// Reflection wraps the thrown exception, so the IllegalStateException is checked as the
		// cause of InvocationTargetException.
		InvocationTargetException e = assertThrows(InvocationTargetException.class, () -> run.invoke(null, "t1", failing, null));
		assertInstanceOf(IllegalStateException.class, e.getCause());
	}
}
