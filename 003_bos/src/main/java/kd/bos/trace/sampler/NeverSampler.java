/*
 * Implements Sampler by answering false for every span.
 */
package kd.bos.trace.sampler;

import kd.bos.trace.core.InnerSpan;
import kd.bos.trace.core.Sampler;

/**
 * Exports no trace.
 */
public class NeverSampler implements Sampler {

	/**
	 * Holds no state, so this one instance can be shared.
	 */
	public static final NeverSampler INSTANCE = new NeverSampler();

	@Override
	public boolean isSampled(InnerSpan span) {
		return false;
	}
}
