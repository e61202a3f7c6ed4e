/*
 * Empty marker interface implemented by MergeFeatureSpan and MergeNoneSpan.
 */
package kd.bos.xdb.xpm.metrics.action.merge;

public interface MergeSpan {
}
