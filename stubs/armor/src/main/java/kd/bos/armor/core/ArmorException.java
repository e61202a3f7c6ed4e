/* Stand-in for the armor library's exception (the library is not in this tree): what the circuit breaker throws when a call is blocked. */
package kd.bos.armor.core;

// Compiled against Sentinel's own package; the module's shade step relocates it to kd.bos.armor.core.
import com.alibaba.csp.sentinel.slots.block.AbstractRule;

/**
 * Thrown when armor blocks a call; carries the rule that blocked it, if any.
 */
public class ArmorException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    private final transient AbstractRule rule;

    public ArmorException(String message) {
        this(message, null);
    }

    public ArmorException(String message, AbstractRule rule) {
        super(message);
        this.rule = rule;
    }

    public AbstractRule getRule() {
        return rule;
    }
}
