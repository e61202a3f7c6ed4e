/*
 * Groups SQL parameters on sharding fields by the sharding index they resolve to, so each shard is
 * scanned only with the parameter rows that land on it. Parameter keys are sorted by position, and
 * trySelect expands them into every combination of one key per sharding field.
 * combineShardingParams resolves each combination either through a between-and range lookup or
 * through ShardingAlgorithms.descartes. The result maps each index to its ShardingParameter
 * entries and is returned only when every combination was accounted for; otherwise it is empty.
 */
package kd.bos.xdb.sharding.strategy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.xdb.ext.SelfSetParameter;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.bos.xdb.sharding.sql.ParamsGroup;

public class ShardingParamsCombiner {
    private List<ParamsGroup.ParameterKey> posKeys;
    private ParamsGroup pg;
    private String[] shardingFields;

    public ShardingParamsCombiner(List<ParamsGroup.ParameterKey> posKeys, ParamsGroup pg, String[] shardingFields){
        this.pg = pg;
        this.shardingFields = shardingFields;
        this.posKeys = new ArrayList<>(posKeys);
        // Sorting by posIndex ascending makes trySelect visit keys in SQL parameter order and
        // makes the AND operand of a BETWEEN key the next group.
        Collections.sort(this.posKeys, new Comparator<ParamsGroup.ParameterKey>() {
            @Override
            public int compare(ParamsGroup.ParameterKey o1, ParamsGroup.ParameterKey o2) {
                return o1.posIndex - o2.posIndex;
            }
        });
    }


    /**
     * Holds one combination of parameter keys together with the value rows that resolve to a given
     * index; each row holds one value per key.
     */
    static class ShardingParameter {
        private ParamsGroup.ParameterKey [] keys;
        private List<Object[]> values;
        private ShardingParameter(ParamsGroup.ParameterKey [] keys, List<Object[]> values) {
            this.keys = keys;
            this.values = values;
        }
        ParamsGroup.ParameterKey[] keys() {
            return keys;
        }

        /**
         * Collects the distinct values at column pos across all rows; the HashSet drops duplicates
         * and does not keep row order.
         */
        Object[] getValue(int pos) {
            Set<Object> ret = new HashSet<>(values.size());
            for(Object [] vs: values) {
                ret.add(vs[pos]);
            }
            return ret.toArray();
        }
    }

