/*
 * Base of every DataSetX node. Each operator method wraps this node in a new subclass node that
 * keeps this one as its source, so chained calls build a tree of nodes that share one JobContext.
 * Subclasses supply only createRowMeta, and getRowMeta computes its result on first request and
 * caches it. output ends a branch by registering a DataSinkX with the shared context, which keeps
 * the job's list of sinks. The aggregate hook lets AggregatorDataSetX collect several aggregate
 * calls into one node instead of nesting them.
 */
package kd.bos.algox.core;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.AlgoException;
import kd.bos.algo.Field;
import kd.bos.algo.JoinType;
import kd.bos.algo.Output;
import kd.bos.algo.RowMeta;
import kd.bos.algox.CoGroupDataSetX;
import kd.bos.algox.CoGroupFunction;
import kd.bos.algox.DataSetX;
import kd.bos.algox.FilterFunction;
import kd.bos.algox.FlatMapFunction;
import kd.bos.algox.GroupCombineFunction;
import kd.bos.algox.GroupCombineReduceFunction;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.Grouper;
import kd.bos.algox.JoinDataSetX;
import kd.bos.algox.MapFunction;
import kd.bos.algox.util.AlgoXUtil;
import kd.sdk.annotation.SdkInternal;

/**
 * DataSet的抽象实现
 */
@SdkInternal
public abstract class AbstractDataSetX implements DataSetX {

    /**
     * Passed to each node derived from this one, so all sinks of a pipeline land in the same
     * context.
     */
    private final JobContext context;

    /**
     * Filled lazily by getRowMeta and stays null until the first call succeeds.
     */
    private RowMeta rowMeta;

    /**
     * Holds zero, one or two inputs in call order; a unary node built with a null source keeps it
     * empty.
     */
    private ArrayList<DataSetX> sourceList = new ArrayList<>(2);

    //位置信息
    protected String location;

    //单并行度
    private boolean singleParallel;

    /**
     * A null source is allowed and leaves sourceList empty, in which case getSource throws
     * IndexOutOfBoundsException from the list.
     */
    public AbstractDataSetX(JobContext context, DataSetX source) {
        this.context = context;
        if (source != null) {
            this.sourceList.add(source);
        }
        this.location = AlgoXUtil.getCallLocationName(5);
    }

    /**
     * Both sources are added without a null check, left operand first, so getSource returns
     * source1.
     */
    public AbstractDataSetX(JobContext context, DataSetX source1, DataSetX source2) {
        this.context = context;
        this.sourceList.add(source1);
        this.sourceList.add(source2);
        this.location = AlgoXUtil.getCallLocationName(5);
    }

    public String getLocation() {
        return location;
    }

    /**
     * Returns the first input only; binary nodes must use getSources to reach the second one.
     */
    public DataSetX getSource() {
        return this.sourceList.get(0);
    }

    /**
     * Returns a snapshot; Guava's copyOf throws NullPointerException if a null source was stored.
     */
    public List<DataSetX> getSources() {
        return ImmutableList.copyOf(this.sourceList);
    }

    /**
     * Computes the schema once through createRowMeta and then reuses it. A null result raises
     * AlgoException, and since nothing was cached, the next call tries again.
     */
    @Override
    public RowMeta getRowMeta() {
        if (this.rowMeta == null) {
            this.rowMeta = createRowMeta();
        }

        if (this.rowMeta == null) {
            throw new AlgoException("Can't createRowMeta");
        }

        return this.rowMeta;
    }

    /**
     * The subclasses shown either derive the schema from the source's getRowMeta, which resolves
     * the upstream chain recursively, or ask their function for its result schema.
     */
    protected abstract RowMeta createRowMeta();

    @Override
    public DataSetX select(String... fields) {
        return new SelectDataSetX(context, this, fields);
    }

    @Override
    public DataSetX filter(String expr) {
        return filter(expr, null);
    }

    @Override
    public DataSetX filter(String expr, Map<String, Object> params) {
        return new FilterDataSetX(context, this, expr, params);
    }

    @Override
    public DataSetX filter(FilterFunction func) {
        return new FilterDataSetX(context, this, func);
    }

    @Override
    public DataSetX map(MapFunction func) {
        return new MapDataSetX(context, this, func);
    }

    @Override
    public DataSetX flatMap(FlatMapFunction func) {
        return new FlatMapDataSetX(context, this, func);
    }

