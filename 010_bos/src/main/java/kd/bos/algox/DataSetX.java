/*
 * Fluent contract for a distributed dataset: most operations return a DataSetX so calls chain into
 * a pipeline. groupBy hands back a Grouper, coGroup a CoGroupDataSetX and the four joins a
 * JoinDataSetX for further setup, while output and setSingleParallel return void.
 */
package kd.bos.algox;

import java.util.Map;

import kd.bos.algo.Field;
import kd.bos.algo.Output;
import kd.bos.algo.RowMeta;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public interface DataSetX {
    RowMeta getRowMeta();

    DataSetX select(String... fields);

    DataSetX filter(String filterCondition);

    /**
     * Overload that takes a map of named variables alongside the condition string.
     */
    DataSetX filter(String filterCondition,Map<String,Object> varParams);

    DataSetX filter(FilterFunction func);

    DataSetX orderBy(String... fields);

    DataSetX top(int count);

    DataSetX distinct(String... fields);

    Grouper groupBy(String... fields);

    DataSetX union(DataSetX dataSet2);

    /**
     * The returned CoGroupDataSetX needs on calls to add the key field pairs.
     */
    CoGroupDataSetX coGroup(DataSetX dataSet2, CoGroupFunction func);

    DataSetX map(MapFunction func);

    DataSetX flatMap(FlatMapFunction func);

    DataSetX reduceGroup(GroupReduceFunction func);

    DataSetX combineGroup(GroupCombineFunction func);

    DataSetX combineReduceGroup(GroupCombineReduceFunction func);

    DataSetX partitionByHash(String... fields);

    /*-------------GROUP 结果--------------*/
    DataSetX sum(String fieldName);

    /**
     * Each aggregate comes in two overloads, the second adding an alias string.
     */
    DataSetX sum(String fieldName, String alias);

    DataSetX max(String fieldName);

    DataSetX max(String fieldName, String alias);

    DataSetX min(String fieldName);

    DataSetX min(String fieldName, String alias);

    DataSetX count(String fieldName);

    DataSetX count(String fieldName, String alias);

    /*--------------------------------------*/
    /*-------------Join--------*/
    JoinDataSetX join(DataSetX dataSetX);

    JoinDataSetX leftJoin(DataSetX dataSetX);

    JoinDataSetX rightJoin(DataSetX dataSetX);

    JoinDataSetX fullJoin(DataSetX dataSetX);
    /*------------------------*/

    DataSetX addFields(Field[] appendFields, Object[] appendValues);

    DataSetX removeFields(String... fields);

    void output(Output output);

    /**
     * Setter paired with isSingleParallel for the single-parallel flag.
     */
    public void setSingleParallel(boolean isSingleParallel);

    public boolean isSingleParallel();

}
