/*
 * Reads the percentage again on every call, so a change made through SamplerProperties takes
 * effect at once.
 */
package kd.bos.trace.sampler;

import kd.bos.trace.core.InnerSpan;
import kd.bos.trace.core.Sampler;

/**
 * Exports the configured share of traces. The choice follows the trace id, so every span and every
 * node of one trace decide alike.
 */
public class PercentageBasedSampler implements Sampler {

	private static final int SCALE = 10000;

	private final SamplerProperties properties;

	public PercentageBasedSampler(SamplerProperties properties) {
		this.properties = properties;
	}

	@Override
	public boolean isSampled(InnerSpan span) {
		float percentage = properties.getPercentage();
		// 0 or less samples nothing and 1.0 or more samples everything, without looking at the id.
		if (percentage <= 0) {
			return false;
		}
		if (percentage >= 1.0f) {
			return true;
		}
		// The mask clears the sign bit so the remainder is never negative. Trace id 123456789
		// gives bucket 6789; at 0.25 the limit is 2500, so it is not sampled.
		long bucket = (span.getTraceId() & Long.MAX_VALUE) % SCALE;
		return bucket < Math.round(percentage * SCALE);
	}
}
