/*
 * Tests the inner tracer from InnerFactory directly: passing the current span to a pool thread
 * through wrap, closing nested spans, hex conversion of ids and percentage sampling. Spans created
 * here stay current on the test thread until closed, so each test closes what it opened, child
 * before root.
 */
package kd.bos.trace.core;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.Test;

import kd.bos.trace.sampler.NeverSampler;
import kd.bos.trace.sampler.PercentageBasedSampler;
import kd.bos.trace.sampler.SamplerProperties;

class DefaultTracerTest {

	private final InnerTracer tracer = InnerFactory.getTracer();

	@Test
	void wrappedTaskContinuesTheTraceInAnotherThread() throws Exception {
		InnerSpan root = tracer.createSpan("root");
		ExecutorService pool = Executors.newSingleThreadExecutor();
		try {
			// wrap carries the caller's current span into the task, so the worker thread sees
			// root.
			InnerSpan seen = pool.submit(tracer.wrap(tracer::getCurrentSpan)).get();
			assertEquals(root, seen);
			assertNull(pool.submit(tracer::getCurrentSpan).get(), "the worker keeps no context afterwards");
		} finally {
			pool.shutdown();
			tracer.close(root);
		}
		assertFalse(tracer.isTracing());
	}

	@Test
	void closingRestoresTheSavedSpanAndUnsampledTracesStayUnexported() {
		// The never sampler makes the root unexportable, and the child shares the root's trace id
		// and is unexportable too.
		InnerSpan root = tracer.createSpan("root", NeverSampler.INSTANCE);
		InnerSpan child = tracer.createSpan("child");
		assertFalse(root.isExportable());
		assertFalse(child.isExportable());
		assertEquals(root.getTraceId(), child.getTraceId());
		// close returns the span that was current when the child was created, and that span
		// becomes current again.
		assertEquals(root, tracer.close(child));
		assertFalse(child.isRunning());
		assertEquals(root, tracer.getCurrentSpan());
		tracer.close(root);
		assertNull(tracer.getCurrentSpan());
	}

	@Test
	void idsRoundTripAsHex() {
		// Ids print as 16 zero-padded lowercase hex digits, so 255 gives 00000000000000ff.
		assertEquals("00000000000000ff", InnerSpan.idToHex(255));
		// Sixteen f digits set every bit, which is -1 as a signed long.
		assertEquals(-1L, InnerSpan.hexToId("ffffffffffffffff"));
		// For a 32-digit id only the low 16 digits count, so ...0000000000001a2b gives 0x1a2b.
		assertEquals(0x1a2bL, InnerSpan.hexToId("463ac35c9f6413ad0000000000001a2b"));
		// An empty string raises IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> InnerSpan.hexToId(""));
	}

	@Test
	void percentageSamplingFollowsTheTraceId() {
		SamplerProperties props = new SamplerProperties();
		props.setPercentage(0.5f);
		PercentageBasedSampler sampler = new PercentageBasedSampler(props);
		InnerSpan low = InnerSpan.builder().traceId(10_001).spanId(1).build();
		InnerSpan high = InnerSpan.builder().traceId(19_999).spanId(1).build();
		// At 0.5 the trace id alone decides: 10_001 is sampled and 19_999 is not, and at 0 neither
		// is.
		assertTrue(sampler.isSampled(low));
		assertFalse(sampler.isSampled(high));
		props.setPercentage(0f);
		assertFalse(sampler.isSampled(low));
	}
}
