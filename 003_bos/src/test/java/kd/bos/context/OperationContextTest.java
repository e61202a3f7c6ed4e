package kd.bos.context;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

class OperationContextTest {

	@Test
	void contextIsPerThreadAndTagsTheSpans() throws Exception {
		System.setProperty("gov.trace.enable", "true");
		OperationContext oc = OperationContextCreator.create("fi");
		oc.setOpKey("save");
		assertSame(oc, OperationContext.get());
		try (TraceSpan span = Tracer.create("RpcRequest", "op", true)) {
			assertEquals("fi", span.getInnerSpan().tags().get("appId"));
		}
		Thread other = new Thread(() -> assertNull(OperationContext.get()));
		other.start();
		other.join();
		OperationContext copy = oc.copy();
		assertEquals("save", copy.getOpKey());
		OperationContext.remove();
		assertNull(OperationContext.get());
	}
}
