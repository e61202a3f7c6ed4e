/*
 * Declares the one sampling decision made for a span; AlwaysSampler, NeverSampler and
 * PercentageBasedSampler implement it.
 */
package kd.bos.trace.core;

/**
 * Decides whether a new root span is exported.
 */
public interface Sampler {

	boolean isSampled(InnerSpan span);
}
