/*
 * Checks TraceProxy.createProxy. Each call through the proxy runs as a child span, is recorded in
 * the outer span's cost tree under the AOP name and method name, and reaches the target. An
 * exception thrown by the before hook does not reach the caller. after still receives the result,
 * which is the thrown exception when the call fails.
 */
package kd.bos.trace.instrument;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.trace.tracer.TraceSpanImpl;

class TraceProxyTest {

	@Test
	@SuppressWarnings("unchecked")
	void proxiedCallsRunAsChildSpans() {
		System.setProperty("gov.trace.enable", "true");
		List<String> target = new ArrayList<>();
		// The DefaultAOP name "proxy" is the key under which calls show in the tree cost map.
		List<String> proxy = TraceProxy.createProxy(target, List.class, new DefaultAOP("proxy"));
		try (TraceSpan outer = Tracer.create("WebRequest", "outer", true)) {
			proxy.add("a");
			// The child span for add is closed on return, leaving outer current.
			assertSame(outer, Tracer.getCurrentSpan());
			assertTrue(((TraceSpanImpl) outer).getTreeCostMap().get("proxy").containsKey("add"));
		}
		assertEquals(List.of("a"), target);
		System.clearProperty("gov.trace.enable");
	}

	@Test
	void afterSeesTheThrownExceptionAndTheCallerGetsIt() {
		List<Object> results = new ArrayList<>();
		AOP recording = new AOP() {
			@Override
			public void before(Object proxy, Method method, Object[] args) {
				throw new IllegalStateException("hook failures are only logged");
			}

			@Override
			public void after(Object proxy, Method method, Object[] args, Object result) {
				results.add(result);
			}
		};
		@SuppressWarnings("unchecked")
		List<String> proxy = TraceProxy.createProxy(new ArrayList<String>(), List.class, recording);
		assertThrows(Exception.class, () -> proxy.get(5));
		// after received the target's exception in place of a return value.
		assertTrue(results.get(0) instanceof Exception);
		// The same IndexOutOfBoundsException the list throws reaches the caller unchanged.
		assertThrows(IndexOutOfBoundsException.class, () -> proxy.get(5));
		// Without an AOP and with a target that does not implement the interface, createProxy
		// throws NullPointerException.
		assertThrows(NullPointerException.class, () -> TraceProxy.createProxy(new Object(), Runnable.class));
	}
}
