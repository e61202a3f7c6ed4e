/*
 * Name-resolution contract for expressions, including whether name matching ignores case and where
 * functions are looked up.
 */
package kd.bos.algo.sql.schema;

/**
 * Names visible to an expression: tables, their columns and the functions.
 */
public interface Schema {

    boolean isIgnoreCase();

    /**
     * A column by "name" or "table.name", or a table by its name; null when none.
     */
    Object getColumn(String... nameParts);

    Table getTable(String name);

    Table[] getTables();

    FuncFactory getFuncFactory();
}
