/*
 * Checks Cluster in two ways. First, registered app ids are parsed from registedAppIds and reused
 * from cache while the value is unchanged. Second, the cloud for an app is chosen from the
 * account's mapping, then from the pairs common to all accounts, and is suppressed by the
 * exclusion list.
 */
package kd.bos.instance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.google.common.collect.HashMultimap;

import kd.bos.util.ConfigurationUtil;

class ClusterTest {

	/** Mapping handed in through ServiceLoader: acc1 runs a and b on prod01, acc2 moves b to dev. */
	public static class TwoAccounts implements AppCloudMapping {
		@Override
		public Map<String, HashMultimap<String, String>> getAppidsInClouds() {
			// Each account maps a cloud to the set of app ids it runs.
			HashMultimap<String, String> acc1 = HashMultimap.create();
			acc1.put("prod01", "a");
			acc1.put("prod01", "b");
			HashMultimap<String, String> acc2 = HashMultimap.create();
			acc2.put("prod01", "a");
			acc2.put("dev", "b");
			Map<String, HashMultimap<String, String>> m = new HashMap<>();
			m.put("acc1", acc1);
			m.put("acc2", acc2);
			return m;
		}
	}

	@Test
	void registeredAppIdsAreParsedOnceAndCached() {
		System.setProperty("registedAppIds", "fi,gl");
		Cluster.RegiestAppids first = Cluster.getClusterRegiestAppIds();
		assertEquals(Set.of("fi", "gl"), first.getAppids());
		// The first call parses the property; a second call with the same value reports a cached
		// result.
		assertFalse(first.isFromcache());
		assertTrue(Cluster.getClusterRegiestAppIds().isFromcache());
		System.clearProperty("registedAppIds");
		// After the property is cleared, the result is an empty set, not the earlier cached one.
		assertTrue(Cluster.getClusterRegiestAppIds().getAppids().isEmpty());
	}

	@Test
	void cloudByAppUsesAccountThenCommonMappingAndExclusions() {
		assertEquals("dev", Cluster.getCloudByApp("b", "acc2"));
		assertEquals("prod01", Cluster.getCloudByApp("b", "acc1"));
		// without an account only the pairs every account shares count
		assertEquals("prod01", Cluster.getCloudByApp("a", null));
		// b runs on prod01 for acc1 but on dev for acc2, so no common pair exists, while a is on
		// prod01 for both.
		assertNull(Cluster.getCloudByApp("b", null));
		// An unknown account falls back to the common mapping.
		assertEquals("prod01", Cluster.getCloudByApp("a", "unknownAccount"));
		assertEquals("prod01", Cluster.getCloudAppidMapping().get("a"));

		// Listing a among the ';'-separated exclusions gives null even with an account mapping;
		// firing null removes the exclusion.
		ConfigurationUtil.fireChange("appIds.excludeFromCloudNode", "a;c");
		assertNull(Cluster.getCloudByApp("a", "acc1"));
		ConfigurationUtil.fireChange("appIds.excludeFromCloudNode", null);
		assertEquals("prod01", Cluster.getCloudByApp("a", "acc1"));
	}
}
