/*
 * Tests the in-process limiters, each allowing 2 calls a minute: the node-wide limiter of
 * GatewayLimiter, SlidingWindowNode, and the per-thread FixedWindowThread and SlidingWindowThread.
 * A second thread then shows that per-thread counts start fresh while node counts are shared.
 * Another test shows that a scene's include and exclude package lists decide which callers are
 * counted. ThreadTruck.clear runs after each test.
 */
package kd.bos.limiter;

import static kd.bos.limiter.ClusterLimiterTest.assertRefused;
import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.limiter.algorithm.FixedWindowThread;
import kd.bos.limiter.algorithm.SlidingWindowNode;
import kd.bos.limiter.algorithm.SlidingWindowThread;
import kd.bos.limiter.algorithm.ThreadCount;
import kd.bos.limiter.scene.Scene;
import kd.bos.thread.ThreadTruck;

class NodeThreadLimiterTest {

    @AfterEach
    void clearThread() {
        ThreadTruck.clear();
    }

    @Test
    void nodeAndThreadLimitersPassUpToTheLimit() throws Exception {
        Scene scene = new Scene("node", "node", 1, TimeUnit.MINUTES, 2, false);
        SlidingWindowNode slidingNode = new SlidingWindowNode(scene);
        ThreadCount fixedThread = new FixedWindowThread(scene);
        ThreadCount slidingThread = new SlidingWindowThread(scene);
        for (int i = 0; i < 2; i++) {
            GatewayLimiter.allowNodeRequest(scene);
            slidingNode.allowRequest();
            fixedThread.allowRequest();
            slidingThread.allowRequest();
        }
        assertRefused(() -> GatewayLimiter.allowNodeRequest(scene));
        assertRefused(slidingNode::allowRequest);
        assertRefused(fixedThread::allowRequest);
        assertRefused(slidingThread::allowRequest);

        // Another thread has counts of its own, the node limits are shared.
        Throwable[] other = new Throwable[1];
        // Any failure inside the thread, assertion errors included, is caught into other[0] and
        // checked after join, because a throw on another thread would not fail the test.
        Thread thread = new Thread(() -> {
            try {
                fixedThread.allowRequest();
                slidingThread.allowRequest();
                // slidingNode still holds the main thread's 2 calls, so it refuses here, while the
                // thread counters start at zero on this thread.
                assertRefused(slidingNode::allowRequest);
            } catch (Throwable t) {
                other[0] = t;
            }
        });
        thread.start();
        thread.join();
        assertNull(other[0]);
    }

    @Test
    void nodeLimiterCountsOnlyIncludedCallers() {
        Scene included = new Scene("included", "included", 1, TimeUnit.MINUTES, 1, false);
        // The list is comma-separated and may hold spaces; kd.bos.limiter matches this test's
        // caller, so with a limit of 1 the second call is refused.
        included.setIncludePackage("no.such.pkg, kd.bos.limiter");
        Scene notIncluded = new Scene("notIncluded", "notIncluded", 1, TimeUnit.MINUTES, 1, false);
        notIncluded.setIncludePackage("no.such.pkg");
        Scene excluded = new Scene("excluded", "excluded", 1, TimeUnit.MINUTES, 1, false);
        excluded.setExcludePackage("kd.bos.limiter.NodeThread");
        // Three calls each pass a limit of 1, which shows that callers outside the include list,
        // or matching the exclude prefix "kd.bos.limiter.NodeThread", are not counted.
        for (int i = 0; i < 3; i++) {
            GatewayLimiter.allowNodeRequest(notIncluded);
            GatewayLimiter.allowNodeRequest(excluded);
        }
        GatewayLimiter.allowNodeRequest(included);
        assertRefused(() -> GatewayLimiter.allowNodeRequest(included));
    }
}
