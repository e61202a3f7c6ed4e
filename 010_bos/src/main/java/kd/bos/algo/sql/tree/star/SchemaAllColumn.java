/*
 * Expands a star over every table of a schema into ColumnRef children and a parallel type array,
 * table by table in getTables order. Column names must be unique across the whole schema, or the
 * star is rejected. Like the single-table variant, it has no type or SQL of its own and compiles
 * only to a NotSupportCalc, so its columns are read through getAll.
 */
package kd.bos.algo.sql.tree.star;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;

import kd.bos.algo.AlgoException;
import kd.bos.algo.DataType;
import kd.bos.algo.sql.schema.Column;
import kd.bos.algo.sql.schema.Schema;
import kd.bos.algo.sql.schema.Table;
import kd.bos.algo.sql.tree.AstVisitor;
import kd.bos.algo.sql.tree.Expr;
import kd.bos.algo.sql.tree.NodeLocation;
import kd.bos.algo.sql.tree.bind.ColumnRef;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CompileContext;
import kd.bos.algo.sql.tree.calc.NotSupportCalc;

/**
 * schema的全部列
 *
 */
public class SchemaAllColumn extends Expr implements AllColumn {
    public SchemaAllColumn(Optional<NodeLocation> location, Schema schema) {
        // Java evaluates arguments left to right, so extractExprs runs first and its duplicate
        // check throws before extractTypes builds anything.
        super(location, extractExprs(schema), extractTypes(schema));
    }

    private static Expr[] extractExprs(Schema schema) {
        ArrayList<Expr> result = new ArrayList<>();
        HashSet<String> duplication = new HashSet<>();
        for (Table rel : schema.getTables()) {
            extractExprs(rel, result, duplication);
        }
        // The array is a ColumnRef[] so that the cast in getAll succeeds.
        return result.toArray(new ColumnRef[result.size()]);
    }

    private static DataType[] extractTypes(Schema schema) {
        ArrayList<DataType> result = new ArrayList<>();
        HashSet<String> duplication = new HashSet<>();
        for (Table rel : schema.getTables()) {
            extractTypes(rel, result, duplication);
        }
        return result.toArray(new DataType[result.size()]);
    }

    private static void extractExprs(Table relation, List<Expr> result, HashSet<String> duplication) {
        Column[] columns = relation.getColumns();
        for (int i = 0; i < columns.length; i++) {
            // Example: tables with columns (id, name) and (id, amt) fail on the second id, and the
            // message names it.
            if (!duplication.add(columns[i].getName())) {
                throw AlgoException.create("'*' is not allowed, because duplication field name %s in two dataset.", columns[i].getName());
            }
            result.add(new ColumnRef(Optional.empty(), columns[i], null));
        }
    }

    /**
     * Makes no duplicate check of its own, since extractExprs has already rejected duplicates, and
     * walking the tables in the same order keeps each type at its expression's index.
     */
    private static void extractTypes(Table relation, List<DataType> result, HashSet<String> duplication) {
        Column[] columns = relation.getColumns();
        for (int i = 0; i < columns.length; i++) {
            result.add(columns[i].getDataType());
        }
    }

    @Override
    public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
        // Returns null without calling the visitor.
        return null;
    }

    @Override
    public DataType getDataType() {
        return null;
    }

    @Override
    public DataType createDataType() {
        return null;
    }

    @Override
    public String sql() {
        return null;
    }

    @Override
    public ColumnRef[] getAll() {
        return (ColumnRef[]) children;
    }

    @Override
    public Calc compile(CompileContext context) {
        return new NotSupportCalc(this, getClass().getName());
    }
}
