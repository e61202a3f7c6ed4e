/*
 * Holds the two input row metas for a co-group: the left one reuses Function's sourceRowMeta, and
 * the right one has its own field.
 */
package kd.bos.algox;

import kd.bos.algo.RowMeta;
import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPublic;

/**
 * 将两个数据集按照指定条件分组并在每个分组执行自定义处理逻辑
 */
@SdkPublic
public abstract class CoGroupFunction extends Function implements ResultAwarable {
    private static final long serialVersionUID = 1L;
    private RowMeta rightSourceRowMeta;

    @SdkInternal
    public void setLeftSourceRowMeta(RowMeta leftSourceRowMeta) {
        // Left meta and source meta are the same slot, so setSourceRowMeta also changes what
        // getLeftSourceRowMeta returns.
        setSourceRowMeta(leftSourceRowMeta);
    }

    @SdkInternal
    public void setRightSourceRowMeta(RowMeta rightSourceRowMeta) {
        this.rightSourceRowMeta = rightSourceRowMeta;
    }

    @SdkInternal
    public kd.bos.algo.RowMeta getRightSourceRowMeta() {
        return rightSourceRowMeta;
    }

    @SdkInternal
    public kd.bos.algo.RowMeta getLeftSourceRowMeta() {
        return getSourceRowMeta();
    }

    public abstract void coGroup(Iterable<RowX> leftDataSet, Iterable<RowX> rightDataSet, Collector collector);
}
