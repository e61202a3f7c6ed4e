/*
 * Tests ExtensionFactory for GrayUpdateExtension. There is one factory per interface, a known name
 * gives either a shared or a new instance, and an unknown or null name is refused.
 * GrayUpdateExtension.getExtension picks the implementation named by grayupdate.extension.type,
 * with a default otherwise. UpperGrayUpdate is the implementation the factory finds under "upper".
 */
package kd.bos.extension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.instance.GrayUpdateExtension;

class ExtensionFactoryTest {

	/**
	 * Upper-cases its input; preHandleCurAppGroup passes null through.
	 */
	public static class UpperGrayUpdate implements GrayUpdateExtension {
		@Override
		public String preHandleGrayStrategy(String key) {
			return key.toUpperCase();
		}

		@Override
		public String preHandleCurAppGroup(String curAppGroup) {
			return curAppGroup == null ? null : curAppGroup.toUpperCase();
		}
	}

	@Test
	void registeredNameGivesSharedOrNewInstancesAndUnknownNameIsRefused() {
		ExtensionFactory<GrayUpdateExtension> factory = ExtensionFactory.getExtensionFacotry(GrayUpdateExtension.class);
		assertSame(factory, ExtensionFactory.getExtensionFacotry(GrayUpdateExtension.class));
		assertTrue(factory.existsExtension("upper"));
		assertFalse(factory.existsExtension("std"));
		assertFalse(factory.existsExtension(null));

		GrayUpdateExtension shared = factory.getExtension("upper");
		assertTrue(shared instanceof UpperGrayUpdate);
		assertSame(shared, factory.getExtension("upper"));
		// false asks for a new instance instead of the shared one.
		assertNotSame(shared, factory.getExtension("upper", false));
		assertThrows(IllegalArgumentException.class, () -> factory.getExtension("std"));
	}

	@Test
	void grayUpdateExtensionIsTheOneNamedBySettingElseTheDefault() {
		// With no type set, the default extension returns the group unchanged.
		assertEquals("g1", GrayUpdateExtension.getExtension().preHandleCurAppGroup("g1"));
		System.setProperty("grayupdate.extension.type", "upper");
		try {
			assertEquals("G1", GrayUpdateExtension.getExtension().preHandleCurAppGroup("g1"));
		} finally {
			System.clearProperty("grayupdate.extension.type");
		}
	}
}
