/*
 * Checks that an OperationContext belongs to the thread that created it, that its appId tags spans
 * once gov.trace.enable is set, and that a RequestContextRunnable installs its context only for
 * the run.
 */
package kd.bos.context;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import kd.bos.threads.impl.RequestContextRunnable;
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

	@Test
	void wrappedTaskLeavesNoRequestContextOnAThreadThatHadNone() {
		RequestContext.set(null);
		RequestContext rc = RequestContext.create(false);
		rc.setUserId("u1");
		String[] seen = new String[1];
		new RequestContextRunnable(() -> seen[0] = RequestContext.get().getUserId(), rc, null).run();
		assertEquals("u1", seen[0]);
		// The runnable ran on this thread, which had no context before, so afterwards the context
		// is gone again.
		assertNull(RequestContext.get());
	}
}
