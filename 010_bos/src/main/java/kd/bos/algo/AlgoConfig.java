/*
 * Holds the key an Algo environment was created with. getEnv always returns the default it is
 * given, so every key maps to the caller's environment.
 */
package kd.bos.algo;

import kd.sdk.annotation.SdkInternal;

/**
 * Configuration of an Algo environment: its key (the name given to Algo.create).
 */
@SdkInternal
public class AlgoConfig {

	private final String key;

	public AlgoConfig(String key) {
		this.key = key;
	}

	public String getKey() {
		return key;
	}

	/**
	 * No environment is configured beside the default.
	 */
	public AlgoEnv getEnv(AlgoEnv defaultEnv) {
		return defaultEnv;
	}
}
