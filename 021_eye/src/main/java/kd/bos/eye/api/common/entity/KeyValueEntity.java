/*
 * Gives the monitor's key-value pair a name check used when looking up one entry.
 */
package kd.bos.eye.api.common.entity;

/**
 * A name and its value (a system property, or a tag of a span), with a match on its name.
 */
public class KeyValueEntity extends kd.bos.monitor.thread.entity.KeyValueEntity {

    public KeyValueEntity(String key, Object value) {
        super(key, value);
    }

    /**
     * Whether this entry is the one named key.
     */
    public boolean containsKey(String key) {
        // An entry with a null key never matches, not even a null argument; otherwise it is an
        // exact, case-sensitive comparison.
        return getKey() != null && getKey().equals(key);
    }
}
