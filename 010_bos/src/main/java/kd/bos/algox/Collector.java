/*
 * Sink that a user function calls with each output row it emits.
 */
package kd.bos.algox;

import kd.sdk.annotation.SdkPublic;

@SdkPublic
public interface Collector {
    void collect(RowX row);
}
