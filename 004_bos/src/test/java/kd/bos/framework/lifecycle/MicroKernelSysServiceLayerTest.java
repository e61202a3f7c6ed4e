package kd.bos.framework.lifecycle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.env.Env;
import kd.bos.framework.lifecycle.services.ConfigurationService;

class MicroKernelSysServiceLayerTest {

	@BeforeAll
	static void pickMicroKernel() {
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
		System.setProperty("tianshu.service", "kd.bos.framework.lifecycle.services.ConfigurationService;java.lang.Object");
		ServiceItem[] items = SysServiceLayerManager.loadServiceItem();
		// kd.bos.ha.HAService is always added, and skipped while no part holds it
		assertEquals(2, items.length);
		assertInstanceOf(ConfigurationService.class, items[0].getInstance());
		assertEquals("java.lang.Object", items[1].getClassName());
		assertNull(items[1].getInstance());
	}
}
