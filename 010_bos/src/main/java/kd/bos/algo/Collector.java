/*
 * Sink that receives each emitted row as an Object array.
 */
package kd.bos.algo;

import kd.sdk.annotation.SdkPublic;

@SdkPublic
public interface Collector {
	void collect(Object[] row);
}
