/*
 * Two-phase group function: subclasses implement both combine and reduce, each taking rows and a
 * Collector, and the class also implements ResultConvertable.
 */
package kd.bos.algox;

import kd.sdk.annotation.SdkPublic;

@SdkPublic
public abstract class GroupCombineReduceFunction extends Function implements ResultAwarable, ResultConvertable {
    private static final long serialVersionUID = 1L;

    public abstract void combine(Iterable<RowX> rows, Collector collector);
    public abstract void reduce(Iterable<RowX> rows, Collector collector);
}
