/*
 * Lists where an Algo can run; JVM is the only value, so every environment runs in this process.
 */
package kd.bos.algo;

/**
 * Where an Algo runs. JVM: in this process.
 */
public enum AlgoEnv {
	JVM
}
