/*
 * Declares a generic visitor over the ksql syntax tree, whose node classes come from the dom,
 * dom.expr and dom.stmt packages. Every method returns the same type parameter T, so one visitor
 * instance yields one kind of result for every node it handles, whether that is generated text, a
 * rewritten node or a collected value. Two entry points take the general TreeNode type, and the
 * remaining methods each take one concrete node class. The interface fixes no call order and holds
 * no state, so any traversal order or shared state belongs to the implementing class.
 */
package kd.bos.ksql.visitor;

import kd.bos.ksql.dom.HierarchicalQueryClause;
import kd.bos.ksql.dom.SqColumnConstraint;
import kd.bos.ksql.dom.SqlAlterTableAddDefaultItem;
import kd.bos.ksql.dom.SqlAlterTableAddItem;
import kd.bos.ksql.dom.SqlAlterTableAlterColumnItem;
import kd.bos.ksql.dom.SqlAlterTableDropDefaultItem;
import kd.bos.ksql.dom.SqlAlterTableDropItem;
import kd.bos.ksql.dom.SqlBlockStmt;
import kd.bos.ksql.dom.SqlCaseItem;
import kd.bos.ksql.dom.SqlColumnConstraint;
import kd.bos.ksql.dom.SqlColumnDef;
import kd.bos.ksql.dom.SqlDelete;
import kd.bos.ksql.dom.SqlInsert;
import kd.bos.ksql.dom.SqlJoinedTableSource;
import kd.bos.ksql.dom.SqlOrderByItem;
import kd.bos.ksql.dom.SqlSelect;
import kd.bos.ksql.dom.SqlSelectInto;
import kd.bos.ksql.dom.SqlSelectItem;
import kd.bos.ksql.dom.SqlSelectLimit;
import kd.bos.ksql.dom.SqlSubQueryTableSource;
import kd.bos.ksql.dom.SqlTableCheck;
import kd.bos.ksql.dom.SqlTableForeignKey;
import kd.bos.ksql.dom.SqlTablePrimaryKey;
import kd.bos.ksql.dom.SqlTableSource;
import kd.bos.ksql.dom.SqlTableUnique;
import kd.bos.ksql.dom.SqlUnionSelect;
import kd.bos.ksql.dom.SqlUpdate;
import kd.bos.ksql.dom.SqlUpdateItem;
import kd.bos.ksql.dom.SubQueryUpdateItem;
import kd.bos.ksql.dom.expr.JavaObjectValueExpr;
import kd.bos.ksql.dom.expr.ObjectCreateExpr;
import kd.bos.ksql.dom.expr.QueryExpr;
import kd.bos.ksql.dom.expr.SqlAggregateExpr;
import kd.bos.ksql.dom.expr.SqlAllColumnExpr;
import kd.bos.ksql.dom.expr.SqlAllExpr;
import kd.bos.ksql.dom.expr.SqlAnyExpr;
import kd.bos.ksql.dom.expr.SqlBetweenExpr;
import kd.bos.ksql.dom.expr.SqlBinaryOpExpr;
import kd.bos.ksql.dom.expr.SqlCaseExpr;
import kd.bos.ksql.dom.expr.SqlCharExpr;
import kd.bos.ksql.dom.expr.SqlConvertTypeExpr;
import kd.bos.ksql.dom.expr.SqlDateTimeExpr;
import kd.bos.ksql.dom.expr.SqlDeclareVariantExpr;
import kd.bos.ksql.dom.expr.SqlDoubleExpr;
import kd.bos.ksql.dom.expr.SqlEmptyExpr;
import kd.bos.ksql.dom.expr.SqlExistsExpr;
import kd.bos.ksql.dom.expr.SqlIdentifierExpr;
import kd.bos.ksql.dom.expr.SqlIdentityExpr;
import kd.bos.ksql.dom.expr.SqlInListExpr;
import kd.bos.ksql.dom.expr.SqlInSubQueryExpr;
import kd.bos.ksql.dom.expr.SqlIntExpr;
import kd.bos.ksql.dom.expr.SqlLongExpr;
import kd.bos.ksql.dom.expr.SqlMethodInvokeExpr;
import kd.bos.ksql.dom.expr.SqlNCharExpr;
import kd.bos.ksql.dom.expr.SqlNotExpr;
import kd.bos.ksql.dom.expr.SqlNullExpr;
import kd.bos.ksql.dom.expr.SqlOverExpr;
import kd.bos.ksql.dom.expr.SqlPriorIdentifierExpr;
import kd.bos.ksql.dom.expr.SqlSomeExpr;
import kd.bos.ksql.dom.expr.SqlVarRefExpr;
import kd.bos.ksql.dom.expr.SqlXinListExpr;
import kd.bos.ksql.dom.stmt.CallStmt;
import kd.bos.ksql.dom.stmt.SqlAlterTableStmt;
import kd.bos.ksql.dom.stmt.SqlAlterViewStmt;
import kd.bos.ksql.dom.stmt.SqlBreakStmt;
import kd.bos.ksql.dom.stmt.SqlCloseStmt;
import kd.bos.ksql.dom.stmt.SqlCommentStmt;
import kd.bos.ksql.dom.stmt.SqlContinueStmt;
import kd.bos.ksql.dom.stmt.SqlCreateIndexStmt;
import kd.bos.ksql.dom.stmt.SqlCreateTableStmt;
import kd.bos.ksql.dom.stmt.SqlCreateViewStmt;
import kd.bos.ksql.dom.stmt.SqlCursorLoopStmt;
import kd.bos.ksql.dom.stmt.SqlDeallocateStmt;
import kd.bos.ksql.dom.stmt.SqlDeclareVariantStmt;
import kd.bos.ksql.dom.stmt.SqlDeleteStmt;
import kd.bos.ksql.dom.stmt.SqlDropFunctionStmt;
import kd.bos.ksql.dom.stmt.SqlDropIndexStmt;
import kd.bos.ksql.dom.stmt.SqlDropTableStmt;
import kd.bos.ksql.dom.stmt.SqlDropTriggerStmt;
import kd.bos.ksql.dom.stmt.SqlDropViewStmt;
import kd.bos.ksql.dom.stmt.SqlExecStmt;
import kd.bos.ksql.dom.stmt.SqlFetchStmt;
import kd.bos.ksql.dom.stmt.SqlGotoStmt;
import kd.bos.ksql.dom.stmt.SqlIfStmt;
import kd.bos.ksql.dom.stmt.SqlInsertStmt;
import kd.bos.ksql.dom.stmt.SqlLabelStmt;
import kd.bos.ksql.dom.stmt.SqlOpenStmt;
import kd.bos.ksql.dom.stmt.SqlSelectStmt;
import kd.bos.ksql.dom.stmt.SqlSetLocalVariantStmt;
import kd.bos.ksql.dom.stmt.SqlShowColumnsStmt;
import kd.bos.ksql.dom.stmt.SqlShowTablesStmt;
import kd.bos.ksql.dom.stmt.SqlTrancateTableStmt;
import kd.bos.ksql.dom.stmt.SqlUpdateStmt;
import kd.bos.ksql.dom.stmt.SqlWhileStmt;

