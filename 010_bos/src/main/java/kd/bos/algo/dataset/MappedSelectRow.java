/*
 * A reusable view over another row: setRow swaps the inner row, so one instance can be moved over
 * many rows. Position i reads the inner row at fieldIndexIntMapper[i], and a name is looked up in
 * fieldIndexMapper.
 */
package kd.bos.algo.dataset;

import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/**
 * A cursor over an inner row that shows only the mapped fields: index i reads the inner field
 * fieldIndexIntMapper[i].
 */
public class MappedSelectRow extends AbstractRow {

    private static final long serialVersionUID = 1L;

    private final RowMeta rowMeta;
    private final Map<String, Integer> fieldIndexMapper;
    private final int[] fieldIndexIntMapper;
    private Row row;

    public MappedSelectRow(RowMeta rowMeta, Map<String, Integer> fieldIndexMapper, int[] fieldIndexIntMapper) {
        this.rowMeta = rowMeta;
        this.fieldIndexMapper = fieldIndexMapper;
        this.fieldIndexIntMapper = fieldIndexIntMapper;
    }

    /**
     * Must be called before any get, because both get methods read row directly.
     */
    public void setRow(Row row) {
        this.row = row;
    }

    @Override
    public int size() {
        return fieldIndexIntMapper.length;
    }

    @Override
    public Object get(int index) {
        // With the mapper {2, 0}, get(0) reads inner field 2 and get(1) reads inner field 0.
        return row.get(fieldIndexIntMapper[index]);
    }

    @Override
    public Object get(String field) {
        Integer index = fieldIndexMapper.get(field);
        // A name found in the map reads the inner row at the mapped index; a name not found falls
        // back to the base class lookup.
        return index != null ? row.get(index) : super.get(field);
    }

    @Override
    public Object[] values() {
        return defaultConvertValues();
    }

    @Override
    public RowMeta getRowMeta() {
        return rowMeta;
    }
}
