/*
 * Keeps a case-insensitive registry of named aggregation functions and defines the contract each
 * one implements. Loading the class runs Aggregators.register, which fills the map, and callers
 * look an aggregator up by name with getAggregator. An aggregator is driven in three steps:
 * appendValue folds each raw value into a running state, appendAggregator merges two partial
 * states, and getValue turns the final state into the result. The state object is owned by the
 * caller and passed back in on every call, so one registered instance can serve many groups.
 */
package kd.bos.algo.util;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;

import kd.bos.algo.AlgoException;

/**
 * 分组统计算子接口。根据Aggregator的实现类，执行特定分组统计逻辑。
 */
public abstract class Aggregator implements Serializable {

    public static final long serialVersionUID = 4576365898477547547L;
    public static final String SUM = "sum";
    public static final String MAX = "max";
    public static final String MIN = "min";
    public static final String AVG = "avg";
    public static final String COUNT = "count";
    public static final String FIRST = "first";
    public static final String LAST = "last";
    public static final String SUMIF = "sumif";
    public static final String MAXIF = "maxif";
    public static final String MINIF = "minif";
    public static final String AVGIF = "avgif";
    public static final String COUNTIF = "countif";
    public static final String COUNTDISTINCT = "countdistinct";
    public static final String MAXP = "maxP";
    public static final String MINP = "minP";
    /**
     * Keyed by the lower-cased aggregator name; registering a second aggregator with the same name
     * replaces the first.
     */
    private static final HashMap<String, Aggregator> aggregators = new HashMap<>();

    static {
        // Fills the registry the first time this class is initialized, so lookups work without any
        // explicit setup call.
        Aggregators.register();
    }

    public final String name;

    public static void registerAggregator(Aggregator x) {
        // Lower-casing here and in the lookups makes names case-insensitive, e.g. MAXP is stored
        // under "maxp" and found as "MaxP".
        aggregators.put(x.name.toLowerCase(), x);
    }

    /**
     * The name must be non-null, since toLowerCase on null throws NullPointerException.
     */
    public static boolean isAggregator(String name) {
        return aggregators.get(name.toLowerCase()) != null;
    }

    public static Aggregator getAggregator(String name) throws AlgoException {
        // An unknown name raises AlgoException rather than returning null, so callers can use the
        // result directly.
        Aggregator x = aggregators.get(name.toLowerCase());
        if (x == null) {
            throw new AlgoException("Aggregator '" + name + "' not found.");
        }
        return x;
    }

    public Aggregator(String _name) {
        name = _name;
    }

    /**
     * 追加一个数据，计算分组结果
     */
    public abstract Object appendValue(Object source, Object value) throws AlgoException;


    /**
     * 追加一部分组统计结果，用于两次分组统计合并
     */
    public abstract Object appendAggregator(Object source, Object rightAgg) throws AlgoException;


    /**
     * 通过分组统计过程中的Value或Agg，获取实际的分组统计结果
     */
    public abstract Object getValue(Object source) throws AlgoException;


    /**
     * 指定分组过程中的Value值或Agg值的类型。
     * <p>
     * 通常，分组统计Value值、统计Agg值可能是基本数据类型，如数字、字符串等，也可能是复合的数据类型。
     * 比如，分组统计AVG函数，其分组统计Value值是数字，而其Agg值则是一个复合值（{sum:xxx,count:xxx}
     * 的形式）。
     */
    public abstract boolean valueIsCompounded();

    /**
     * Returns null, meaning no custom serializer for intermediate values, unless a subclass
     * overrides it.
     */
    public ValueSerializable getSerialize(){
        return null;
    }

    /**
     * 分组统计中间值的序列化接口
     */
    public interface ValueSerializable{
        /**
         * Writes one intermediate value for the given field index; deserialize must read back the
         * same layout for that index.
         */
        void serialize(Object value,int field, DataOutput os) throws IOException;
        Object deserialize(int field, DataInput is) throws IOException, ClassNotFoundException;

    }
}