/**
 * T is chosen per implementation and binds every method at once; a visitor with nothing to return
 * can use Void and return null. No method has a default body, so an implementing class must supply
 * each one, even for node kinds it never meets.
 */
public interface ASTVisitor<T> {
    /**
     * Takes the common TreeNode type, which resolves to this package because it is used without an
     * import. The interface does not route from here to the typed methods; any such routing has to
     * be written by the implementation.
     */
    T visit(TreeNode node);
    /**
     * Shares its parameter type with visit, so the interface alone does not separate the two; an
     * implementation defines what counts as a node's children and how the children's results fold
     * into a single T.
     */
    T visitChildren(TreeNode node);

     /**
      * Each typed method has its own name instead of overloading one name, so the method called is
      * fixed by its name at the call site and not by the argument's static type.
      */
     T visitCallStmt(CallStmt sqlCallStmt);
     /**
      * Grouped loosely by package, starting with expression node classes from dom.expr.
      */
     T visitJavaObjectValueExpr(JavaObjectValueExpr javaObjectValueExpr);
     T visitObjectCreateExpr(ObjectCreateExpr objectCreateExpr);
     T visitQueryExpr(QueryExpr queryExpr);
     /**
      * SqlAggregateExpr and SqlOverExpr are separate classes with separate methods, so a visitor
      * that handles one must handle the other on its own.
      */
     T visitSqlAggregateExpr(SqlAggregateExpr sqlAggregateExpr);
     T visitSqlOverExpr(SqlOverExpr sqlOverExpr);
     /**
      * SqlOrderByItem comes from the dom package, not dom.expr, although it sits among the
      * expression methods.
      */
     T visitSqlOrderByItem(SqlOrderByItem sqlOrderByItem);
     T visitSqlAllColumnExpr(SqlAllColumnExpr sqlAllColumnExpr);
     T visitSqlAllExpr(SqlAllExpr sqlAllExpr);
     T visitSqlAnyExpr(SqlAnyExpr sqlAnyExpr);
     T visitSqlBetweenExpr(SqlBetweenExpr sqlBetweenExpr);
     T visitSqlBinaryOpExpr(SqlBinaryOpExpr sqlBinaryOpExpr);
     T visitSqlCaseExpr(SqlCaseExpr sqlCaseExpr);
     T visitSqlCharExpr(SqlCharExpr sqlCharExpr);
     /**
      * Identifier nodes get their own method, distinct from visitSqlPriorIdentifierExpr and
      * visitSqlVarRefExpr further down.
      */
     T visitSqlIdentifierExpr(SqlIdentifierExpr sqlIdentifierExpr);
     T visitSqlDateTimeExpr(SqlDateTimeExpr sqlDateTimeExpr);
     T visitSqlDeclareVariantExpr(SqlDeclareVariantExpr sqlDeclareVariantExpr);
     T visitSqlDoubleExpr(SqlDoubleExpr sqlDoubleExpr);
     T visitSqlEmptyExpr(SqlEmptyExpr sqlEmptyExpr);
     T visitSqlExistsExpr(SqlExistsExpr sqlExistsExpr);
     T visitSqlIdentityExpr(SqlIdentityExpr sqlIdentityExpr);
     T visitSqlInListExpr(SqlInListExpr sqlInListExpr);
     T visitSqlInSubQueryExpr(SqlInSubQueryExpr sqlInSubQueryExpr);
     /**
      * Int, long, double, char and nchar literals each have their own class and method, so a
      * visitor that treats all literals alike must repeat that logic in each of these methods.
      */
     T visitSqlIntExpr(SqlIntExpr sqlIntExpr);
     T visitSqlLongExpr(SqlLongExpr sqlLongExpr);
     T visitSqlMethodInvokeExpr(SqlMethodInvokeExpr sqlMethodInvokeExpr);
     T visitSqlNCharExpr(SqlNCharExpr sqlNCharExpr);
     T visitSqlNotExpr(SqlNotExpr sqlNotExpr);
     T visitSqlNullExpr(SqlNullExpr sqlNullExpr);
     T visitSqlPriorIdentifierExpr(SqlPriorIdentifierExpr sqlPriorIdentifierExpr);
     T visitSqlSomeExpr(SqlSomeExpr sqlSomeExpr);
     T visitSqlVarRefExpr(SqlVarRefExpr sqlVarRefExpr);
     /**
      * SqlXinListExpr is a separate class from SqlInListExpr and needs its own handling.
      */
     T visitSqlXinListExpr(SqlXinListExpr sqlXinListExpr);
     /**
      * From here the parameters are clause and item classes from the dom package.
      */
     T visitHierarchicalQueryClause(HierarchicalQueryClause hierarchicalQueryClause);
     /**
      * SqColumnConstraint and SqlColumnConstraint, further down, are two distinct imported classes
      * with distinct methods; a change to one is not seen by the other.
      */
     T visitSqColumnConstraint(SqColumnConstraint sqColumnConstraint);
     T visitSqlAlterTableAddDefaultItem(SqlAlterTableAddDefaultItem sqlAlterTableAddDefaultItem);
     T visitSqlAlterTableAddItem(SqlAlterTableAddItem sqlAlterTableAddItem);
     T visitSqlAlterTableAlterColumnItem(SqlAlterTableAlterColumnItem sqlAlterTableAlterColumnItem);
     /**
      * SqlColumnDef sits between the alter-table item methods but has its own class, separate from
      * them.
      */
     T visitSqlColumnDef(SqlColumnDef sqlColumnDef);
     T visitSqlAlterTableDropDefaultItem(SqlAlterTableDropDefaultItem sqlAlterTableDropDefaultItem);
     T visitSqlAlterTableDropItem(SqlAlterTableDropItem sqlAlterTableDropItem);
     T visitSqlBlockStmt(SqlBlockStmt sqlBlockStmt);
     T visitSqlCaseItem(SqlCaseItem sqlCaseItem);
     T visitSqlColumnConstraint(SqlColumnConstraint sqlColumnConstraint);
     T visitSqlDelete(SqlDelete sqlDelete);
     T visitSqlInsert(SqlInsert sqlInsert);
     T visitSqlJoinedTableSource(SqlJoinedTableSource sqlJoinedTableSource);
     /**
      * Query-shape classes from the dom package follow: selects, unions, table sources and select
      * items.
      */
     T visitSqlSelect(SqlSelect sqlSelect);
     T visitSqlSelectLimit(SqlSelectLimit sqlSelectLimit);
     T visitSqlSelectInto(SqlSelectInto sqlSelectInto);
     T visitSqlSelectItem(SqlSelectItem sqlSelectItem);
     T visitSqlSubQueryTableSource(SqlSubQueryTableSource sqlSubQueryTableSource);
     T visitSqlTableCheck(SqlTableCheck sqlTableCheck);
     T visitSqlTableForeignKey(SqlTableForeignKey sqlTableForeignKey);
     T visitSqlTablePrimaryKey(SqlTablePrimaryKey sqlTablePrimaryKey);
     /**
      * Plain, joined and subquery table sources are three classes with three methods, so code that
      * walks FROM sources has to cover all three.
      */
     T visitSqlTableSource(SqlTableSource sqlTableSource);
     T visitSqlTableUnique(SqlTableUnique sqlTableUnique);
     T visitSqlUnionSelect(SqlUnionSelect sqlUnionSelect);
     /**
      * SqlUpdate and SqlUpdateItem take dom classes, while SqlUpdateStmt further down takes a
      * dom.stmt class; these are separate types.
      */
     T visitSqlUpdate(SqlUpdate sqlUpdate);
     T visitSqlUpdateItem(SqlUpdateItem sqlUpdateItem);
     /**
      * From here the parameters are statement classes from dom.stmt.
      */
     T visitSqlAlterTableStmt(SqlAlterTableStmt sqlAlterTableStmt);
     T visitSqlAlterViewStmt(SqlAlterViewStmt sqlAlterViewStmt);
     T visitSqlBreakStmt(SqlBreakStmt sqlBreakStmt);
     T visitSqlCloseStmt(SqlCloseStmt sqlCloseStmt);
     T visitSqlContinueStmt(SqlContinueStmt sqlContinueStmt);
     T visitSqlCreateIndexStmt(SqlCreateIndexStmt sqlCreateIndexStmt);
     T visitSqlCreateTableStmt(SqlCreateTableStmt sqlCreateTableStmt);
     T visitSqlCreateViewStmt(SqlCreateViewStmt sqlCreateViewStmt);
     /**
      * Loop and control-flow statements, such as cursor loops, while, if, goto, label, break and
      * continue, each have their own method.
      */
     T visitSqlCursorLoopStmt(SqlCursorLoopStmt sqlCursorLoopStmt);
     T visitSqlDeallocateStmt(SqlDeallocateStmt sqlDeallocateStmt);
     T visitSqlDeclareVariantStmt(SqlDeclareVariantStmt sqlDeclareVariantStmt);
     /**
      * SqlDeleteStmt and SqlInsertStmt, below, are dom.stmt classes distinct from SqlDelete and
      * SqlInsert above.
      */
     T visitSqlDeleteStmt(SqlDeleteStmt sqlDeleteStmt);
     T visitSqlDropFunctionStmt(SqlDropFunctionStmt sqlDropFunctionStmt);
     T visitSqlDropIndexStmt(SqlDropIndexStmt sqlDropIndexStmt);
     T visitSqlDropTableStmt(SqlDropTableStmt sqlDropTableStmt);
     T visitSqlDropTriggerStmt(SqlDropTriggerStmt sqlDropTriggerStmt);
     T visitSqlDropViewStmt(SqlDropViewStmt sqlDropViewStmt);
     T visitSqlExecStmt(SqlExecStmt sqlExecStmt);
     T visitSqlFetchStmt(SqlFetchStmt sqlFetchStmt);
     T visitSqlGotoStmt(SqlGotoStmt sqlGotoStmt);
     T visitSqlIfStmt(SqlIfStmt sqlIfStmt);
     T visitSqlInsertStmt(SqlInsertStmt sqlInsertStmt);
     T visitSqlLabelStmt(SqlLabelStmt sqlLabelStmt);
     T visitSqlOpenStmt(SqlOpenStmt sqlOpenStmt);
     T visitSqlSelectStmt(SqlSelectStmt sqlSelectStmt);
     T visitSqlSetLocalVariantStmt(SqlSetLocalVariantStmt sqlSetLocalVariantStmt);
     T visitSqlShowColumnsStmt(SqlShowColumnsStmt sqlShowColumnsStmt);
     T visitSqlShowTablesStmt(SqlShowTablesStmt sqlShowTablesStmt);
     /**
      * The name keeps the class's own spelling; renaming it here alone would no longer match the
      * imported class.
      */
     T visitSqlTrancateTableStmt(SqlTrancateTableStmt sqlTrancateTableStmt);
     T visitSqlUpdateStmt(SqlUpdateStmt sqlUpdateStmt);
     T visitSqlWhileStmt(SqlWhileStmt sqlWhileStmt);
     /**
      * SubQueryUpdateItem, a dom class, is listed after the statements and is separate from
      * SqlUpdateItem.
      */
     T visitSubQueryUpdateItem(SubQueryUpdateItem subQueryUpdateItem);
     /**
      * SqlConvertTypeExpr, an expression class, is placed at the end, outside the expression
      * group.
      */
     T visitSqlConvertTypeExpr(SqlConvertTypeExpr sqlConvertTypeExpr);
     /**
      * SqlCommentStmt is placed last, apart from the other statement methods; any class that
      * implements this interface must add it like the others.
      */
     T visitSqlCommentStmt(SqlCommentStmt sqlCommentStmt);
}
