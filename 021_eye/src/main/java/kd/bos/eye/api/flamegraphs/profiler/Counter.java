/*
 * Counting mode passed to dumpCollapsed: sample counts or totals.
 */
package kd.bos.eye.api.flamegraphs.profiler;

public enum Counter {
    SAMPLES, TOTAL;
}
