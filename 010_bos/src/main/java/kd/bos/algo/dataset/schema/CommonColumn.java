/*
 * Adapts a RowMeta Field to the SQL schema's Column interface. It reports the field alias as both
 * the plain and the full name, takes the data type from the field, and returns the table and index
 * fixed at construction.
 */
package kd.bos.algo.dataset.schema;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.sql.schema.Column;
import kd.bos.algo.sql.schema.Table;

/**
 * A column over a RowMeta field at its index.
 */
public class CommonColumn implements Column {

    private final Table table;
    private final Field field;
    /**
     * Returned as is by getIndex; the constructor does not derive it from the field.
     */
    private final int index;

    public CommonColumn(Table table, Field field, int index) {
        this.table = table;
        this.field = field;
        this.index = index;
    }

    @Override
    public Table getTable() {
        return table;
    }

    @Override
    public String getName() {
        return field.getAlias();
    }

    @Override
    public String getFullName() {
        return field.getAlias();
    }

    @Override
    public int getIndex() {
        return index;
    }

    @Override
    public DataType getDataType() {
        return field.getDataType();
    }
}
