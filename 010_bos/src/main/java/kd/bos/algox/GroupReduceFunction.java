/*
 * Group reduce hook that takes a group's rows and a Collector, marked both ResultAwarable and
 * ResultConvertable.
 */
package kd.bos.algox;

import kd.sdk.annotation.SdkPublic;

@SdkPublic
public abstract class GroupReduceFunction extends Function implements ResultAwarable, ResultConvertable {
    private static final long serialVersionUID = 1L;

    public abstract void reduce(Iterable<RowX> rows, Collector collector);
}