    /**
     * 对所有的SQL参数根据运算符进行分表索引的计算以及参数归组，目的在于对于有交集的条件参数进行去重，减少对分表表的扫描，摒弃无用的分表表扫描
     * 在大量参数的情况下可以降低大量的扫描SQL调用
     * @param g
     * @param shardingStrategy
     * @return 分表索引与该参数的映射
     */
    public Map<Long, List<ShardingParameter>> combineShardingParams(ShardingKeyGather g, ShardingStrategy shardingStrategy){
        Map<Long, List<ShardingParameter>> shardingParamsMap = new HashMap<>();
        // Between-and routing needs a single sharding field and a strategy that implements
        // SupportBetweenAndSharding.
        boolean supportBetweenAnd = shardingStrategy.getConfig().getShardingFields().length == 1 && shardingStrategy instanceof SupportBetweenAndSharding;

        List<ParamsGroup.ParameterKey[]> keyGroups = new ArrayList<>();
        // Fills keyGroups with every one-key-per-field combination; groupSize is later used to
        // check that all of them were mapped.
        this.trySelect(new ParamsGroup.ParameterKey[shardingFields.length], 0, keyGroups);
        int groupSize = keyGroups.size();
        boolean betweenAnd = false;
        for(int i = 0; i<groupSize;++i) {
            ParamsGroup.ParameterKey [] keyGroup = keyGroups.get(i);
            Object [][] datas = new Object[keyGroup.length][];

            // 预备参数，数据组合，也就是对应着多值查询IN约束的参数
            for(int j = 0; j<datas.length;j++){
                List<Object> values = pg.get(keyGroup[j]);
                datas[j] = values.toArray();
                // SelfSetParameter values are unwrapped in place, so indexing and grouping use
                // their underlying values.
                for(int m = 0,n = values.size();m<n;++m){
                    if(datas[j][m] instanceof SelfSetParameter){
                        datas[j][m] = ((SelfSetParameter)datas[j][m]).getValue();
                    }
                }
            }
            if(supportBetweenAnd){
                FilterType filterType = keyGroup[0].getFilterType();
                if(FilterType.between_and == filterType || FilterType.not_between_and == filterType){
                    betweenAnd = true;
                    Object v1 = null, v2 = null;
                    v1 = datas[0][0];
                    // The AND operand of a BETWEEN is the parameter at the next position, and its
                    // value is found by scanning pg's keys.
                    int andPos = keyGroup[0].posIndex + 1;
                    for(ParamsGroup.ParameterKey pk:pg.keys()){
                        if(andPos == pk.posIndex){
                            v2 = pg.get(pk).get(0);
                            if(v2 instanceof SelfSetParameter){
                                v2 = ((SelfSetParameter)v2).getValue();
                            }
                            break;
                        }
                    }
                    // Skips the following group, which under the single-field position ordering is
                    // that AND operand, so it is not indexed on its own.
                    ++i;
                    // The flag is true only for NOT BETWEEN; every returned index gets the same
                    // single row {v1, v2}.
                    long[] indexies = ((SupportBetweenAndSharding)shardingStrategy).shardingIndexBetweenAnd(v1, v2, FilterType.not_between_and == filterType);
                    for(long index:indexies){
                        List<ShardingParameter> paramGroup = shardingParamsMap.get(index);
                        if(paramGroup == null){
                            paramGroup = new ArrayList<>();
                            shardingParamsMap.put(index, paramGroup);
                        }
                        List<Object[]> vs = new ArrayList<>(1);
                        vs.add(new Object[]{v1,v2});
                        ShardingParameter sp = new ShardingParameter(keyGroup, vs);
                        paramGroup.add(sp);
                    }
                    continue;
                }
            }
            FilterType [] fts = new FilterType[keyGroup.length];
            for(int j = 0;j<keyGroup.length;++j){
                fts[j] = keyGroup[j].getFilterType();
            }
            // 根据预备数据，把参数进行再次组合，计算索引，之后可以把相同索引下的参数进行去重，同样的条件值不用再次扫描，同时减少扫描分表表的次数
            Map<Long, List<Object[]>> curShardingParamsMap = ShardingAlgorithms.descartes(
                    shardingStrategy,
                    g,
                    fts, datas);

            // Each index entry from descartes becomes one ShardingParameter for this combination
            // in the shared map, appended after entries from earlier groups.
            Iterator<Map.Entry<Long, List<Object[]>>> iterator = curShardingParamsMap.entrySet().iterator();
            while(iterator.hasNext()){
                Map.Entry<Long, List<Object[]>> entry = iterator.next();
                Long index = entry.getKey();
                List<ShardingParameter> paramGroup = shardingParamsMap.get(index);
                if(paramGroup == null){
                    paramGroup = new ArrayList<>();
                    shardingParamsMap.put(index, paramGroup);
                }
                ShardingParameter sp = new ShardingParameter(keyGroup, entry.getValue());
                paramGroup.add(sp);
            }
        }

        Map<Long, List<ShardingParameter>> ret = new HashMap<>(shardingParamsMap.size());
        Iterator<Map.Entry<Long, List<ShardingParameter>>> iterator = shardingParamsMap.entrySet().iterator();
        // 判断重组后的参数是否能全部合并，不能合并时返回空的映射
        // 参数是否相同，简单的用索引和字段合起来的字符串进行计算。
        Set<String> countSet = new HashSet<>();
        // Counts the distinct key combinations that received at least one index; a combination
        // that produced no index is absent, so the count falls short.
        int withShardingTableParameterSize = 0;
        while(iterator.hasNext()){
            Map.Entry<Long, List<ShardingParameter>> entry = iterator.next();
            for(ShardingParameter pg: entry.getValue()){
                StringBuilder filterKey = new StringBuilder(64);
                for(ParamsGroup.ParameterKey pkey:pg.keys){
                    // The key text is posIndex plus field for each key; for example, keys a@1 and
                    // b@2 give "1a#2b#".
                    filterKey.append(pkey.posIndex).append(pkey.field).append('#');
                }
                if(countSet.add(filterKey.toString())){
                    withShardingTableParameterSize++;
                    // A between group also stands for the skipped AND group, so it counts twice;
                    // for example, one BETWEEN on positions 1 and 2 gives groupSize 2 and a count
                    // of 2.
                    if(betweenAnd && (pg.keys[0].getFilterType() == FilterType.between_and
                            || pg.keys[0].getFilterType() == FilterType.not_between_and)){
                        withShardingTableParameterSize++;
                    }
                }
            }
        }
        // Any shortfall returns the empty map; for example, with 3 groups where one maps to no
        // index, the count is 2 and nothing is returned.
        if(withShardingTableParameterSize == groupSize){// 真可以合并
            iterator = shardingParamsMap.entrySet().iterator();
            while(iterator.hasNext()){
                Map.Entry<Long, List<ShardingParameter>> entry = iterator.next();
                ret.put(entry.getKey(), entry.getValue());
            }
        }
        return ret;
    }

    /**
     * 把所有的位置索引相同的字段参数收集起来，在后面进行组合，目的就是遍历时能处理到所有的情况
     * @param selected
     * @param selectIndex
     * @param ret
     */
    private void trySelect(ParamsGroup.ParameterKey[] selected, int selectIndex, List<ParamsGroup.ParameterKey[]> ret){
        // Recursion depth follows shardingFields, and each level tries every key for its field.
        // Fields [a,b] with keys a@1, b@2, a@3 yield [a@1,b@2] and [a@3,b@2]; a field with no key
        // yields no combination.
        String shardingField = shardingFields[selectIndex];
        for(int i=0,n=posKeys.size();i<n;++i) {
            ParamsGroup.ParameterKey pk = posKeys.get(i);
            if(shardingField.equals(pk.field)){
                selected[selectIndex] = pk;
                if(selectIndex == shardingFields.length-1){
                    ParamsGroup.ParameterKey [] ps =   new ParamsGroup.ParameterKey[selected.length];
                    // The selected array is reused across branches, so each complete combination
                    // is copied before it is added.
                    System.arraycopy(selected, 0, ps, 0, ps.length);
                    ret.add(ps);
                }else{
                    this.trySelect(selected, selectIndex+1, ret);
                }
            }
        }
    }
}
