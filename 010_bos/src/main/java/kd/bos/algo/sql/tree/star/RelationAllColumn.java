/*
 * Expands a star over one table into one ColumnRef child per column, in the table's column order,
 * with a parallel array of the columns' data types. The node has no type or SQL of its own and
 * compiles only to a NotSupportCalc, so its columns are read through getAll.
 */
package kd.bos.algo.sql.tree.star;

import java.util.Optional;

import kd.bos.algo.DataType;
import kd.bos.algo.sql.schema.Column;
import kd.bos.algo.sql.schema.Table;
import kd.bos.algo.sql.tree.AstVisitor;
import kd.bos.algo.sql.tree.Expr;
import kd.bos.algo.sql.tree.NodeLocation;
import kd.bos.algo.sql.tree.bind.ColumnRef;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CompileContext;
import kd.bos.algo.sql.tree.calc.NotSupportCalc;

/**
 * 表全列
 *
 */
public class RelationAllColumn extends Expr implements AllColumn {
    public RelationAllColumn(Optional<NodeLocation> location, Table relation) {
        super(location, extractExprs(relation), extractTypes(relation));
    }

    private static Expr[] extractExprs(Table relation) {
        Column[] columns = relation.getColumns();
        // The array is allocated as ColumnRef[] rather than Expr[] so that the cast in getAll can
        // succeed at runtime.
        Expr[] result = new ColumnRef[columns.length];
        for (int i = 0; i < columns.length; i++) {
            result[i] = new ColumnRef(Optional.empty(), columns[i], null);
        }
        return result;
    }

    private static DataType[] extractTypes(Table relation) {
        Column[] columns = relation.getColumns();
        DataType[] result = new DataType[columns.length];
        for (int i = 0; i < columns.length; i++) {
            result[i] = columns[i].getDataType();
        }
        return result;
    }

    @Override
    public <R, C> R accept(AstVisitor<R, C> visitor, C context) {
        return visitor.visitRelationAllColumn(this, context);
    }

    @Override
    public DataType getDataType() {
        // A star has no single type, so this and createDataType return null.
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
        // Returns the children in the order built by extractExprs, with each column's type at the
        // same index in the array from extractTypes.
        return (ColumnRef[]) children;
    }

    @Override
    public Calc compile(CompileContext context) {
        return new NotSupportCalc(this, getClass().getName());
    }
}
