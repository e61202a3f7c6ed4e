/*
 * Merges a stream of rows, already grouped in ascending order of their group key, with an iterator
 * of pre-aggregated (key, values) map entries in the same order, and yields one GroupByRow per
 * distinct key. Both sources are walked together like a merge. lastCompareResult holds the held
 * map key compared with the current row key. A smaller map key is emitted on its own, an equal one
 * seeds or is folded into the row group's values, and a larger one waits until the rows catch up.
 * countdistinct counts changes of a per-row distinct key between neighbouring rows of a group, so
 * row order within a group matters.
 */
package kd.bos.algo.dataset.groupby;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.InnerRowIterator;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.util.Aggregator;
import kd.bos.algo.util.ArrayKey;
import kd.bos.algo.util.Constants;
import kd.bos.algo.util.ResultEnum;

class MergedCountDistinctIterator extends InnerRowIterator {
    private Iterator<Row> iter;
    private Aggregator[] aggregators;
    private RowMeta targetRowMeta;
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Map entry read last and not yet emitted; null once the map iterator is exhausted.
     * lastMapValue is its value array, which may also be the array the current row group
     * accumulates into.
     */
    private ArrayKey lastMapKey;
    private Object[] lastMapValue;

    // Map中保存的聚合Key和原始数据集中的聚合Key的比较值, -1小于1大于0等于
    private int lastCompareResult = Integer.MIN_VALUE;
    // 原始数据集中的记录中聚合字段的聚合中间值
    private Object[] lastIterAggValues = null;
    // 原始数据集中的记录中的聚合Key
    private ArrayKey lastIterGroupKeys = null;
    // 原始数据集中的记录中的DistinctKey
    private String lastIterDistinctKey = null;
    private Calc[] groupCalcs;
    private Calc[] aggCalcs;
    private int aggLength;
    private int[] distinctFieldIndices;
    /**
     * When true every group key component becomes the string "null", so all rows share one group.
     */
    private boolean groupIsAllNulls;
    private Iterator<Map.Entry<ArrayKey, Object[]>> mapIterator;

    public MergedCountDistinctIterator(Iterator<Row> iter, FunctionParam param, RowMeta targetRowMeta, GroupParam groupParam) {
        this.iter = iter;
        this.groupCalcs = param.getGroupCalcs();
        this.aggregators = param.getAggregators();
        this.aggLength = this.aggregators.length;
        this.targetRowMeta = targetRowMeta;
        this.mapIterator = groupParam.getMapIterator();
        this.distinctFieldIndices = groupParam.getDistinctFieldIndices();
        this.aggCalcs = param.getAggCalcs();
        this.groupIsAllNulls = groupParam.isGroupIsAllNulls();
        // Reads the first row and the first map entry so _hasNext can answer before any _next
        // call.
        this.firstIter();
    }

    @Override
    public boolean _hasNext() {
        // Output remains while a row group is pending or a map entry is still held; either side
        // alone keeps the iterator going.
        return this.lastIterGroupKeys != null || this.lastMapKey != null;
    }

    @Override
    public Row _next() {
        return this.nextGroup();
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }

    /**
     * Reads the first row without a hasNext check, so the row iterator must hold at least one row;
     * a first map entry with the same key seeds this group's values.
     */
    public final void firstIter() {
        Row row = this.iter.next();
        ArrayKey gk = this.initGroupKey(row);
        this.lastIterGroupKeys = gk;
        Object[] aggValues = this.initAggValuesAndMoveMap(gk, true);
        this.aggValue(aggValues, row);
        this.lastIterAggValues = aggValues;
    }

    /**
     * Returns the array the group with key gk accumulates into: the map entry's value when its key
     * equals gk, else a new empty array. With nextMapRow true the map advances one entry first;
     * false reuses the held entry. A null gk sets the result to 1, treating the map key as larger,
     * so the entry is emitted later. When the map runs out the result resets to Integer.MIN_VALUE.
     */
    private Object[] initAggValuesAndMoveMap(ArrayKey gk, boolean nextMapRow) {
        Object[] aggValues;
        if (nextMapRow) {
            if (this.mapIterator.hasNext()) {
                Map.Entry<ArrayKey, Object[]> next = this.mapIterator.next();
                ArrayKey key = next.getKey();
                // 没有原始聚合Key时视为Map中的Key较大
                this.lastCompareResult = gk == null ? 1 : key.compareTo(gk);
                if (this.lastCompareResult == 0) {
                    // The map's own array is returned, so appending row values writes into the
                    // same array held in lastMapValue.
                    aggValues = next.getValue();
                } else {
                    aggValues = new Object[this.aggLength];
                }

                this.lastMapKey = key;
                this.lastMapValue = next.getValue();
            } else {
                aggValues = new Object[this.aggLength];
                this.lastMapKey = null;
                this.lastMapValue = null;
                this.lastCompareResult = Integer.MIN_VALUE;
            }
        } else if (this.lastMapKey != null) {
            this.lastCompareResult = this.lastMapKey.compareTo(gk);
            if (this.lastCompareResult == 0) {
                aggValues = this.lastMapValue;
            } else {
                aggValues = new Object[this.aggLength];
            }
        } else {
            aggValues = new Object[this.aggLength];
        }
        return aggValues;
    }

