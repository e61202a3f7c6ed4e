/*
 * Holds tables keyed by upper-cased name in a LinkedHashMap, so lookups ignore case and column
 * searches follow registration order. getColumn resolves one- or two-part names against these
 * tables, and every path goes through getTable for case-folding.
 */
package kd.bos.algo.dataset.schema;

import java.util.LinkedHashMap;

import kd.bos.algo.sql.schema.FuncFactory;
import kd.bos.algo.sql.schema.Schema;
import kd.bos.algo.sql.schema.Table;
import kd.bos.algo.sql.tree.func.FormulaFuncFactory;

/**
 * A schema of the tables registered into it, names ignoring case. Functions come from the formula
 * function factory.
 */
public class RegisterSchema implements Schema {

    private final LinkedHashMap<String, Table> tables = new LinkedHashMap<>();

    private final FuncFactory funcFactory = new FormulaFuncFactory();

    public void registerRelation(Table table) {
        // Registering a second table whose name matches ignoring case replaces the first, and the
        // entry keeps the first one's place in iteration order.
        tables.put(table.getName().toUpperCase(), table);
    }

    @Override
    public boolean isIgnoreCase() {
        return true;
    }

    /**
     * "name" is looked up in every table in registration order; "t.name" in table t. A single
     * name that is no column but a table's name gives the table.
     */
    @Override
    public Object getColumn(String... nameParts) {
        if (nameParts.length == 1) {
            for (Table t : tables.values()) {
                // The first table with a match wins, so a column name shared by two tables
                // resolves to the one registered earlier.
                Object c = t.lookupColumn(nameParts[0]);
                if (c != null) {
                    return c;
                }
            }
            // No table has such a column; this returns null unless a table has this name.
            return getTable(nameParts[0]);
        }
        if (nameParts.length == 2) {
            Table t = getTable(nameParts[0]);
            if (t != null) {
                // Once the qualifier names a table, a missing column gives null here without
                // trying the dotted form.
                return t.lookupColumn(nameParts[1]);
            }
            // a dotted field name
            String full = nameParts[0] + "." + nameParts[1];
            // Example: for a.b with no table a, each table is asked for a column literally named
            // a.b.
            for (Table table : tables.values()) {
                Object c = table.lookupColumn(full);
                if (c != null) {
                    return c;
                }
            }
        }
        // Three or more parts always give null.
        return null;
    }

    @Override
    public Table getTable(String name) {
        return tables.get(name.toUpperCase());
    }

    @Override
    public Table[] getTables() {
        return tables.values().toArray(new Table[0]);
    }

    @Override
    public FuncFactory getFuncFactory() {
        return funcFactory;
    }
}
