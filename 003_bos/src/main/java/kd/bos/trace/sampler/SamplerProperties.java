/*
 * Holds the sampling share that PercentageBasedSampler reads on each decision.
 */
package kd.bos.trace.sampler;

/**
 * The share of traces to export, from 0.0 to 1.0.
 */
public class SamplerProperties {

	/**
	 * volatile so a value set on one thread is seen by samplers on others; the default 1.0 samples
	 * every trace.
	 */
	private volatile float percentage = 1.0f;

	public float getPercentage() {
		return percentage;
	}

	public void setPercentage(float percentage) {
		this.percentage = percentage;
	}
}
