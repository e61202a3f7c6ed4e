/*
 * Single-method contract that tests whether an ActionSpan meets some criterion.
 */
package kd.bos.xdb.xpm.metrics.tester;

import kd.bos.xdb.xpm.metrics.action.ActionSpan;

public interface ActionSpanMatcher {

    /**
     * Each implementation supplies its own criterion for the span.
     */
    boolean match(ActionSpan span);
}
