/*
 * An immutable, serializable pair of a field name and the index of its value in a synced row's
 * array.
 */
package kd.bos.orm.datasync;

import java.io.Serializable;

/**
 * 同步行数据的一列: 字段名及其在行数组中的位置
 */
public class ColumnInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String filedName;
    private final int columnIndex;

    /**
     * Nothing is checked: a null name or a negative index is stored as given.
     */
    public ColumnInfo(String filedName, int columnIndex) {
        this.filedName = filedName;
        this.columnIndex = columnIndex;
    }

    public String getFiledName() {
        return filedName;
    }

    public int getColumnIndex() {
        return columnIndex;
    }
}
