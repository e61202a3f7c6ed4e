/*
 * Schema table contract: name, owning schema, columns and lookup by column name.
 */
package kd.bos.algo.sql.schema;

/**
 * A named relation of columns.
 */
public interface Table {

    Schema getSchema();

    String getName();

    Column[] getColumns();

    Column lookupColumn(String name);
}
