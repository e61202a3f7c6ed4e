/*
 * Collects the grouping keys of a source data set and turns each aggregate or group function call
 * into a new data set node. Every method passes the same context, source and this grouper, so the
 * resulting node can read the keys through getFields.
 */
package kd.bos.algox;

import kd.bos.algox.core.AggField;
import kd.bos.algox.core.AggregatorDataSetX;
import kd.bos.algox.core.GroupCombineDataSetX;
import kd.bos.algox.core.GroupCombineReduceDataSetX;
import kd.bos.algox.core.GroupReduceDataSetX;
import kd.bos.algox.core.JobContext;
import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPublic;

/**
 * 分组处理类，用于调用group by分组处理
 */
@SdkPublic
public class Grouper {
    private DataSetX source;
    private String[] fields;

    private JobContext context;

    @SdkInternal
    public Grouper(JobContext context, DataSetX source, String... fields) {
        this.context = context;
        this.source = source;
        // No key fields is stored as null rather than an empty array, so callers of getFields must
        // test for null.
        this.fields = fields.length == 0 ? null : fields;
    }

    @SdkInternal
    public String[] getFields() {
        return this.fields;
    }

    /**
     * 分组后的求和运算
     * @param field
     * @return
     */
    public DataSetX sum(String field) {
        // The one-argument forms pass a null alias; AggField decides what name the result column
        // then takes.
        return sum(field, null);
    }

    /**
     * 分组后的求最大值运算
     * @param field
     * @return
     */
    public DataSetX max(String field) {
        return max(field, null);
    }

    /**
     * 分组后的求最小值运算
     * @param field
     * @return
     */
    public DataSetX min(String field) {
        return min(field, null);
    }

    /**
     * 分组后的求数量运算
     * @param field
     * @return
     */
    public DataSetX count(String field) {
        return count(field, null);
    }

    /**
     * 分组后的求和运算
     * @param field
     * @return
     */
    public DataSetX sum(String field, String alias) {
        return aggregate(0, field, alias);
    }

    /**
     * 分组后的求最大值运算
     * @param field
     * @return
     */
    public DataSetX max(String field, String alias) {
        return aggregate(2, field, alias);
    }

    /**
     * 分组后的求最小值运算
     * @param field
     * @return
     */
    public DataSetX min(String field, String alias) {
        return aggregate(3, field, alias);
    }

    /**
     * 分组后的求数量运算
     * @param field
     * @return
     */
    public DataSetX count(String field, String alias) {
        return aggregate(1, field, alias);
    }

    /**
     * Function codes used here are 0 sum, 1 count, 2 max and 3 min. Each call builds a fresh node
     * holding a single AggField, so two aggregates on one grouper give two separate data sets.
     */
    private AggregatorDataSetX aggregate(int func, String field, String alias) {
        return new AggregatorDataSetX(context, source, this, new AggField(func, field, alias));
    }

    /**
     * reduceGroup, combineGroup and combineReduceGroup differ only in the node type that wraps the
     * user function.
     */
    public DataSetX reduceGroup(GroupReduceFunction function) {
        return new GroupReduceDataSetX(context, source, this, function);
    }

    public DataSetX combineGroup(GroupCombineFunction function) {
        return new GroupCombineDataSetX(context, source, this, function);
    }

    public DataSetX combineReduceGroup(GroupCombineReduceFunction func) {
        return new GroupCombineReduceDataSetX(context, source, this, func);
    }
}
