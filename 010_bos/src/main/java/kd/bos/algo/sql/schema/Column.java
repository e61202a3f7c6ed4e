/*
 * Column metadata for the SQL schema: the owning table, the plain and full name, the position and
 * the data type.
 */
package kd.bos.algo.sql.schema;

import kd.bos.algo.DataType;

/**
 * A column of a table, at its position in the table's rows.
 */
public interface Column {

    Table getTable();

    String getName();

    String getFullName();

    int getIndex();

    DataType getDataType();
}
