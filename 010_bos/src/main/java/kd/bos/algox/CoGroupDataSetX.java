/*
 * Dataset node for a co-group of two inputs. The constructor hands both inputs' row metas to the
 * CoGroupFunction, on adds key field pairs, and the result row meta is taken from the function.
 */
package kd.bos.algox;

import java.util.ArrayList;

import kd.bos.algo.RowMeta;
import kd.bos.algo.util.Tuple2;
import kd.bos.algox.core.AbstractDataSetX;
import kd.bos.algox.core.JobContext;
import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class CoGroupDataSetX extends AbstractDataSetX {
    private AbstractDataSetX leftDataSet;
    private AbstractDataSetX rightDataSet;
    private CoGroupFunction func;
    private ArrayList<Tuple2<String, String>> onList = new ArrayList<>();

    @SdkInternal
    public CoGroupDataSetX(JobContext jobContext,
                           DataSetX dataSet1, DataSetX dataSet2, CoGroupFunction func) {
        super(jobContext, dataSet1, dataSet2);
        // Both inputs must be AbstractDataSetX instances, or these casts throw ClassCastException.
        leftDataSet = (AbstractDataSetX) dataSet1;
        rightDataSet = (AbstractDataSetX) dataSet2;
        // func must be non-null. The left meta goes into its inherited source meta and the right
        // meta into its own field.
        func.setLeftSourceRowMeta(leftDataSet.getRowMeta());
        func.setRightSourceRowMeta(rightDataSet.getRowMeta());
        this.func = func;
    }

    public CoGroupDataSetX on(String field1, String field2) {
        // Pairs are kept in call order, duplicates included; returning this lets calls chain.
        onList.add(new Tuple2<>(field1, field2));
        return this;
    }

    @SdkInternal
    public ArrayList<Tuple2<String, String>> getOnList() {
        return onList;
    }

    @SdkInternal
    public CoGroupFunction getFunc() {
        return func;
    }

    @SdkInternal
    @Override
    protected RowMeta createRowMeta() {
        return func.getResultRowMeta();
    }
}
