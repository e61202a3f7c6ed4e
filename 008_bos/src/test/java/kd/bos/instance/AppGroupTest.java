/*
 * Sets the system properties of one gray-upgrade node once for the class and checks how AppGroup
 * reads them. This covers the main group per app, registry and metadata-lookup groups, graying
 * groups per app and account, and listener calls when mainAppGroup changes through
 * ConfigurationUtil.fireChange. The tests share these properties, so each one puts back any value
 * it changes.
 */
package kd.bos.instance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.util.ConfigurationUtil;

class AppGroupTest {

	/**
	 * Lists every key set in grayNode, so that clear removes all of them after the class.
	 */
	private static final String[] KEYS = { "appSplit", "isGrayUpgrade", "curAppGroup", "mainAppGroup", "appIds",
			"grayingAppGroup", "grayingGroupWithAccount", "gray.waitToEliminateNode" };

	@BeforeAll
	static void grayNode() {
		// this node runs group g2 while fi's main group is still g1
		System.setProperty("appSplit", "true");
		System.setProperty("isGrayUpgrade", "true");
		System.setProperty("curAppGroup", "g2");
		// Pairs take the form app=group joined by ';'. grayingAppGroup joins group=apps pairs with
		// ',' and separates apps with '#', and grayingGroupWithAccount maps an account to a group.
		System.setProperty("mainAppGroup", "fi=g1;hr=g2");
		System.setProperty("appIds", "bos,fi");
		System.setProperty("grayingAppGroup", "g2=fi#hr,g3=hr");
		System.setProperty("grayingGroupWithAccount", "acc9=g3");
		System.setProperty("gray.waitToEliminateNode", "0");
	}

	@AfterAll
	static void clear() {
		for (String key : KEYS) {
			System.clearProperty(key);
		}
	}

	@Test
	void grayNodeRoutesByMainGroup() {
		assertEquals("g1", AppGroup.getMainAppGroup("fi"));
		assertEquals(AppGroup.DEFAULTAPPGROUP, AppGroup.getMainAppGroup("gl"));
		// fi's main group is g1 and this node runs g2, so the node is gray for fi. hr's main group
		// is g2 itself, so it is not gray for hr.
		assertTrue(AppGroup.isCurrentGrayNode("fi"));
		assertFalse(AppGroup.isCurrentGrayNode("hr"));
		assertEquals("g2", AppGroup.getRegistyAppGroup("fi"));
		assertEquals("g2", AppGroup.getMetaLookupAppGroup("fi"));
		// hr, whose main group is this node's own, looks up its metadata under the default group.
		assertEquals(AppGroup.DEFAULTAPPGROUP, AppGroup.getMetaLookupAppGroup("hr"));
		// "bos" is skipped when choosing the app whose metadata the node looks up
		assertEquals("g2", AppGroup.getCurrentGrayAppGroup());

		// With appSplit false, fi registers under the default group and the node is not gray. The
		// value is set back to true for the other tests.
		System.setProperty("appSplit", "false");
		assertEquals(AppGroup.DEFAULTAPPGROUP, AppGroup.getRegistyAppGroup("fi"));
		assertFalse(AppGroup.isCurrentGrayNode("fi"));
		System.setProperty("appSplit", "true");
	}

	@Test
	void grayingGroupsPerAppAndAccount() {
		assertEquals(Set.of("g2"), AppGroup.getGrayingAppGroup("fi"));
		// With no account, fi, which appears only in g2, gets g2.
		assertEquals("g2", AppGroup.getGrayingAccountGroup("fi", null));
		// hr is in g2 and g3: only an account given g3 gets a group
		assertEquals("g3", AppGroup.getGrayingAccountGroup("hr", "acc9"));
		// acc1 is given no group, and gl is in no graying group, so both yield null.
		assertNull(AppGroup.getGrayingAccountGroup("hr", "acc1"));
		assertNull(AppGroup.getGrayingAccountGroup("gl", "acc9"));

		// "*" puts every app in g5; the original value is fired again afterwards.
		ConfigurationUtil.fireChange("grayingAppGroup", "g5=*");
		assertEquals(Set.of("g5"), AppGroup.getGrayingAppGroup("anyApp"));
		ConfigurationUtil.fireChange("grayingAppGroup", "g2=fi#hr,g3=hr");
	}

	@Test
	void mainGroupChangeTellsListeners() {
		List<String> events = new ArrayList<>();
		MainGroupChangeListener listener = new MainGroupChangeListener() {
			@Override
			public void grayToProductionNode(String app, String group) {
				events.add("toProduction " + app + " " + group);
			}

			@Override
			public void productionToEliminateNode(String app, String group) {
				events.add("toEliminate " + app + " " + group);
			}
		};
		// The listener is unregistered in finally before mainAppGroup is restored, so the
		// restoring change adds no events.
		AppGroup.registGroupListener(listener);
		try {
			// traffic of fi moves to this node's group g2; hr moves away from it
			ConfigurationUtil.fireChange("mainAppGroup", "fi=g2;hr=g1");
		} finally {
			AppGroup.unRegistGroupListener(listener);
			ConfigurationUtil.fireChange("mainAppGroup", "fi=g1;hr=g2");
		}
		// fi moving to this node's group g2 counts as gray-to-production, and hr leaving for g1
		// counts as production-to-eliminate.
		assertEquals(2, events.size());
		assertTrue(events.contains("toProduction fi g2"));
		assertTrue(events.contains("toEliminate hr g1"));
	}
}
