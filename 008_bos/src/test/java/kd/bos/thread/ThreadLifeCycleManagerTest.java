/*
 * Checks that an executor wrapped by ThreadLifeCycleManager runs each task between the listeners'
 * start and end calls, ordered by their number. It also checks that after a task the worker thread
 * keeps no RequestContext, ThreadLocals value or ThreadTruck entry.
 */
package kd.bos.thread;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.util.ThreadLocals;

class ThreadLifeCycleManagerTest {

	private static ThreadLifeCycleListener recorder(List<String> events, String name) {
		return new ThreadLifeCycleListener() {
			@Override
			public void start() {
				events.add(name + ".start");
			}

			@Override
			public void end() {
				events.add(name + ".end");
			}
		};
	}

	@Test
	void wrappedTasksRunBetweenListenersInOrderAndLeaveTheThreadClean() throws Exception {
		List<String> events = new ArrayList<>();
		// late is added first with 10 and early second with 0, yet early runs first for both start
		// and end, so the number decides the order.
		ThreadLifeCycleManager.addListener(recorder(events, "late"), 10);
		ThreadLifeCycleManager.addListener(recorder(events, "early"), 0);
		ThreadLocal<String> local = ThreadLocals.create();
		String[] seenBefore = new String[3];

		// A single thread runs both tasks, so values left by the first task would be visible to
		// the second.
		ExecutorService es = ThreadLifeCycleManager.wrapExecutorService(Executors.newSingleThreadExecutor());
		es.submit(() -> {
			RequestContext.create().setAccountId("acct");
			local.set("value");
			ThreadTruck.put("k", "v");
			events.add("task");
		}).get();
		es.submit(() -> {
			seenBefore[0] = RequestContext.get() == null ? null : "rc";
			seenBefore[1] = local.get();
			seenBefore[2] = (String) ThreadTruck.get("k");
		}).get();
		es.shutdown();
		es.awaitTermination(5, TimeUnit.SECONDS);

		// Only the first five events are checked because the second task adds its own start and
		// end events.
		assertEquals(List.of("early.start", "late.start", "task", "early.end", "late.end"), events.subList(0, 5));
		assertNull(seenBefore[0]);
		assertNull(seenBefore[1]);
		assertNull(seenBefore[2]);
	}
}
