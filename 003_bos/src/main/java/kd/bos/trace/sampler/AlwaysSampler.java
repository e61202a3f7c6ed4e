/*
 * Implements Sampler by answering true for every span.
 */
package kd.bos.trace.sampler;

import kd.bos.trace.core.InnerSpan;
import kd.bos.trace.core.Sampler;

/**
 * Exports every trace.
 */
public class AlwaysSampler implements Sampler {

	@Override
	public boolean isSampled(InnerSpan span) {
		return true;
	}
}