    /**
     * For countdistinct, a row adds 1 only when its value is NOT_EXISTS and its distinct key
     * differs from the previous row's key. Adjacent rows with the same key add 0.
     */
    private void aggValue(Object[] aggValues, Row row) {
        // Each distinct field's normalised value is followed by a backtick, e.g. 1.50 and "x" give
        // "1.5`x`".
        String countDistinctKey = this.initCountDistinctKey(row);
        for (int i = 0; i < this.aggLength; i++) {
            String name = this.aggregators[i].name;
            Object value = this.aggCalcs[i].execute(row, null);
            if ("countdistinct".equalsIgnoreCase(name)) {
                // 这里需要判断更新的值是ResultEnum.NOT_EXISTS的时候表示为null值，这个时候需要做一下特殊处理
                if (value == ResultEnum.NOT_EXISTS && (this.lastIterDistinctKey == null || !this.lastIterDistinctKey.equals(countDistinctKey))) {
                    value = Constants.ONE_LONG;
                } else {
                    value = Constants.ZERO_LONG;
                }
            }
            // Other aggregates get the raw computed value; countdistinct gets the 0 or 1 chosen
            // above. Example: three NOT_EXISTS rows with keys "a`", "a`", "b`" add 1, 0, 1, giving
            // 2.
            aggValues[i] = this.aggregators[i].appendValue(aggValues[i], value);
        }

        // Stored after every row so the next row compares with its direct predecessor only; equal
        // keys separated by another key are counted again.
        this.lastIterDistinctKey = countDistinctKey;
    }

    /**
     * Without group calcs every row gets the same empty key, so all rows form one group.
     */
    private ArrayKey initGroupKey(Row row) {
        ArrayKey gk;
        if (this.groupCalcs == null) {
            gk = new ArrayKey(new Object[0]);
        } else {
            Object[] keys = new Object[this.groupCalcs.length];
            for (int i = 0; i < keys.length; i++) {
                if (this.groupIsAllNulls) {
                    keys[i] = "null";
                } else {
                    keys[i] = this.groupCalcs[i].execute(row, null);
                }
            }

            gk = new ArrayKey(keys);
        }

        return gk;
    }

    private String initCountDistinctKey(Row row) {
        StringBuilder builder = new StringBuilder();
        for (int index : this.distinctFieldIndices) {
            builder.append(this.getKey(row.get(index))).append("`");
        }

        return builder.toString();
    }

    /**
     * BigDecimal loses trailing zeros so 1.50 and 1.5 both give "1.5"; a Date is formatted to
     * whole seconds, so dates differing only in milliseconds share a key; other values go to
     * StringBuilder unchanged.
     */
    private Object getKey(Object o) {
        if (o instanceof BigDecimal) {
            return ((BigDecimal)o).stripTrailingZeros().toPlainString();
        } else {
            return o instanceof Date ? this.sdf.format((Date)o) : o;
        }
    }

