/*
 * Common contract for metric records: merge declines by default, and format falls back to
 * toString.
 */
package kd.bos.xdb.xpm.metrics;

public interface Metrics {
    default boolean merge(Metrics metrics){
        return false;
    }

    default String format(){
        return this.toString();
    }
}
