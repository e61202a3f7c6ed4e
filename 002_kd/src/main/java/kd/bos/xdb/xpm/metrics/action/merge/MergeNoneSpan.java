/*
 * Stateless singleton merge span. The private constructor leaves INSTANCE as the only one,
 * printing as [MergeNone].
 */
package kd.bos.xdb.xpm.metrics.action.merge;

import kd.bos.xdb.xpm.metrics.action.ActionSpan;

public final class MergeNoneSpan extends ActionSpan implements MergeSpan {
    public static final MergeNoneSpan INSTANCE = new MergeNoneSpan();

    private MergeNoneSpan(){
    }
}
