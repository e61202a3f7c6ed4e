/*
 * User function given one row and a Collector to emit output rows into.
 */
package kd.bos.algox;

import kd.sdk.annotation.SdkPublic;

@SdkPublic
public abstract class FlatMapFunction extends Function implements ResultAwarable {
    private static final long serialVersionUID = 1L;

    public abstract void flatMap(RowX row, Collector collector);

}
