/*
 * User function that receives a group of rows as an Iterable and emits results to a Collector.
 */
package kd.bos.algox;

import kd.sdk.annotation.SdkPublic;

@SdkPublic
public abstract class GroupCombineFunction extends Function implements ResultAwarable {
    private static final long serialVersionUID = 1L;

    public abstract void combine(Iterable<RowX> rows, Collector collector);
}
