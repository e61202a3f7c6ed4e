/*
 * Checks which Dispatcher DispatcherFactory.build picks from the system property
 * redis.client.multijedis.type and how each one maps key bytes to node names. The default
 * HashDispatcher is deterministic and reaches every node. ConsistentHashDispatcher is chosen only
 * by the exact value ConsistentHash; it trims node names and, when a node is added, moves keys
 * only onto that node.
 */
package kd.bos.redis.pool.router;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDException;

class DispatcherFactoryTest {

	/**
	 * Read by DispatcherFactory.build; each test leaves it cleared.
	 */
	private static final String TYPE = "redis.client.multijedis.type";

	@Test
	void hashRoutesEveryKeyToOneListedNode() {
		// Cleared first so a value left by another test cannot select the consistent-hash type.
		System.clearProperty(TYPE);
		List<String> nodes = List.of("a:1", "b:2", "c:3");
		Dispatcher dispatcher = DispatcherFactory.build(nodes);
		assertTrue(dispatcher instanceof HashDispatcher);
		List<String> used = new ArrayList<>();
		for (int i = 0; i < 100; i++) {
			byte[] key = ("k" + i).getBytes(StandardCharsets.UTF_8);
			String node = dispatcher.getNode(key);
			// A fresh dispatcher over the same list must agree, so a route depends only on the key
			// and the node list.
			assertEquals(node, DispatcherFactory.build(nodes).getNode(key), "same key, same node");
			if (!used.contains(node)) {
				used.add(node);
			}
		}
		// 100 keys over 3 nodes must reach all of them; an empty node list is refused.
		assertEquals(3, used.size());
		assertThrows(KDException.class, () -> DispatcherFactory.build(List.of()));
	}

	@Test
	void consistentHashMovesOnlyKeysOfTheNewNode() {
		System.setProperty(TYPE, "ConsistentHash");
		try {
			// The leading space in " c:3" is what the trimming check below relies on.
			Dispatcher three = DispatcherFactory.build(List.of("a:1", "b:2", " c:3"));
			assertTrue(three instanceof ConsistentHashDispatcher);
			assertEquals(List.of("a:1", "b:2", "c:3"), three.getRealNodes(), "names are trimmed");
			Dispatcher four = DispatcherFactory.build(List.of("a:1", "b:2", "c:3", "d:4"));
			int moved = 0;
			for (int i = 0; i < 1000; i++) {
				byte[] key = ("key-" + i).getBytes(StandardCharsets.UTF_8);
				String before = three.getNode(key);
				String after = four.getNode(key);
				if (!before.equals(after)) {
					assertEquals("d:4", after, "a key only moves to the added node");
					moved++;
				}
			}
			// With 4 nodes about 1000 / 4 = 250 keys should move to d:4; the bounds only require
			// some, and fewer than half.
			assertTrue(moved > 0 && moved < 500, "about a quarter of the keys move: " + moved);
			System.setProperty(TYPE, "consistenthash");
			assertTrue(DispatcherFactory.build(List.of("a:1")) instanceof HashDispatcher, "the type is case-sensitive");
		} finally {
			// Cleared in finally so a failed assertion cannot leak the type into other tests.
			System.clearProperty(TYPE);
		}
	}
}
