/*
 * Tests the pool life cycle: one-time initialize, acquire and release through proxies, reuse of
 * the engine a thread released last, trimming of idle engines by the cleaner, destroy, and a retry
 * after a failed initialize. Each test uses a pool with its own name, obtained from
 * KingScriptEnginePool.get.
 */
package kd.sdk.kingscript.pool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.sdk.kingscript.engine.KingScriptEngine;
import kd.sdk.kingscript.exception.ScriptException;

class KingScriptEnginePoolTest {

    @Test
    void acquiresReleasesAndCleans() throws InterruptedException {
        // Short cleaner settings are set before initialize, so idle trimming happens well inside
        // the test's 10-second wait.
        System.setProperty("kingscript.pool.clean.interval", "200");
        System.setProperty("kingscript.pool.clean.idle", "100");
        KingScriptEnginePool pool = KingScriptEnginePool.get("test");
        // One engine is free right after initialize, as the next assertion shows. null uses the
        // default options.
        pool.initialize(1, 3, null);
        try {
            // A second initialize on an already initialized pool is refused.
            assertThrows(ScriptException.class, () -> pool.initialize(1, 3, null));
            assertEquals(1, pool.getFreeSize());

            KingScriptEngine first = pool.acquire();
            KingScriptEngine second = pool.acquire();
            assertEquals(2, pool.getActiveSize());
            // This const is set on purpose so the test can later check that the pool clears it.
            first.getBindings().putConst("tenant", "a");
            Map<?, ?> exports = (Map<?, ?>) first.eval("export const n: number = 40 + 2;");
            assertEquals(42, exports.get("n"));
            // acquire returns a KingScriptEngineProxy, and getEngine exposes the pooled engine
            // behind it.
            KingScriptEngine firstImpl = ((KingScriptEngineProxy) first).getEngine();
            // close on the proxy hands the engine back to the pool instead of ending it, so after
            // both closes two engines are free.
            second.close();
            first.close();
            assertTrue(first.isClosed());
            assertEquals(2, pool.getFreeSize());

            // the engine this thread released last comes back, with its const bindings cleared
            KingScriptEngine again = pool.acquire();
            assertSame(firstImpl, ((KingScriptEngineProxy) again).getEngine());
            // Each acquire returns a new proxy, even when the engine behind it is the same.
            assertNotSame(first, again);
            assertFalse(again.getBindings().has("tenant"));
            again.close();

            // the cleaner closes idle engines beyond the initial size
            long deadline = System.currentTimeMillis() + 10000;
            // Waits until the cleaner has trimmed the free engines back to 1, or until 10 seconds
            // have passed.
            while (pool.getFreeSize() > 1 && System.currentTimeMillis() < deadline) {
                Thread.sleep(100);
            }
            assertEquals(1, pool.getFreeSize());
        } finally {
            pool.destroy();
        }
        assertFalse(pool.isInitialized());
        // After destroy the pool is uninitialized and acquire fails.
        assertThrows(ScriptException.class, pool::acquire);
    }

    @Test
    void initializesAgainAfterFailedInitialization() {
        KingScriptEnginePool pool = KingScriptEnginePool.get("retry");
        // The options callback throws, and initialize passes that exception on as it is.
        assertThrows(IllegalStateException.class, () -> pool.initialize(1, 2, options -> {
            throw new IllegalStateException("bad options");
        }));
        // The failed attempt leaves the pool uninitialized, so the next initialize is accepted.
        assertFalse(pool.isInitialized());
        pool.initialize(1, 2, null);
        try {
            KingScriptEngine engine = pool.acquire();
            assertEquals(3, ((Map<?, ?>) engine.eval("export const n: number = 1 + 2;")).get("n"));
            engine.close();
        } finally {
            pool.destroy();
        }
    }
}
