package kd.bos.algox;

import kd.bos.algo.RowMeta;
import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPublic;

/**
 * Function的一种实现方式，用于对DataSet做join时的函数处理，结合join语法特性实现join计算
 * 例如：
 * DataSet dataSet1 = ......;
 * DataSet dataSet2 = ......
 * dataSet1.join(dataSet2, joinType)
 *          .on("field1", "field2")
 *          .withFunc(new JoinFunction() {
 *              @Override
 *              public RowX join(RowX rowX1, RowX rowX2) {
 *                  ......
 *                  return new RowX(ret);
 *              }
 *          })
 *         .collect();
 */
@SdkPublic
public abstract class JoinFunction extends Function implements ResultAwarable {
    private static final long serialVersionUID = 1L;

    /**
     * The left meta lives in the inherited source row meta, so getLeftSourceRowMeta and
     * getSourceRowMeta return the same value.
     */
    private RowMeta rightSourceRowMeta;

    /**
     * The returned row must match getResultRowMeta, because JoinDataSetX uses that as the join's
     * row meta.
     */
    public abstract RowX join(RowX rowX1, RowX rowX2);

    @SdkInternal
    public void setLeftSourceRowMeta(RowMeta rowMeta) {
        setSourceRowMeta(rowMeta);
    }

    @SdkInternal
    public void setRightSourceRowMeta(RowMeta rowMeta) {
        this.rightSourceRowMeta = rowMeta;
    }

    @SdkInternal
    public RowMeta getRightSourceRowMeta() {
        return rightSourceRowMeta;
    }

    @SdkInternal
    public RowMeta getLeftSourceRowMeta() {
        return getSourceRowMeta();
    }

}
