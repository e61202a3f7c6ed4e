/*
 * Wraps an inner row so that some positions return computed values instead of the stored ones. The
 * field map sends a row position to an index in the calcs array, and any position not in the map
 * reads straight from the inner row.
 */
package kd.bos.algo.dataset;

import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.ConstantCalc;

public class UpdateFieldsRow extends AbstractRow {
    private RowMeta rowMeta;
    private Row innerRow;
    private Calc[] calcs;
    /**
     * Keys are positions in this row and values are indexes into calcs; a position with no key
     * falls through to innerRow.
     */
    private Map<Integer/* innerIndex */, Integer> map;
    
    public UpdateFieldsRow(RowMeta rowMeta, Row innerRow, Calc[] calcs, Map<Integer, Integer> map) {
        this.rowMeta = rowMeta;
        this.innerRow = innerRow;
        this.calcs = calcs;
        this.map = map;
    }
    
    public int size() {
        return rowMeta.getFieldCount();
    }

    public Object get(int index) {
        if (map.containsKey(index)) {
            return getNewValue(map.get(index));
        }
        return innerRow.get(index);
    }
    
    /**
     * Nothing is cached, so a non-constant calc runs against innerRow again on every get of its
     * position, while a ConstantCalc hands back its stored value without executing.
     */
    private Object getNewValue(int index) {
        Calc calc = calcs[index];
        if (calc instanceof ConstantCalc) {
            return ((ConstantCalc)calc).getValue();
        }
        return calc.execute(innerRow, null);
    }

    public Object[] values() {
        return defaultConvertValues();
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

}