    @Override
    public DataSetX union(DataSetX another) {
        return new UnionDataSetX(context, this, another);
    }

    @Override
    public DataSetX top(int n) {
        return new TopDataSetX(context, this, n);
    }

    @Override
    public DataSetX distinct(String... fields) {
        return new DistinctDataSetX(context, this, fields);
    }

    @Override
    public DataSetX partitionByHash(String... fields) {
        return new PartitionByHashDataSetX(context, this, fields);
    }

    @Override
    public Grouper groupBy(String... fields) {
        return new Grouper(context, this, fields);
    }

    @Override
    public DataSetX orderBy(String... fields) {
        return new SortGlobalDataSetX(context, this, fields);
    }

    /**
     * Passes a null Grouper; combineGroup and combineReduceGroup below do the same.
     */
    @Override
    public DataSetX reduceGroup(GroupReduceFunction func) {
        return new GroupReduceDataSetX(context, this, null, func);
    }

    @Override
    public DataSetX combineGroup(GroupCombineFunction func) {
        return new GroupCombineDataSetX(context, this, null, func);
    }

    @Override
    public DataSetX combineReduceGroup(GroupCombineReduceFunction func) {
        return new GroupCombineReduceDataSetX(context, this, null, func);
    }

    @Override
    public CoGroupDataSetX coGroup(DataSetX dataSet, CoGroupFunction func) {
        return new CoGroupDataSetX(this.context, this, dataSet, func);
    }

    @Override
    public JoinDataSetX join(DataSetX right) {
        return new JoinDataSetX(context, this, right, JoinType.INNER);
    }

    @Override
    public JoinDataSetX leftJoin(DataSetX right) {
        return new JoinDataSetX(context, this, right, JoinType.LEFT);
    }

    @Override
    public JoinDataSetX rightJoin(DataSetX right) {
        return new JoinDataSetX(context, this, right, JoinType.RIGHT);
    }

    @Override
    public JoinDataSetX fullJoin(DataSetX right) {
        return new JoinDataSetX(context, this, right, JoinType.FULL);
    }

    @Override
    public DataSetX addFields(Field[] fields, Object[] values) {
        return new AddFieldsDataSetX(this.context, this, fields, values);
    }

    @Override
    public DataSetX removeFields(String... fields) {
        return new RemoveFieldsDataSetX(this.context, this, fields);
    }

    /**
     * Returns nothing; the sink is only recorded in the context, which holds it until clear() is
     * called.
     */
    @Override
    public void output(Output output) {
        DataSinkX sink = new DataSinkX(this, output);
        context.registerDataSink(sink);
    }

    /**
     * The single-argument forms pass a null alias, so the column name comes from the expression's
     * alias transform instead.
     */
    @Override
    public AggregatorDataSetX sum(String field) {
        return sum(field, null);
    }

    @Override
    public AggregatorDataSetX max(String field) {
        return max(field, null);
    }

    @Override
    public AggregatorDataSetX min(String field) {
        return min(field, null);
    }

    @Override
    public AggregatorDataSetX count(String field) {
        return count(field, null);
    }

    @Override
    public AggregatorDataSetX sum(String field, String alias) {
        return aggregate(AggregatorDataSetX.SUM, field, alias);
    }

    @Override
    public AggregatorDataSetX max(String field, String alias) {
        return aggregate(AggregatorDataSetX.MAX, field, alias);
    }

    @Override
    public AggregatorDataSetX min(String field, String alias) {
        return aggregate(AggregatorDataSetX.MIN, field, alias);
    }

    @Override
    public AggregatorDataSetX count(String field, String alias) {
        return aggregate(AggregatorDataSetX.COUNT, field, alias);
    }

    /**
     * Starts a new aggregation node with no Grouper. AggregatorDataSetX overrides this method to
     * append to itself, so ds.sum("x").max("y") yields one node holding two aggregates rather than
     * two nested nodes.
     */
    protected AggregatorDataSetX aggregate(int func, String field, String alias) {
        return new AggregatorDataSetX(context, this, null, new AggField(func, field, alias));
    }

    /**
     * Only stores the flag; within this class, only isSingleParallel reads it.
     */
    @Override
    public void setSingleParallel(boolean value) {
        this.singleParallel = value;
    }

    @Override
    public boolean isSingleParallel() {
        return singleParallel;
    }
}
