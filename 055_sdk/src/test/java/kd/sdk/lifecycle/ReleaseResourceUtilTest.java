/*
 * Checks that getResources reads the repeatable ReleaseResource annotation from a method and from
 * the same method declared on interfaces in the class hierarchy, merging the values without
 * duplicates and caching the list.
 */
package kd.sdk.lifecycle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class ReleaseResourceUtilTest {

    interface Plugin {
        @ReleaseResource("db")
        @ReleaseResource("cache")
        void close();
    }

    interface Closer {
        @ReleaseResource("cache")
        @ReleaseResource("file")
        void close();
    }

    static class Base implements Plugin {
        @Override
        public void close() {
        }

        public void open() {
        }
    }

    /**
     * Impl.close itself has no annotation, so its values come only from Closer, and from Plugin
     * through Base.
     */
    static class Impl extends Base implements Closer {
        @Override
        public void close() {
        }

        @ReleaseResource("lock")
        public void run() {
        }
    }

    @Test
    void readsResourcesFromTheMethodOrItsInterfacesInOrderWithoutRepeats() throws Exception {
        assertEquals(List.of("lock"), ReleaseResourceUtil.getResources(Impl.class.getMethod("run")));
        // Impl's own interface comes before the superclass's; "cache" is kept once
        List<String> merged = ReleaseResourceUtil.getResources(Impl.class.getMethod("close"));
        assertEquals(Arrays.asList("cache", "file", "db"), merged);
        // A second call returns the same list instance, so results are cached per method.
        assertSame(merged, ReleaseResourceUtil.getResources(Impl.class.getMethod("close")));
        // An unannotated method gets an empty list, not null.
        assertTrue(ReleaseResourceUtil.getResources(Base.class.getMethod("open")).isEmpty());
    }
}
