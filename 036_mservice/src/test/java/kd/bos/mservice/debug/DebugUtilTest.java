/*
 * Tests DebugUtil with the micro-kernel layer and light-weight deployment set as system
 * properties. The debug id and debug mode come from the RequestContext's DebugInfo, argument
 * arrays are joined into text and cut, and DebugAttachConf maps debug ids to route keys in the
 * cluster cache, removable by id or by route key. The @BeforeAll properties are set once before
 * any test runs, and each test clears the thread's RequestContext afterwards so the next one
 * starts with none.
 */
package kd.bos.mservice.debug;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.debug.DebugInfo;
import kd.bos.mservice.debug.conf.DebugAttachConf;

/**
 * DebugUtil on the micro-kernel layer (no debug model: 004_bos's debug hooks), and the debug
 * attachments kept in the cluster cache (the light-weight node's in-process Redis).
 */
class DebugUtilTest {

	@BeforeAll
	static void layer() {
		System.setProperty("sysServiceLayer", "microkernel");
		System.setProperty("lightweightdeploy", "true");
		System.setProperty("redis.serversForCache", "127.0.0.1:6379");
	}

	@AfterEach
	void clear() {
		RequestContext.set(null);
	}

	@Test
	void debugIdAndThreadTypeComeFromTheRequestOrTheThread() {
		// With no RequestContext the debug id is null and the thread is not a CMD thread.
		assertEquals(DebugThreadType.class, DebugUtil.enumType);
		assertNull(DebugUtil.getDebugId());
		assertFalse(DebugUtil.isCMDThread());

		// The DebugInfo's boolean drives isCMDThread: true for d1 and false for d2, while a null
		// DebugInfo turns debug mode off altogether.
		RequestContext.create().setDebugInfo(new DebugInfo("d1", true));
		assertEquals("d1", DebugUtil.getDebugId());
		assertTrue(DebugUtil.isDebugMode());
		assertTrue(DebugUtil.isCMDThread());
		RequestContext.get().setDebugInfo(new DebugInfo("d2", false));
		assertFalse(DebugUtil.isCMDThread());
		RequestContext.get().setDebugInfo(null);
		assertFalse(DebugUtil.isDebugMode());
	}

	@Test
	void argumentsInfoIsCutAt255Chars() {
		assertEquals("a,1,null", DebugUtil.argumentsInfo(new Object[] { "a", 1, null }));
		// Elements are joined with commas and null prints as "null". Three 200-char arguments join
		// to 602 chars (3 × 200 plus two commas), and the result keeps 255 of them and then
		// "...[3]", 261 chars in all.
		String arg = new String(new char[200]).replace('\0', 'x');
		String info = DebugUtil.argumentsInfo(new Object[] { arg, arg, arg });
		assertEquals(255 + "...[3]".length(), info.length());
		assertTrue(info.endsWith("...[3]"));
	}

	@Test
	void attachmentsAreSharedThroughTheClusterCache() {
		DebugAttachConf conf = DebugAttachConf.get();
		String id = "dbg-" + System.nanoTime();
		conf.attach(id, "http://n1");
		conf.attach(id + "b", "http://n2");
		conf.attach(id + "c", "http://n2");
		assertEquals("http://n1", conf.getRouteKey(id));
		conf.detachByRouteKey("http://n2");
		assertNull(conf.getRouteKey(id + "b"));
		assertNull(conf.getRouteKey(id + "c"));
		assertEquals("http://n1", conf.getRouteKey(id));
		conf.detachByDebugId(id);
		assertNull(conf.getRouteKey(id));
	}
}