    /**
     * Chooses the next output from the state of both sources: rows exhausted emits the held map
     * entry; map exhausted finishes the current row group; a larger map key lets rows continue
     * without moving the map; a smaller one is emitted alone and the map advances; an equal key
     * finishes the merged group and advances the map when a new row key appears.
     */
    public Row nextGroup() {
        if (!this._hasNext()) {
            return null;
        }
        if (this.lastIterGroupKeys == null) {
            Row targetRow = this.makeTargetRow(this.lastMapKey, this.lastMapValue);
            // Passing null makes any next entry compare as larger, so later calls keep emitting
            // map entries until the map ends.
            this.initAggValuesAndMoveMap(null, true);
            return targetRow;
        }
        if (this.lastMapKey == null) {
            Row targetRow = this.aggValue(false);
            // aggValue returns null only when rows run out, and then the last pending row group is
            // emitted.
            return targetRow == null ? this.buildRow() : targetRow;
        }
        if (this.lastCompareResult > 0) {
            return this.aggValueAndCompare(false);
        }
        if (this.lastCompareResult < 0) {
            Row targetRow = this.makeTargetRow(this.lastMapKey, this.lastMapValue);
            Object[] aggValues = this.initAggValuesAndMoveMap(this.lastIterGroupKeys, true);
            // The row group already accumulated values before this entry was read, so when the new
            // entry's key matches, its values are merged in rather than used as the seed.
            this.appendAggreator(aggValues);
            return targetRow;
        }
        return this.aggValueAndCompare(true);
    }

    /**
     * @param aggValues 表示从Map中取出来的值
     */
    private void appendAggreator(Object[] aggValues) {
        if (this.lastIterAggValues == null || this.lastIterAggValues.length <= 0 || this.lastCompareResult != 0) {
            return;
        }
        Object[] newAggValues = new Object[lastIterAggValues.length];
        boolean hasUpdate = false;
        for (int i = 0; i < this.lastIterAggValues.length; i++) {
            if (this.lastIterAggValues[i] != null) {
                newAggValues[i] = this.aggregators[i].appendAggregator(this.lastIterAggValues[i], aggValues[i]);
                hasUpdate = true;
            }
        }

        if (hasUpdate) {
            this.lastIterAggValues = newAggValues;
        }
    }

    /**
     * Finishes the current row group. When rows run out, the last comparison decides: equal emits
     * the merged group and advances the map; greater emits the row group and leaves the map entry
     * for the next call; smaller emits the map entry and advances the map, leaving the row group
     * for a later call.
     */
    private Row aggValueAndCompare(boolean nextMapRow) {
        Row targetRow = this.aggValue(nextMapRow);
        if (targetRow != null) {
            return targetRow;
        }

        if (this.lastCompareResult == 0) {
            targetRow = this.buildRow();
            // This entry was already merged into the emitted group, so it is skipped.
            this.initAggValuesAndMoveMap(null, true);
        } else if (this.lastCompareResult > 0) {
            targetRow = this.buildRow();
        } else {
            targetRow = this.makeTargetRow(this.lastMapKey, this.lastMapValue);
            this.initAggValuesAndMoveMap(null, true);
        }
        return targetRow;
    }

    /**
     * 聚合原始数据集中的值
     *
     * @param nextMapRow true表示下一次循环中映射需要迭代向后迭代, 否则映射不需要向后迭代
     */
    private Row aggValue(boolean nextMapRow) {
        Row targetRow;
        while (this.iter.hasNext()) {
            Row row = this.iter.next();
            ArrayKey gk = this.initGroupKey(row);
            // 如果上次聚合的值和本次的不同的时候需要输出聚合值, 否则的话直接更新聚合值
            if (!gk.equals(this.lastIterGroupKeys)) {
                // The new key closes the previous group, whose values are now final.
                targetRow = this.makeTargetRow(this.lastIterGroupKeys, this.lastIterAggValues);
                // With nextMapRow false the held entry is compared again with the new key, so an
                // entry that sorted after the previous group can now seed this one.
                Object[] aggValues = this.initAggValuesAndMoveMap(gk, nextMapRow);
                // Reset before the first row so the distinct key is never compared with the
                // previous group's last row, and that first row is counted.
                this.lastIterDistinctKey = null;
                this.aggValue(aggValues, row);
                this.lastIterGroupKeys = gk;
                this.lastIterAggValues = aggValues;
                return targetRow;
            }

            this.aggValue(this.lastIterAggValues, row);
        }

        // Null means rows ran out while the last group is still pending in lastIterGroupKeys.
        return null;
    }

    /**
     * Emits the pending row group and clears row state, so _hasNext then depends only on the map.
     */
    private Row buildRow() {
        Row targetRow = this.makeTargetRow(this.lastIterGroupKeys, this.lastIterAggValues);
        this.lastIterGroupKeys = null;
        this.lastIterAggValues = null;
        this.lastIterDistinctKey = null;
        return targetRow;
    }

    private Row makeTargetRow(ArrayKey groupKeys, Object[] aggValues) {
        return new GroupByRow(this.targetRowMeta, groupKeys, aggValues, this.aggregators);
    }
}
