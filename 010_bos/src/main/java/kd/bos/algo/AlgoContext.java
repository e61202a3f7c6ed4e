/*
 * Calculation context whose close declares no IOException, so callers need no checked handling.
 */
package kd.bos.algo;

import java.io.Closeable;

import kd.sdk.annotation.SdkPublic;

/**
 * 内存计算的上下文<br>
 * 
 */
@SdkPublic
public interface AlgoContext extends Closeable, AutoCloseable {

	@Override
	void close();
}
