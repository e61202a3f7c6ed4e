/*
 * Turns parsed KSQL statement and expression trees into SQL text for one target dialect by
 * overriding the SQLFormater hooks, with every method appending to the inherited buffer.
 * Statements enter through format or the inherited dispatch and go to per-statement methods, which
 * recurse into formatExpr; formatExpr picks a writer by expression class. Several methods rewrite
 * the tree while printing it: row limits become ROWNUM filters, Token catalog names become catalog
 * view columns, IF EXISTS becomes a count query, and some UPDATEs become updates of a joined
 * inline view. Shared state lives in the context map, cleared on each format call, and in each
 * block's extendedAttributes, which number loops for continue.
 */
package kd.bos.ksql.formater;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.ksql.dom.AbstractUpdateItem;
import kd.bos.ksql.dom.KHint;
import kd.bos.ksql.dom.KHints;
import kd.bos.ksql.dom.SqlAlterTableAddDefaultItem;
import kd.bos.ksql.dom.SqlAlterTableAddItem;
import kd.bos.ksql.dom.SqlAlterTableAlterColumnItem;
import kd.bos.ksql.dom.SqlAlterTableDropDefaultItem;
import kd.bos.ksql.dom.SqlAlterTableDropItem;
import kd.bos.ksql.dom.SqlBlockStmt;
import kd.bos.ksql.dom.SqlCaseItem;
import kd.bos.ksql.dom.SqlColumnDef;
import kd.bos.ksql.dom.SqlInsert;
import kd.bos.ksql.dom.SqlJoinedTableSource;
import kd.bos.ksql.dom.SqlOrderByItem;
import kd.bos.ksql.dom.SqlSelect;
import kd.bos.ksql.dom.SqlSelectBase;
import kd.bos.ksql.dom.SqlSelectItem;
import kd.bos.ksql.dom.SqlSelectLimit;
import kd.bos.ksql.dom.SqlSubQueryTableSource;
import kd.bos.ksql.dom.SqlTableCheck;
import kd.bos.ksql.dom.SqlTableConstraint;
import kd.bos.ksql.dom.SqlTableForeignKey;
import kd.bos.ksql.dom.SqlTablePrimaryKey;
import kd.bos.ksql.dom.SqlTableSource;
import kd.bos.ksql.dom.SqlTableSourceBase;
import kd.bos.ksql.dom.SqlTableUnique;
import kd.bos.ksql.dom.SqlUnionSelect;
import kd.bos.ksql.dom.SqlUpdate;
import kd.bos.ksql.dom.SqlUpdateItem;
import kd.bos.ksql.dom.SubQueryUpdateItem;
import kd.bos.ksql.dom.expr.QueryExpr;
import kd.bos.ksql.dom.expr.SqlAggregateExpr;
import kd.bos.ksql.dom.expr.SqlAllColumnExpr;
import kd.bos.ksql.dom.expr.SqlAllExpr;
import kd.bos.ksql.dom.expr.SqlAnyExpr;
import kd.bos.ksql.dom.expr.SqlBetweenExpr;
import kd.bos.ksql.dom.expr.SqlBinaryOpExpr;
import kd.bos.ksql.dom.expr.SqlCaseExpr;
import kd.bos.ksql.dom.expr.SqlCharExpr;
import kd.bos.ksql.dom.expr.SqlDateTimeExpr;
import kd.bos.ksql.dom.expr.SqlDoubleExpr;
import kd.bos.ksql.dom.expr.SqlExistsExpr;
import kd.bos.ksql.dom.expr.SqlExpr;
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
import kd.bos.ksql.dom.expr.SqlPriorIdentifierExpr;
import kd.bos.ksql.dom.expr.SqlSomeExpr;
import kd.bos.ksql.dom.expr.SqlVarRefExpr;
import kd.bos.ksql.dom.expr.SqlXinListExpr;
import kd.bos.ksql.dom.stmt.SqlAlterTableStmt;
import kd.bos.ksql.dom.stmt.SqlBreakStmt;
import kd.bos.ksql.dom.stmt.SqlCloseStmt;
import kd.bos.ksql.dom.stmt.SqlContinueStmt;
import kd.bos.ksql.dom.stmt.SqlCreateIndexStmt;
import kd.bos.ksql.dom.stmt.SqlCreateTableStmt;
import kd.bos.ksql.dom.stmt.SqlCursorLoopStmt;
import kd.bos.ksql.dom.stmt.SqlDeallocateStmt;
import kd.bos.ksql.dom.stmt.SqlDeleteStmt;
import kd.bos.ksql.dom.stmt.SqlDropTableStmt;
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
import kd.bos.ksql.dom.stmt.SqlStmt;
import kd.bos.ksql.dom.stmt.SqlUpdateStmt;
import kd.bos.ksql.dom.stmt.SqlWhileStmt;
import kd.bos.ksql.exception.NotSupportedException;
import kd.bos.ksql.function.FunctionFactory;
import kd.bos.ksql.function.KSQLFunction;
import kd.bos.ksql.function.KSQLFunctionType;
import kd.bos.ksql.parser.Token;
import kd.bos.ksql.util.UUTN;
import kd.bos.util.DisCardUtil;

/**
 * Each override writes straight into buffer. Methods that need a fragment on its own either swap
 * buffer for a fresh builder for a moment, as the multi-item ALTER does, or reshape the tree first
 * and print it afterwards, as the UPDATE rewrite does. The context map carries flags between calls
 * under the keys Identity, toUpperCase and isScriptContext.
 */
public class YasDBSQLFormater extends SQLFormater {
    /**
     * Passes null to the SQLFormater constructor; being protected, it can only be called from this
     * package or from subclasses.
     */
    protected YasDBSQLFormater() {
        super(null);
    }
    
    /**
     * Writes an N-prefixed quoted literal, so text abc becomes N'abc'.
     */
    @Override
    protected void formatNChar(SqlNCharExpr expr) throws FormaterException {
        buffer.append("N");
        buffer.append("\'");
        buffer.append(expr.text);
        buffer.append("\'");
    }
    
    /**
     * Renders a procedure call as CALL name followed by its arguments, each run through formatExpr
     * so nested expressions get this dialect's rewrites.
     */
    @Override
    protected void formatExecStmt(SqlExecStmt stmt) throws FormaterException {
        buffer.append("CALL ");
        buffer.append(stmt.processName);
        // With no parameters the parentheses are left out entirely, giving CALL p; with two they
        // read CALL p (1, 'x').
        if (stmt.paramList.size() != 0) {
            buffer.append(" (");
            boolean flag = false;
            Iterator iter = stmt.paramList.iterator();
            while (iter.hasNext()) {
                if (flag)
                {
                    buffer.append(", ");
                }
                SqlExpr expr = (SqlExpr)iter.next();
                formatExpr(expr);
                flag = true;
            }
            buffer.append(')');
        }
    }
    
    /**
     * Formats a whole statement list and returns the text accumulated in buffer. A single
     * statement is written bare. Two or more are wrapped in BEGIN ... END;, with each statement
     * ended by exactly one semicolon and a newline, and each SELECT inside that block is written
     * as OPEN ? FOR select so its result is opened on a placeholder cursor.
     */
    @Override
    public String format(Collection stmtList) throws FormaterException {
        Iterator iterator = stmtList.iterator();
        // Clearing the context first stops an Identity entry left by an earlier call from
        // suppressing the sequence creation in formatIdentityExpr, and resets the other flags.
        context.clear();
        boolean appendOpenFlag = false;
        
        // several statements are wrapped into one anonymous block
        if (stmtList.size() > 1) {
            appendOpenFlag = true;
            buffer.append("BEGIN\n");
        }
        
        boolean flag = false;
        while (iterator.hasNext()) {
            if (flag) {
                // A statement whose text already ends with a semicolon, such as a nested block
                // ending in end; or an IF EXISTS rewrite ending in END;, gets only the newline, so
                // no doubled ;; appears between statements.
                if (buffer.charAt(buffer.length() - 1) != ';')
                {
                    buffer.append(";");
                }
                buffer.append("\n");
            }
            SqlStmt stmt = (SqlStmt)iterator.next();
            // Only inside the wrapped block; a lone SELECT is emitted as a plain query.
            if ((appendOpenFlag) && ((stmt instanceof SqlSelectStmt))) {
                buffer.append("OPEN ? FOR ");
            }
            formatStmt(stmt);
            flag = true;
        }
        // Closes the block with the same semicolon check, so a last statement already ending in ;
        // gives ;\nEND; rather than ;;\nEND;.
        if (stmtList.size() > 1) {
            if (buffer.charAt(buffer.length() - 1) != ';')
            {
                buffer.append(";\nEND;");
            }
            else
            {
                buffer.append("\nEND;");
            }
        }
        return buffer.toString();
    }
    
    /**
     * Overridden with an empty body, so hints on DELETE statements add no text to the output.
     */
    @Override
    protected void formatHintForDelete(SqlDeleteStmt stmt) throws FormaterException {
    
    }
    
    /**
     * SHOW TABLES becomes a fixed query over USER_TABLES; no field of the statement is read.
     */
    @Override
    protected void formatShowTablesStmt(SqlShowTablesStmt stmt) {
        String sql = "SELECT TABLE_NAME FROM USER_TABLES ORDER BY TABLE_NAME";
        buffer.append(sql);
    }
    
    /**
     * SHOW COLUMNS becomes a query over USER_TAB_COLUMNS, filtered by table name only when one is
     * given; with a null or empty name every column of every user table is listed, ordered by
     * COLUMN_ID.
     */
    @Override
    protected void formatShowColumnsStmt(SqlShowColumnsStmt stmt) {
        String sql = "SELECT COLUMN_NAME, DATA_TYPE, DEFAULT_LENGTH, DATA_PRECISION, DATA_SCALE, NULLABLE, TABLE_NAME FROM USER_TAB_COLUMNS ";
        if ((stmt.tableName != null) && (stmt.tableName.length() != 0)) {
            // Single quotes in the name are doubled before it is placed inside the literal, so a
            // name O'X becomes WHERE TABLE_NAME = 'O''X'.
            sql = sql + "WHERE TABLE_NAME = '" + stmt.tableName.replace("'", "''") + "' ";
        }
        sql = sql + " ORDER BY COLUMN_ID";
        buffer.append(sql);
    }
    
    /**
     * Handles an ALTER TABLE whose single item sits in stmt.item, writing ALTER TABLE name
     * followed by one clause chosen by the item's class; an item of any other class throws
     * FormaterException. formatAlterTableStmt routes here whenever items is null or holds fewer
     * than two entries.
     */
    protected void formatAlterTableStmtOld(SqlAlterTableStmt stmt) throws FormaterException {
        buffer.append("ALTER TABLE ");
        buffer.append(stmt.tableName);
        
        // Added columns are comma separated, and added constraints follow them inside the same
        // parentheses, as ALTER TABLE T ADD (c1 INT, c2 INT).
        if ((stmt.item instanceof SqlAlterTableAddItem)) {
            SqlAlterTableAddItem addColumnDefItem = (SqlAlterTableAddItem)stmt.item;
            buffer.append(" ADD (");
            Iterator iterator = addColumnDefItem.columnDefItemList.iterator();
            boolean flag = false;
            for (; iterator.hasNext(); flag = true) {
                if (flag) {
                    buffer.append(", ");
                }
                SqlColumnDef columnDef = (SqlColumnDef)iterator.next();
                formatColumnDef(columnDef);
            }
            iterator = addColumnDefItem.constraintItemList.iterator();
            flag = false;
            for (; iterator.hasNext(); flag = true) {
                SqlTableConstraint constraint = (SqlTableConstraint)iterator.next();
                formatTableConstraint(constraint);
            }
            buffer.append(")");
        } else if ((stmt.item instanceof SqlAlterTableDropItem)) {
            SqlAlterTableDropItem dropColumnDefItem = (SqlAlterTableDropItem)stmt.item;
            buffer.append(" DROP ");
            // The first dropped column is preceded by COLUMN and later ones only by a comma,
            // giving DROP COLUMN a, b.
            Iterator iterator = dropColumnDefItem.columnDefItemList.iterator();
            boolean flag = false;
            for (; iterator.hasNext(); flag = true) {
                if (flag) {
                    buffer.append(", ");
                } else {
                    buffer.append("COLUMN ");
                }
                String columnDef = (String)iterator.next();
                buffer.append(columnDef);
            }
            // Dropped constraints follow the same pattern, with the CONSTRAINT keyword before the
            // first name only.
            iterator = dropColumnDefItem.constraintItemList.iterator();
            flag = false;
            for (; iterator.hasNext(); flag = true) {
                if (flag) {
                    buffer.append(", ");
                } else {
                    buffer.append("CONSTRAINT ");
                }
                String columnDef = (String)iterator.next();
                buffer.append(columnDef);
            }
        } else if ((stmt.item instanceof SqlAlterTableAlterColumnItem)) {
            SqlAlterTableAlterColumnItem alterColumnDefItem = (SqlAlterTableAlterColumnItem)stmt.item;
            // A changed column is written as MODIFY plus its full definition from formatColumnDef,
            // type, default and nullability included.
            buffer.append(" MODIFY ");
            formatColumnDef(alterColumnDefItem.columnDef);
        } else if ((stmt.item instanceof SqlAlterTableAddDefaultItem)) {
            // Adding a default is a MODIFY of the column with a DEFAULT expression; dropping one,
            // in the next branch, writes DEFAULT null.
            SqlAlterTableAddDefaultItem addDefaultItem = (SqlAlterTableAddDefaultItem)stmt.item;
            buffer.append(" MODIFY ");
            buffer.append(addDefaultItem.columnName);
            buffer.append(" DEFAULT ");
            formatExpr(addDefaultItem.value);
        } else if ((stmt.item instanceof SqlAlterTableDropDefaultItem)) {
            SqlAlterTableDropDefaultItem dropDefaultItem = (SqlAlterTableDropDefaultItem)stmt.item;
            buffer.append(" MODIFY ");
            buffer.append(dropDefaultItem.columnName);
            buffer.append(" DEFAULT ");
            buffer.append("null");
        } else {
            throw new FormaterException("not support statement:" + stmt);
        }
    }
    
    /**
     * For two or more alter items, builds one call to the xalter_table procedure, passing the
     * table name and all item clauses as a single quoted string. Items are joined with ), ( so two
     * items give call xalter_table('T', '( ADD (c INT)), ( DROP (d))'). An unsupported item class
     * throws before buffer receives any clause text, though by then the call prefix has been
     * written.
     */
    @Override
    protected void formatAlterTableStmt(SqlAlterTableStmt stmt) throws FormaterException {
        // several alter items are passed as one string to the xalter_table procedure
        if (stmt.items != null && stmt.items.size() > 1) {
            Iterator itemsIterator = stmt.items.iterator();
            boolean flag = false;
            // sb gathers the clause text of every item; it reaches buffer only after the loop,
            // behind the call prefix.
            StringBuilder sb = new StringBuilder();
            while (itemsIterator.hasNext()) {
                if (!flag) {
                    // The call prefix goes straight into buffer on the first item; every later
                    // item starts its clause in sb with the ), ( separator.
                    buffer.append("call xalter_table('").append(stmt.tableName).append("', '(");
                } else {
                    sb.append("), (");
                }
                Object obj = itemsIterator.next();
                
                if (obj instanceof SqlAlterTableAddItem) {
                    SqlAlterTableAddItem addColumnDefItem = (SqlAlterTableAddItem)obj;
                    sb.append(" ADD (");
                    Iterator iterator = addColumnDefItem.columnDefItemList.iterator();
                    boolean addItemFlag = false;
                    for (; iterator.hasNext(); addItemFlag = true) {
                        if (addItemFlag)
                        {
                            sb.append(", ");
                        }
                        SqlColumnDef columnDef = (SqlColumnDef)iterator.next();
                        // formatColumnDef writes to the buffer field, so buffer is swapped for a
                        // fresh builder, the column text is copied into sb, and the outer builder
                        // is put back; the same swap is used below for constraints, MODIFY and
                        // default expressions.
                        StringBuilder oldBuffer = buffer;
                        buffer = new StringBuilder();
                        formatColumnDef(columnDef);
                        sb.append(buffer);
                        buffer = oldBuffer;
                    }
                    iterator = addColumnDefItem.constraintItemList.iterator();
                    addItemFlag = false;
                    // Constraints are appended to sb directly after the column list, with no
                    // separator of their own.
                    for (; iterator.hasNext(); ) {
                        SqlTableConstraint constraint = (SqlTableConstraint)iterator.next();
                        StringBuilder oldBuffer = buffer;
                        buffer = new StringBuilder();
                        formatTableConstraint(constraint);
                        sb.append(buffer);
                        buffer = oldBuffer;
                    }
                    sb.append(")");
                } else if (obj instanceof SqlAlterTableDropItem) {
                    SqlAlterTableDropItem dropColumnDefItem = (SqlAlterTableDropItem)obj;
                    sb.append(" DROP ");
                    Iterator iterator = dropColumnDefItem.columnDefItemList.iterator();
                    boolean dropItemFlag = false;
                    // Dropped columns get their own parentheses, DROP (a, b); dropItemFlag is
                    // still false after the loop when no column was listed, so no parentheses are
                    // written then.
                    for (; iterator.hasNext(); dropItemFlag = true) {
                        if (dropItemFlag) {
                            sb.append(", ");
                        } else {
                            sb.append("(");
                        }
                        String columnDef = (String)iterator.next();
                        sb.append(columnDef);
                    }
                    if (dropItemFlag) {
                        sb.append(")");
                    }
                    
                    iterator = dropColumnDefItem.constraintItemList.iterator();
                    dropItemFlag = false;
                    // Dropped constraints read CONSTRAINT x, y; this loop sets dropItemFlag in its
                    // body instead of in the for header.
                    for (; iterator.hasNext(); ) {
                        if (dropItemFlag)
                        {
                            sb.append(", ");
                        }
                        else
                        {
                            sb.append("CONSTRAINT ");
                        }
                        String columnDef = (String)iterator.next();
                        sb.append(columnDef);
                        dropItemFlag = true;
                    }
                } else if (obj instanceof SqlAlterTableAlterColumnItem) {
                    SqlAlterTableAlterColumnItem alterColumnDefItem = (SqlAlterTableAlterColumnItem)obj;
                    sb.append(" MODIFY ");
                    StringBuilder oldBuffer = buffer;
                    buffer = new StringBuilder();
                    formatColumnDef(alterColumnDefItem.columnDef);
                    sb.append(buffer);
                    buffer = oldBuffer;
                } else if (obj instanceof SqlAlterTableAddDefaultItem) {
                    SqlAlterTableAddDefaultItem addDefaultItem = (SqlAlterTableAddDefaultItem)obj;
                    sb.append(" MODIFY ");
                    sb.append(addDefaultItem.columnName);
                    sb.append(" DEFAULT ");
                    StringBuilder oldBuffer = buffer;
                    buffer = new StringBuilder();
                    formatExpr(addDefaultItem.value);
                    // The default text sits inside the quoted procedure argument, so its single
                    // quotes are doubled: a default 'A' is passed on as ''A''.
                    sb.append(buffer.toString().replaceAll("'", "''"));
                    buffer = oldBuffer;
                } else if (obj instanceof SqlAlterTableDropDefaultItem) {
                    SqlAlterTableDropDefaultItem dropDefaultItem = (SqlAlterTableDropDefaultItem)obj;
                    sb.append(" MODIFY ");
                    sb.append(dropDefaultItem.columnName);
                    sb.append(" DEFAULT ");
                    sb.append("null");
                } else {
                    throw new FormaterException("not support statement:" + stmt);
                }
                flag = true;
            }
            // flag is set after each item is formatted, so with two or more items it is true here
            // and the gathered clauses plus the closing )' are written before the final ).
            if (flag) {
                buffer.append(sb);
                buffer.append(")'");
            }
            buffer.append(")");
        } else {
            // When items is null or holds fewer than two entries, the statement is written from
            // stmt.item by formatAlterTableStmtOld.
            formatAlterTableStmtOld(stmt);
        }
    }
    
    /**
     * Writes CREATE [GLOBAL TEMPORARY] TABLE name (columns, constraints) followed by optional
     * NOLOGGING and TABLESPACE clauses, once validateCreateTableStmt has checked the statement.
     */
    @Override
    protected void formatCreateTableStmt(SqlCreateTableStmt stmt) throws FormaterException {
        validateCreateTableStmt(stmt);
        
        buffer.append("CREATE");
        // A table name beginning with GZT, compared case-sensitively, becomes a global temporary
        // table.
        if (stmt.name.startsWith("GZT")) {
            buffer.append(" GLOBAL TEMPORARY");
        }
        buffer.append(" TABLE");
        buffer.append(" ").append(stmt.name);
        buffer.append(" (");
        boolean flag = false;
        Iterator iterator = stmt.columnList.iterator();
        while (iterator.hasNext()) {
            if (flag) {
                buffer.append(", ");
            }
            SqlColumnDef column = (SqlColumnDef)iterator.next();
            formatColumnDef(column);
            flag = true;
        }
        // Constraints follow the columns inside the same parentheses; formatTableConstraintList
        // puts a comma before each one.
        formatTableConstraintList(stmt.constraintList);
        buffer.append(")");
        // Tables that UUTN.isTempTable reports as temporary are created NOLOGGING.
        if (UUTN.isTempTable(stmt.name)) {
            buffer.append(" NOLOGGING ");
        }
        String ts = null;
        // For temporary tables a temp tablespace from options takes precedence; when options is
        // null or gives no tablespace, the statement's own tableSpace is used, and
        // formatTableSpace writes nothing for a null or empty result.
        if ((UUTN.isTempTable(stmt.name)) && (this.options != null)) {
            ts = this.options.getTempTableSpace();
        }
        if (ts == null) {
            ts = stmt.tableSpace;
        }
        formatTableSpace(ts);
    }
    
    /**
     * Writes one table constraint. The name is passed to validConstraintName and, when non-empty,
     * written as CONSTRAINT name; the body then starts with a space, giving CONSTRAINT pk_t
     * PRIMARY KEY (id). A constraint class other than the four handled throws FormaterException.
     */
    protected void formatTableConstraint(SqlTableConstraint constraint) throws FormaterException {
        validConstraintName(constraint.name);
        if ((constraint.name != null) && (constraint.name.length() != 0)) {
            buffer.append("CONSTRAINT ");
            buffer.append(constraint.name);
        }
        if ((constraint instanceof SqlTablePrimaryKey)) {
            SqlTablePrimaryKey primaryKey = (SqlTablePrimaryKey)constraint;
            buffer.append(" PRIMARY KEY (");
            boolean flag = false;
            Iterator iterator = primaryKey.columnList.iterator();
            for (; iterator.hasNext(); flag = true) {
                if (flag) {
                    buffer.append(", ");
                }
                String columnName = (String)iterator.next();
                buffer.append(columnName);
            }
            buffer.append(")");
        } else if ((constraint instanceof SqlTableUnique)) {
            SqlTableUnique unique = (SqlTableUnique)constraint;
            // A clustered unique constraint keeps the CLUSTERED keyword: UNIQUE CLUSTERED (a, b).
            if (unique.clustered) {
                buffer.append(" UNIQUE CLUSTERED (");
            } else {
                buffer.append(" UNIQUE (");
            }
            boolean flag = false;
            Iterator iterator = unique.columnList.iterator();
            for (; iterator.hasNext(); flag = true) {
                if (flag) {
                    buffer.append(", ");
                }
                String columnName = (String)iterator.next();
                buffer.append(columnName);
            }
            buffer.append(")");
        } else if ((constraint instanceof SqlTableForeignKey)) {
            // Foreign keys list the local columns, then REFERENCES with the referenced table and
            // columns, as FOREIGN KEY (a) REFERENCES P (id); both lists keep their stored order.
            SqlTableForeignKey foreignKey = (SqlTableForeignKey)constraint;
            buffer.append(" FOREIGN KEY (");
            boolean flag = false;
            
            Iterator iterator = foreignKey.columnList.iterator();
            for (; iterator.hasNext(); flag = true) {
                if (flag) {
                    buffer.append(", ");
                }
                String columnName = (String)iterator.next();
                buffer.append(columnName);
            }
            
            buffer.append(")");
            
            buffer.append(" REFERENCES ");
            buffer.append(foreignKey.refTableName);
            buffer.append(" (");
            flag = false;
            for (iterator = foreignKey.refColumnList.iterator(); iterator.hasNext(); flag = true) {
                if (flag) {
                    buffer.append(", ");
                }
                String refColumnName = (String)iterator.next();
                buffer.append(refColumnName);
            }
            buffer.append(")");
        } else if ((constraint instanceof SqlTableCheck)) {
            SqlTableCheck check = (SqlTableCheck)constraint;
            buffer.append(" CHECK (");
            // The check expression is formatted with appendBrace false, since the surrounding
            // CHECK ( ) already groups it.
            formatExpr(check.expr, false);
            buffer.append(")");
        } else {
            throw new FormaterException("not support constraint:" + constraint);
        }
    }
    
    /**
     * Writes each constraint preceded by a comma, because its caller here has already written the
     * column list inside the parentheses; an empty collection writes nothing.
     */
    protected final void formatTableConstraintList(Collection constraintList) throws FormaterException {
        Iterator constraintIterator = constraintList.iterator();
        while (constraintIterator.hasNext()) {
            SqlTableConstraint constraint = (SqlTableConstraint)constraintIterator.next();
            
            buffer.append(", ");
            formatTableConstraint(constraint);
        }
    }
    
    /**
     * Appends TABLESPACE name only for a non-null, non-empty name.
     */
    protected final void formatTableSpace(String tableSpace) {
        if ((tableSpace != null) && (tableSpace.length() > 0)) {
            buffer.append(" TABLESPACE ").append(tableSpace);
        }
    }
    
    /**
     * Writes CREATE [UNIQUE] INDEX name ON table (items), where an item may be wrapped in NLSSORT
     * for a Chinese sort order and may be marked DESC. For temporary tables, when options is set,
     * the index gets the configured temp tablespace if there is one, and NOLOGGING.
     */
    @Override
    protected void formatCreateIndexStmt(SqlCreateIndexStmt stmt) throws FormaterException {
        if (stmt.isUnique) {
            buffer.append("CREATE UNIQUE INDEX ");
        }
        // A clustered, non-unique index also gets a plain CREATE INDEX.
        if (stmt.isCluster) {
            buffer.append("CREATE INDEX ");
        }
        if ((!stmt.isCluster) && (!stmt.isUnique)) {
            buffer.append("CREATE INDEX ");
        }
        buffer.append(stmt.indexName);
        buffer.append(" ON ");
        buffer.append(stmt.tableName);
        buffer.append(" (");
        boolean flag = false;
        Iterator iterator = stmt.itemList.iterator();
        while (iterator.hasNext()) {
            if (flag) {
                buffer.append(", ");
            }
            SqlOrderByItem orderByIterm = (SqlOrderByItem)iterator.next();
            // Modes 2, 3 and 4 select SCHINESE_PINYIN_M, SCHINESE_STROKE_M and SCHINESE_RADICAL_M;
            // here the column text is wrapped in double quotes, giving
            // NLSSORT("col",'NLS_SORT=SCHINESE_PINYIN_M') for mode 2. Mode -1 means a plain
            // column.
            if (orderByIterm.chineseOrderByMode != -1) {
                buffer.append("NLSSORT(\"");
                formatExpr(orderByIterm.expr);
                buffer.append("\",'NLS_SORT=");
                if (orderByIterm.chineseOrderByMode == 2) {
                    buffer.append("SCHINESE_PINYIN_M')");
                } else if (orderByIterm.chineseOrderByMode == 3) {
                    buffer.append("SCHINESE_STROKE_M')");
                } else if (orderByIterm.chineseOrderByMode == 4) {
                    buffer.append("SCHINESE_RADICAL_M')");
                }
            } else {
                formatExpr(orderByIterm.expr);
            }
            // Mode 0 writes no direction keyword, so the column sorts ascending by default; any
            // other mode writes DESC.
            if (orderByIterm.mode == 0) {
                DisCardUtil.discard();
            } else {
                buffer.append(" DESC");
            }
            flag = true;
        }
        buffer.append(")");
        // Only when options is set: a temp tablespace is added if one is configured, and NOLOGGING
        // is added either way.
        if ((UUTN.isTempTable(stmt.tableName)) && (this.options != null)) {
            String ts = this.options.getTempTableSpace();
            if ((ts != null) && (ts.length() > 0)) {
                buffer.append(" TABLESPACE ").append(ts);
            }
            buffer.append(" NOLOGGING");
        }
    }
    
    /**
     * Writes one column definition: name, mapped data type, then DEFAULT, NULL or NOT NULL, inline
     * CONSTRAINT name, PRIMARY KEY, UNIQUE and CHECK, in that fixed order. Type names are compared
     * case-insensitively; an unknown type throws FormaterException naming the column and the type.
     */
    @Override
    protected void formatColumnDef(SqlColumnDef column) throws FormaterException {
        buffer.append(column.name);
        buffer.append(" ");
        // CHAR and NCHAR both become CHAR with the char length qualifier, so length 10 gives CHAR
        // (10 char); VARCHAR and VARCHAR2 map the same way to VARCHAR.
        if ((column.dataType.equalsIgnoreCase("CHAR")) || (column.dataType.equalsIgnoreCase("NCHAR"))) {
            buffer.append("CHAR (");
            buffer.append(column.length);
            buffer.append(" char)");
        } else if ((column.dataType.equalsIgnoreCase("VARCHAR")) || (column.dataType.equalsIgnoreCase("VARCHAR2"))) {
            buffer.append("VARCHAR (");
            buffer.append(column.length);
            buffer.append(" char)");
        } else if ((column.dataType.equalsIgnoreCase("NVARCHAR")) || (column.dataType.equalsIgnoreCase("NVARCHAR2"))) {
            // The national varying types keep a plain length, NVARCHAR (10), without the char
            // qualifier.
            buffer.append("NVARCHAR (");
            buffer.append(column.length);
            buffer.append(")");
        } else if ((column.dataType.equalsIgnoreCase("NUMBER")) || (column.dataType.equalsIgnoreCase("DECIMAL"))) {
            // A negative precision yields bare NUMBER; precision 18 and scale 2 give NUMBER (18,
            // 2).
            if (column.precision >= 0) {
                buffer.append("NUMBER (");
                buffer.append(column.precision);
                buffer.append(", ");
                buffer.append(column.scale);
                buffer.append(")");
            } else {
                buffer.append("NUMBER");
            }
        } else if (((column.dataType.equalsIgnoreCase("INT")) && (!column.autoIncrement)) || ((column.dataType.equalsIgnoreCase("INTEGER")) && (!column.autoIncrement))) {
            buffer.append("INT");
        } else if (column.dataType.equalsIgnoreCase("SMALLINT")) {
            buffer.append("SMALLINT");
        } else if ((column.dataType.equalsIgnoreCase("BIGINT")) || (column.dataType.equalsIgnoreCase("LONG"))) {
            buffer.append("BIGINT");
        } else if ((column.dataType.equalsIgnoreCase("DATETIME")) || (column.dataType.equalsIgnoreCase("DATE"))) {
            buffer.append("TIMESTAMP");
        } else if ((column.dataType.equalsIgnoreCase("RAW")) || (column.dataType.equalsIgnoreCase("BINARY")) || (column.dataType.equalsIgnoreCase("LONG RAW")) || (column.dataType.equalsIgnoreCase("VARBINARY"))) {
            buffer.append("RAW (");
            buffer.append(column.length);
            buffer.append(")");
        } else if (column.dataType.equalsIgnoreCase("ROWID")) {
            buffer.append("ROWID");
        } else if (column.dataType.equalsIgnoreCase("BLOB")) {
            buffer.append("BLOB");
        } else if (column.dataType.equalsIgnoreCase("CLOB")) {
            buffer.append("CLOB");
        } else if (column.dataType.equalsIgnoreCase("NCLOB")) {
            buffer.append("NCLOB");
        } else if (column.dataType.equalsIgnoreCase("BFILE")) {
            buffer.append("BLOB");
        } else if (column.dataType.equalsIgnoreCase("BOOLEAN")) {
            buffer.append("BOOLEAN");
        } else if (column.dataType.equalsIgnoreCase("FLOAT")) {
            // FLOAT and DOUBLE take a length only when it is non-zero: length 0 gives FLOAT,
            // length 24 gives FLOAT (24).
            if (column.length != 0) {
                buffer.append("FLOAT (");
                buffer.append(column.length);
                buffer.append(")");
            } else {
                buffer.append("FLOAT");
            }
        } else if (column.dataType.equalsIgnoreCase("DOUBLE")) {
            if (column.length != 0) {
                buffer.append("DOUBLE (");
                buffer.append(column.length);
                buffer.append(")");
            } else {
                buffer.append("DOUBLE");
            }
        } else if ((column.dataType.equalsIgnoreCase("INT") || column.dataType.equalsIgnoreCase("INTEGER")) && (column.autoIncrement))
        {
            buffer.append("INT");
            this.context.put("Identity", column.name);
        } else {
            throw new FormaterException("not support datatype, column name is '" + column.name + "' datatype is '" + column.dataType + "'");
        }
        // The default goes through formatExpr, so literals and function calls get the same dialect
        // rewrites as elsewhere.
        if (column.defaultValueExpr != null) {
            buffer.append(" DEFAULT ");
            formatExpr(column.defaultValueExpr);
        }
        // allowNull has three states: TRUE writes NULL unless the column is a primary key, FALSE
        // writes NOT NULL, and null writes nothing at all.
        if (column.allowNull == Boolean.TRUE) {
            if (!column.isPrimaryKey) {
                buffer.append(" NULL");
            }
        } else if (column.allowNull == Boolean.FALSE) {
            buffer.append(" NOT NULL");
        } else {
            DisCardUtil.discard();
        }
        // An inline constraint name is validated and placed ahead of the PRIMARY KEY, UNIQUE and
        // CHECK keywords written next.
        if ((column.containtName != null) && (column.containtName.length() != 0)) {
            validConstraintName(column.containtName);
            buffer.append(" CONSTRAINT ");
            buffer.append(column.containtName);
        }
        if (column.isPrimaryKey) {
            buffer.append(" PRIMARY KEY");
        }
        if (column.isUnique) {
            buffer.append(" UNIQUE");
        }
        if (column.checkExpr != null) {
            buffer.append(" CHECK (");
            formatExpr(column.checkExpr);
            buffer.append(")");
        }
    }
    
    /**
     * Writes a SELECT, turning row limits into ROWNUM filters, Token catalog names into catalog
     * column names, and SELECT INTO into CREATE TABLE ... AS. The tree is changed while it is
     * printed: items naming a Token catalog column may gain aliases and aggregate arguments are
     * renamed in place, so a second pass over the same tree sees the rewritten names. A percent
     * limit, a distinct value other than 0 or 1, or a hierarchical clause without CONNECT BY
     * throws FormaterException.
     */
    @Override
    protected void formatSelect(SqlSelect select) throws FormaterException {
        // SELECT INTO a new table is written as CREATE TABLE name AS followed by the query.
        if (select.into != null) {
            buffer.append("CREATE TABLE ");
            buffer.append(select.into.new_table);
            buffer.append(" AS ");
        }
        int selectStart = buffer.length();
        // With ORDER BY, GROUP BY or DISTINCT present the query is opened as a subquery. The ROWNUM
        // bound is then applied outside it, to the sorted, grouped or distinct rows. The matching
        // ") WHERE ROWNUM <= n" is written near the end of this method.
        if ((select.limit != null) && ((select.orderBy.size() != 0) || (select.groupBy.size() != 0) || (select.distinct == 1)))
        {
            buffer.append("SELECT * FROM (SELECT ");
        }
        else
        {
            buffer.append("SELECT ");
        }
        // distinct 1 writes DISTINCT and 0 writes nothing; any other value throws.
        if (select.distinct == 1) {
            buffer.append("DISTINCT ");
        } else if (select.distinct == 0) {
            DisCardUtil.discard();
        } else {
            throw new FormaterException("distinct option not support.");
        }
        Iterator iterator = select.selectList.iterator();
        boolean flag = false;
        while (iterator.hasNext()) {
            if (flag) {
                buffer.append(", ");
            }
            SqlSelectItem item = (SqlSelectItem)iterator.next();
            // A bare Token catalog name with no alias, such as Token.KSQL_COL_NAME, gets the
            // token's own value as alias, so the result column keeps the KSQL name while the
            // expression itself is written below as a catalog column such as COLUMN_NAME.
            if ((item.expr instanceof SqlIdentifierExpr)) {
                if ((((SqlIdentifierExpr)item.expr).value.equalsIgnoreCase(Token.KSQL_COL_NAME.value)) && (item.alias == null)) {
                    item.alias = Token.KSQL_COL_NAME.value;
                } else if ((((SqlIdentifierExpr)item.expr).value.equalsIgnoreCase(Token.KSQL_COL_DEFAULT.value)) && (item.alias == null)) {
                    item.alias = Token.KSQL_COL_DEFAULT.value;
                } else if ((((SqlIdentifierExpr)item.expr).value.equalsIgnoreCase(Token.TABNAME.value)) && (item.alias == null)) {
                    item.alias = Token.TABNAME.value;
                } else if ((((SqlIdentifierExpr)item.expr).value.equalsIgnoreCase(Token.KSQL_CREATETIME.value)) && (item.alias == null)) {
                    item.alias = Token.KSQL_CREATETIME.value;
                } else if ((((SqlIdentifierExpr)item.expr).value.equalsIgnoreCase(Token.KSQL_COL_TABNAME.value)) && (item.alias == null)) {
                    item.alias = Token.KSQL_COL_TABNAME.value;
                } else if ((((SqlIdentifierExpr)item.expr).value.equalsIgnoreCase(Token.KSQL_COL_LENGTH.value)) && (item.alias == null)) {
                    item.alias = Token.KSQL_COL_LENGTH.value;
                } else if ((((SqlIdentifierExpr)item.expr).value.equalsIgnoreCase(Token.KSQL_COL_TYPE.value)) && (item.alias == null)) {
                    item.alias = Token.KSQL_COL_TYPE.value;
                } else if ((((SqlIdentifierExpr)item.expr).value.equalsIgnoreCase(Token.KSQL_COL_NULLABLE.value)) && (item.alias == null)) {
                    item.alias = Token.KSQL_COL_NULLABLE.value;
                } else if ((((SqlIdentifierExpr)item.expr).value.equalsIgnoreCase(Token.INDNAME.value)) && (item.alias == null)) {
                    item.alias = Token.INDNAME.value;
                } else if ((((SqlIdentifierExpr)item.expr).value.equalsIgnoreCase(Token.KSQL_CONS_NAME.value)) && (item.alias == null)) {
                    item.alias = Token.KSQL_CONS_NAME.value;
                } else if ((((SqlIdentifierExpr)item.expr).value.equalsIgnoreCase(Token.KSQL_CONS_TABNAME.value)) && (item.alias == null)) {
                    item.alias = Token.KSQL_CONS_TABNAME.value;
                } else if ((((SqlIdentifierExpr)item.expr).value.equalsIgnoreCase(Token.KSQL_CONS_TYPE.value)) && (item.alias == null)) {
                    item.alias = Token.KSQL_CONS_TYPE.value;
                }
            } else if ((item.expr instanceof SqlAggregateExpr)) {
                List TparamList = ((SqlAggregateExpr)item.expr).paramList;
                Iterator paramListItor = TparamList.iterator();
                while (paramListItor.hasNext()) {
                    SqlExpr param = (SqlExpr)paramListItor.next();
                    if ((param instanceof SqlIdentifierExpr)) {
                        if (((SqlIdentifierExpr)param).value.equalsIgnoreCase(Token.KSQL_COL_NAME.value)) {
                            ((SqlIdentifierExpr)param).value = "COLUMN_NAME";
                        } else if (((SqlIdentifierExpr)param).value.equalsIgnoreCase(Token.KSQL_COL_TABNAME.value)) {
                            ((SqlIdentifierExpr)param).value = "TABLE_NAME";
                        } else if (((SqlIdentifierExpr)param).value.equalsIgnoreCase(Token.TABNAME.value)) {
                            ((SqlIdentifierExpr)param).value = "TABLE_NAME";
                        } else if (((SqlIdentifierExpr)param).value.equalsIgnoreCase(Token.INDNAME.value)) {
                            ((SqlIdentifierExpr)param).value = "INDEX_NAME";
                        } else if (((SqlIdentifierExpr)param).value.equalsIgnoreCase(Token.KSQL_CONS_NAME.value)) {
                            ((SqlIdentifierExpr)param).value = "CONSTRAINT_NAME";
                        } else if (((SqlIdentifierExpr)param).value.equalsIgnoreCase(Token.KSQL_CONS_TABNAME.value)) {
                            ((SqlIdentifierExpr)param).value = "TABLE_NAME";
                        } else if (((SqlIdentifierExpr)param).value.equalsIgnoreCase(Token.KSQL_CONS_TYPE.value)) {
                            ((SqlIdentifierExpr)param).value = "CONSTRAINT_TYPE";
                        } else if (((SqlIdentifierExpr)param).value.equalsIgnoreCase(Token.KSQL_COL_DEFAULT.value)) {
                            ((SqlIdentifierExpr)param).value = "DATA_DEFAULT";
                        } else if (((SqlIdentifierExpr)param).value.equalsIgnoreCase(Token.KSQL_COL_NULLABLE.value)) {
                            ((SqlIdentifierExpr)param).value = "NULLABLE";
                        } else if (((SqlIdentifierExpr)param).value.equalsIgnoreCase(Token.KSQL_COL_LENGTH.value)) {
                            ((SqlIdentifierExpr)param).value = "DATA_LENGTH";
                        } else if (((SqlIdentifierExpr)param).value.equalsIgnoreCase(Token.KSQL_COL_TYPE.value)) {
                            ((SqlIdentifierExpr)param).value = "DATA_TYPE";
                        }
                    }
                }
            }
            // Without an alias the expression is written with appendBrace false. Catalog names
            // with a null alias were given one above, so the renaming in this branch is reached
            // only by catalog names whose alias is an empty string; every other item is formatted
            // as is.
            if ((item.alias == null) || (item.alias.length() == 0)) {
                if ((item.expr instanceof SqlIdentifierExpr)) {
                    if (((SqlIdentifierExpr)item.expr).value.equalsIgnoreCase(Token.KSQL_COL_NAME.value)) {
                        SqlIdentifierExpr columnNameExpr = new SqlIdentifierExpr();
                        columnNameExpr.value = "COLUMN_NAME";
                        formatExpr(columnNameExpr, false);
                    } else if (((SqlIdentifierExpr)item.expr).value.equalsIgnoreCase(Token.TABNAME.value)) {
                        SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
                        tableNameExpr.value = "TABLE_NAME";
                        formatExpr(tableNameExpr, false);
                    } else if (((SqlIdentifierExpr)item.expr).value.equalsIgnoreCase(Token.KSQL_CREATETIME.value)) {
                        SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
                        tableNameExpr.value = "CREATE_TIME";
                        formatExpr(tableNameExpr, false);
                    } else if (((SqlIdentifierExpr)item.expr).value.equalsIgnoreCase(Token.INDNAME.value)) {
                        SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
                        tableNameExpr.value = "INDEX_NAME";
                        formatExpr(tableNameExpr, false);
                    } else if (((SqlIdentifierExpr)item.expr).value.equalsIgnoreCase(Token.KSQL_CONS_NAME.value)) {
                        SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
                        tableNameExpr.value = "CONSTRAINT_NAME";
                        formatExpr(tableNameExpr, false);
                    } else if (((SqlIdentifierExpr)item.expr).value.equalsIgnoreCase(Token.KSQL_CONS_TABNAME.value)) {
                        SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
                        tableNameExpr.value = "TABLE_NAME";
                        formatExpr(tableNameExpr, false);
                    } else if (((SqlIdentifierExpr)item.expr).value.equalsIgnoreCase(Token.KSQL_CONS_TYPE.value)) {
                        SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
                        tableNameExpr.value = "CONSTRAINT_TYPE";
                        formatExpr(tableNameExpr, false);
                    } else if (((SqlIdentifierExpr)item.expr).value.equalsIgnoreCase(Token.KSQL_COL_DEFAULT.value)) {
                        SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
                        tableNameExpr.value = "DATA_DEFAULT";
                        formatExpr(tableNameExpr, false);
                    } else if (((SqlIdentifierExpr)item.expr).value.equalsIgnoreCase(Token.KSQL_COL_NULLABLE.value)) {
                        SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
                        tableNameExpr.value = "NULLABLE";
                        formatExpr(tableNameExpr, false);
                    } else {
                        formatExpr(item.expr, false);
                    }
                } else {
                    formatExpr(item.expr, false);
                }
            } else {
                // With an alias, a catalog name is swapped for its catalog column and the
                // uppercased alias follows, so Token.KSQL_COL_NAME aliased n is written
                // COLUMN_NAME N.
                if ((item.expr instanceof SqlIdentifierExpr)) {
                    if (((SqlIdentifierExpr)item.expr).value.equalsIgnoreCase(Token.KSQL_COL_NAME.value)) {
                        SqlIdentifierExpr columnNameExpr = new SqlIdentifierExpr();
                        columnNameExpr.value = "COLUMN_NAME";
                        formatExpr(columnNameExpr);
                    } else if (((SqlIdentifierExpr)item.expr).value.equalsIgnoreCase(Token.TABNAME.value)) {
                        SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
                        tableNameExpr.value = "TABLE_NAME";
                        formatExpr(tableNameExpr);
                    } else if (((SqlIdentifierExpr)item.expr).value.equalsIgnoreCase(Token.KSQL_COL_TABNAME.value)) {
                        SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
                        tableNameExpr.value = "TABLE_NAME";
                        formatExpr(tableNameExpr);
                    } else if (((SqlIdentifierExpr)item.expr).value.equalsIgnoreCase(Token.KSQL_CREATETIME.value)) {
                        SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
                        tableNameExpr.value = "CREATE_TIME";
                        formatExpr(tableNameExpr);
                    } else if (((SqlIdentifierExpr)item.expr).value.equalsIgnoreCase(Token.INDNAME.value)) {
                        SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
                        tableNameExpr.value = "INDEX_NAME";
                        formatExpr(tableNameExpr);
                    } else if (((SqlIdentifierExpr)item.expr).value.equalsIgnoreCase(Token.KSQL_CONS_NAME.value)) {
                        SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
                        tableNameExpr.value = "CONSTRAINT_NAME";
                        formatExpr(tableNameExpr);
                    } else if (((SqlIdentifierExpr)item.expr).value.equalsIgnoreCase(Token.KSQL_CONS_TABNAME.value)) {
                        SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
                        tableNameExpr.value = "TABLE_NAME";
                        formatExpr(tableNameExpr);
                    } else if (((SqlIdentifierExpr)item.expr).value.equalsIgnoreCase(Token.KSQL_CONS_TYPE.value)) {
                        SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
                        tableNameExpr.value = "CONSTRAINT_TYPE";
                        formatExpr(tableNameExpr);
                    } else if (((SqlIdentifierExpr)item.expr).value.equalsIgnoreCase(Token.KSQL_COL_DEFAULT.value)) {
                        SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
                        tableNameExpr.value = "DATA_DEFAULT";
                        formatExpr(tableNameExpr);
                    } else if (((SqlIdentifierExpr)item.expr).value.equalsIgnoreCase(Token.KSQL_COL_NULLABLE.value)) {
                        SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
                        tableNameExpr.value = "NULLABLE";
                        formatExpr(tableNameExpr);
                    } else if (((SqlIdentifierExpr)item.expr).value.equalsIgnoreCase(Token.KSQL_COL_TYPE.value)) {
                        SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
                        tableNameExpr.value = "DATA_TYPE";
                        formatExpr(tableNameExpr);
                    } else if (((SqlIdentifierExpr)item.expr).value.equalsIgnoreCase(Token.KSQL_COL_LENGTH.value)) {
                        SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
                        tableNameExpr.value = "DATA_LENGTH";
                        formatExpr(tableNameExpr);
                    } else {
                        formatExpr(item.expr);
                    }
                } else {
                    formatExpr(item.expr);
                }
                buffer.append(" ");
                // Aliases here are always uppercased and follow the expression after a space, with
                // no AS keyword.
                buffer.append(item.alias.toUpperCase());
            }
            flag = true;
        }
        // A query without a FROM source selects from DUAL, so SELECT 1 becomes SELECT 1 FROM DUAL.
        if (select.tableSource != null) {
            buffer.append(" FROM ");
            formatTableSource(select.tableSource);
        } else {
            buffer.append(" FROM DUAL");
        }
        boolean whereFlag = false;
        if (select.condition != null) {
            buffer.append(" WHERE ");
            formatExpr(select.condition);
            whereFlag = true;
        }
        // With no ORDER BY, GROUP BY or DISTINCT the limit is merged into the WHERE clause: limit
        // 10 with no condition gives WHERE ROWNUM <= 10, and with a condition c it gives WHERE c
        // AND ROWNUM <= 10.
        if ((select.limit != null) && (select.orderBy.size() == 0) && (select.groupBy.size() == 0) && (select.distinct != 1)) {
            if (!whereFlag) {
                buffer.append(" WHERE ROWNUM <= ");
            } else {
                buffer.append(" AND ROWNUM <= ");
            }
            // The bound includes the offset, because the rows to be skipped must also be fetched
            // before the outer BETWEEN filter drops them: offset 5 with rowCount 10 gives ROWNUM
            // <= 15.
            buffer.append(select.limit.rowCount + select.limit.offset);
            // A percent limit throws, after the bound has already been written into buffer.
            if (select.limit.type == SqlSelectLimit.Percent) {
                throw new FormaterException("Not support");
            }
            whereFlag = true;
        }
        
        // START WITH is optional and CONNECT BY is required; a hierarchical clause with no connect
        // condition throws.
        if (select.hierarchicalQueryClause != null) {
            if (select.hierarchicalQueryClause.startWithCondition != null) {
                buffer.append(" START WITH ");
                formatExpr(select.hierarchicalQueryClause.startWithCondition);
            }
            if (select.hierarchicalQueryClause.connectByCondition == null) {
                throw new FormaterException("connectByCondition is null");
            }
            buffer.append(" CONNECT BY ");
            formatExpr(select.hierarchicalQueryClause.connectByCondition);
        }
        if (select.groupBy.size() != 0) {
            buffer.append(" GROUP BY ");
            // WITH ROLLUP is written as GROUP BY ROLLUP(a, b).
            if (select.hasWithRollUp) {
                buffer.append("ROLLUP(");
            }
            flag = false;
            for (iterator = select.groupBy.iterator(); iterator.hasNext(); flag = true) {
                if (flag) {
                    buffer.append(", ");
                }
                SqlExpr expr = (SqlExpr)iterator.next();
                formatExpr(expr);
            }
            if (select.hasWithRollUp) {
                buffer.append(")");
            }
        }
        if (select.having != null) {
            buffer.append(" HAVING ");
            formatExpr(select.having);
        }
        if (select.orderBy.size() != 0) {
            buffer.append(" ORDER BY ");
            flag = false;
            for (iterator = select.orderBy.iterator(); iterator.hasNext(); flag = true) {
                if (flag) {
                    buffer.append(", ");
                }
                SqlOrderByItem orderByIterm = (SqlOrderByItem)iterator.next();
                // Chinese sort modes wrap the expression as NLSSORT(expr,'NLS_SORT=...'), without
                // the double quotes the index form adds; mode 0 writes ASC and any other mode
                // DESC, so every ORDER BY item carries an explicit direction.
                if (orderByIterm.chineseOrderByMode != -1) {
                    buffer.append("NLSSORT(");
                    
                    formatExpr(orderByIterm.expr);
                    buffer.append(",'NLS_SORT=");
                    if (orderByIterm.chineseOrderByMode == 2) {
                        buffer.append("SCHINESE_PINYIN_M')");
                    } else if (orderByIterm.chineseOrderByMode == 3) {
                        buffer.append("SCHINESE_STROKE_M')");
                    } else if (orderByIterm.chineseOrderByMode == 4) {
                        buffer.append("SCHINESE_RADICAL_M')");
                    }
                } else {
                    formatExpr(orderByIterm.expr);
                }
                if (orderByIterm.mode == 0) {
                    buffer.append(" ASC");
                } else {
                    buffer.append(" DESC");
                }
            }
            if ((select.distinct != 1) && (select.limit != null) && (select.groupBy.size() == 0)) {
                DisCardUtil.discard();
            }
        }
        // Closes the subquery opened at the top, so limit 10 with ORDER BY a gives SELECT * FROM
        // (SELECT ... ORDER BY a ASC) WHERE ROWNUM <= 10.
        if ((select.limit != null) && ((select.groupBy.size() != 0) || (select.orderBy.size() != 0) || (select.distinct == 1))) {
            if (select.limit != null) {
                buffer.append(") WHERE ROWNUM <= ");
                buffer.append(select.limit.rowCount + select.limit.offset);
                if (select.limit.type == SqlSelectLimit.Percent) {
                    throw new FormaterException("Not support");
                }
            }
        }
        // an offset is applied by numbering the rows and filtering on that number
        if ((select.limit != null) && (select.limit.offset != 0)) {
            // The prefix is inserted where this SELECT began, so text written before it stays
            // outside. Rows kept run from offset + 1 to offset + rowCount:
            // offset 20 and rowCount 10 give ROWNUM <= 30 inside and rownum_r BETWEEN 21 AND 30
            // outside.
            buffer.insert(selectStart, "SELECT * FROM ( SELECT rownum_t.*,ROWNUM as rownum_r FROM ( ");
            // rownum_t is the limited query, rownum_r the row number given to each of its rows,
            // and rownum_t2 the numbered set filtered by BETWEEN; an offset of 0 skips this
            // wrapper and leaves only the ROWNUM bound.
            buffer.append(")  rownum_t) rownum_t2 WHERE rownum_t2.rownum_r BETWEEN ").append(select.limit.offset + 1).append(" AND ").append(select.limit.rowCount + select.limit.offset);
        }
    }
    
    /**
     * Writes a FROM source: a named table, with Token catalog names mapped to catalog views; a
     * join, written recursively from left to right; or a parenthesised subquery with its alias. A
     * null source writes nothing, and any other source class throws.
     */
    @Override
    protected void formatTableSource(SqlTableSourceBase tableSource) throws FormaterException {
        if (tableSource == null) {
            return;
        }
        if ((tableSource instanceof SqlTableSource)) {
            SqlTableSource simpleTableSource = (SqlTableSource)tableSource;
            // Token.USERTABLES becomes a subquery over USER_OBJECTS listing tables and views with
            // TABLE_NAME and CREATE_TIME columns, the names formatIdentifierExpr gives
            // Token.TABNAME and Token.KSQL_CREATETIME.
            if (simpleTableSource.name.equalsIgnoreCase(Token.USERTABLES.value)) {
                buffer.append("(SELECT OBJECT_NAME TABLE_NAME,CREATED CREATE_TIME FROM USER_OBJECTS WHERE OBJECT_TYPE='TABLE' OR OBJECT_TYPE='VIEW')");
            } else if (simpleTableSource.name.equalsIgnoreCase(Token.USERCOLUMNS.value)) {
                buffer.append("USER_TAB_COLUMNS");
            } else if (simpleTableSource.name.equalsIgnoreCase(Token.TABLECOLUMNDEFAULTVALUE.value)) {
                buffer.append("USER_TAB_COLUMNS");
            } else if (simpleTableSource.name.equalsIgnoreCase(Token.SYSINDEXES.value)) {
                buffer.append("USER_INDEXES");
            } else if (simpleTableSource.name.equalsIgnoreCase(Token.SYSCONSTRAINTS.value)) {
                buffer.append("USER_CONSTRAINTS");
            } else {
                buffer.append(simpleTableSource.name);
            }
            // Table aliases are uppercased, the same as aliases of select items.
            if ((simpleTableSource.alias != null) && (simpleTableSource.alias.length() != 0)) {
                buffer.append(" ");
                buffer.append(simpleTableSource.alias.toUpperCase());
            }
            // A holdlock hint, in any case, appends FOR UPDATE right after the table name and
            // alias; any other locking hint is dropped.
            if ((simpleTableSource.lockingHint != null) &&
                    (simpleTableSource.lockingHint.length() > 0) && ("holdlock".equalsIgnoreCase(simpleTableSource.lockingHint))) {
                buffer.append(" FOR UPDATE");
            }
        } else if ((tableSource instanceof SqlJoinedTableSource)) {
            SqlJoinedTableSource joinedTable = (SqlJoinedTableSource)tableSource;
            // Joins are written as left operand, join keyword, right operand, then ON condition;
            // nested joins recurse, so (A JOIN B) JOIN C comes out flat as A INNER JOIN B ON ...
            // INNER JOIN C ON ....
            formatTableSource(joinedTable.left);
            switch (joinedTable.joinType) {
                case SqlJoinedTableSource.CommaJoin:
                    // A comma join writes A, B; an ON condition, if the join has one, is still
                    // appended after the right side.
                    buffer.append(", ");
                    break;
                case SqlJoinedTableSource.InnerJoin:
                    buffer.append(" INNER JOIN ");
                    break;
                case SqlJoinedTableSource.LeftOuterJoin:
                    buffer.append(" LEFT OUTER JOIN ");
                    break;
                case SqlJoinedTableSource.RightOuterJoin:
                    buffer.append(" RIGHT OUTER JOIN ");
                    break;
                case SqlJoinedTableSource.FullOuterJoin:
                    buffer.append(" FULL OUTER JOIN ");
                    break;
                // A join type outside the five handled throws FormaterException.
                default:
                    throw new FormaterException("error");
            }
            formatTableSource(joinedTable.right);
            if (joinedTable.condition != null) {
                buffer.append(" ON ");
                formatExpr(joinedTable.condition);
            }
        } else if ((tableSource instanceof SqlSubQueryTableSource)) {
            SqlSubQueryTableSource subQueryTableSource = (SqlSubQueryTableSource)tableSource;
            // The subquery is written by formatSelectBase inside parentheses, followed by the
            // uppercased alias when there is one.
            buffer.append("(");
            formatSelectBase(subQueryTableSource.subQuery);
            buffer.append(")");
            if (tableSource.alias != null) {
                buffer.append(" ");
                buffer.append(tableSource.alias.toUpperCase());
            }
        } else {
            throw new FormaterException("not support tableSource:" + tableSource);
        }
    }
    
    /**
     * Writes a date-time literal as TO_DATE('text', 'format') with zero-padded fields, choosing
     * the format by timeType: TIMESTAMP uses YYYY-MM-DD HH24:MI:SS, DATE uses YYYY-MM-DD and TIME
     * uses HH24:MI:SS.
     */
    @Override
    protected void formatDateTimeExpr(SqlDateTimeExpr expr) throws FormaterException {
        buffer.append("TO_DATE(\'");
        if (expr.timeType() == SqlDateTimeExpr.TIMESTAMP) {
            // Each field below 10 gets one leading zero, so month 3 is written 03 and minute 7 is
            // 07; the year is padded only when below 10, so year 5 becomes 05.
            buffer.append(expr.getYear() < 10 ? "0" : "");
            buffer.append(expr.getYear());
            buffer.append(expr.getMonth() < 10 ? "-0" : "-");
            buffer.append(expr.getMonth());
            buffer.append(expr.getDate() < 10 ? "-0" : "-");
            buffer.append(expr.getDate());
            
            buffer.append(expr.getHour() < 10 ? " 0" : " ");
            buffer.append(expr.getHour());
            buffer.append(expr.getMinute() < 10 ? ":0" : ":");
            buffer.append(expr.getMinute());
            buffer.append(expr.getSecond() < 10 ? ":0" : ":");
            buffer.append(expr.getSecond());
            
            buffer.append("\', \'YYYY-MM-DD HH24:MI:SS\')");
        } else if (expr.timeType() == SqlDateTimeExpr.DATE) {
            buffer.append(expr.getYear() < 10 ? "0" : "");
            buffer.append(expr.getYear());
            buffer.append(expr.getMonth() < 10 ? "-0" : "-");
            buffer.append(expr.getMonth());
            buffer.append(expr.getDate() < 10 ? "-0" : "-");
            buffer.append(expr.getDate());
            
            buffer.append("\', \'YYYY-MM-DD")
                    .append("\')");
        } else if (expr.timeType() == SqlDateTimeExpr.TIME) {
            // A TIME value writes only the hour, minute and second fields, padded the same way.
            buffer.append(expr.getHour() < 10 ? "0" : "");
            buffer.append(expr.getHour());
            buffer.append(expr.getMinute() < 10 ? ":0" : ":");
            buffer.append(expr.getMinute());
            buffer.append(expr.getSecond() < 10 ? ":0" : ":");
            buffer.append(expr.getSecond());
            
            buffer.append("\', \'HH24:MI:SS\')");
        }
    }
    
    /**
     * Writes a CASE expression: the simple form with a value becomes DECODE(value, when1, then1,
     * ..., else), while the searched form stays CASE WHEN ... THEN ... ELSE ... END.
     */
    @Override
    protected void formatCaseExpr(SqlCaseExpr expr) throws FormaterException {
        if (expr.valueExpr != null) {
            // For example CASE x WHEN 1 THEN 'a' ELSE 'b' END becomes DECODE(x, 1, 'a', 'b');
            // without ELSE the trailing default argument is left out.
            buffer.append("DECODE(");
            
            formatExpr(expr.valueExpr);
            
            Iterator iterator = expr.itemList.iterator();
            while (iterator.hasNext()) {
                buffer.append(", ");
                SqlCaseItem caseItem = (SqlCaseItem)iterator.next();
                formatExpr(caseItem.conditionExpr);
                buffer.append(", ");
                formatExpr(caseItem.valueExpr);
            }
            if (expr.elseExpr != null) {
                buffer.append(", ");
                formatExpr(expr.elseExpr);
            }
            buffer.append(")");
        } else {
            // Each item adds WHEN condition THEN value in list order; ELSE is written only when
            // elseExpr is set.
            buffer.append("CASE ");
            Iterator iterator = expr.itemList.iterator();
            while (iterator.hasNext()) {
                buffer.append(" WHEN ");
                SqlCaseItem caseItem = (SqlCaseItem)iterator.next();
                formatExpr(caseItem.conditionExpr);
                buffer.append(" THEN ");
                formatExpr(caseItem.valueExpr);
            }
            if (expr.elseExpr != null) {
                buffer.append(" ELSE ");
                formatExpr(expr.elseExpr);
            }
            
            buffer.append(" END");
        }
    }
    
    /**
     * Function calls are not written here: the name is looked up as a KSQLFunctionType, and the
     * KSQLFunction built by FunctionFactory is handed the expression and this formatter to write
     * the call.
     */
    @Override
    protected void formatMethodInvokeExpr(SqlMethodInvokeExpr expr) throws FormaterException {
        // An owner expression is written first, followed by a dot.
        if (expr.owner != null) {
            formatExpr(expr.owner);
            buffer.append('.');
        }
        // Uppercasing with Locale.ENGLISH keeps the lookup independent of the default locale; a
        // name unknown to KSQLFunctionType throws FormaterException quoting the uppercased name.
        String methodNameI = expr.methodName.toUpperCase(Locale.ENGLISH);
        KSQLFunctionType ksqlFunctionType = KSQLFunctionType.functionNameOf(methodNameI);
        if (ksqlFunctionType == null) {
            throw new FormaterException("not support this function [" + methodNameI + "]");
        }
        KSQLFunction function = FunctionFactory.build(20, ksqlFunctionType);
        function.execute(expr, this);
    }
    
    /**
     * Writes a binary operation. Operators needing a special shape, namely MOD, IS NULL, string
     * concatenation, OR chains, equality, dot, ESCAPE and AS, are handled first and return early;
     * all others fall through to the generic left op right form, parenthesised when appendBrace is
     * true.
     */
    @Override
    protected void formatBinaryOpExpr(SqlBinaryOpExpr expr, boolean appendBrace) throws FormaterException {
        // MOD is written as a function call, so a MOD b becomes MOD(a, b), never parenthesised.
        if (expr.operator == SqlBinaryOpExpr.Mod) {
            buffer.append("MOD(");
            formatExpr(expr.left);
            buffer.append(", ");
            formatExpr(expr.right);
            buffer.append(")");
            return;
        }
        
        // IS and IS NOT ignore the right operand and always test for null: x IS y becomes (x IS
        // NULL).
        if (expr.operator == SqlBinaryOpExpr.Is) {
            buffer.append("(");
            formatExpr(expr.left);
            buffer.append(" IS NULL)");
            return;
        }
        if (expr.operator == SqlBinaryOpExpr.IsNot) {
            buffer.append("(");
            formatExpr(expr.left);
            buffer.append(" IS NOT NULL)");
            return;
        }
        
        // "+" on character operands becomes string concatenation
        if (expr.operator == SqlBinaryOpExpr.Add) {
            // A character literal on either side makes + a concatenation, so 'A' + name becomes
            // 'A' || name.
            if (((expr.left instanceof SqlCharExpr)) || ((expr.left instanceof SqlNCharExpr)) || ((expr.right instanceof SqlCharExpr)) || ((expr.right instanceof SqlNCharExpr))) {
                formatExpr(expr.left);
                buffer.append(" || ");
                formatExpr(expr.right);
                return;
            }
            // Concatenation is also chosen when the left side is one of these string functions;
            // the name is compared case-sensitively, so a lowercase upper(...) call falls through
            // to the later checks.
            if ((expr.left instanceof SqlMethodInvokeExpr)) {
                SqlMethodInvokeExpr funcExpr = (SqlMethodInvokeExpr)expr.left;
                if ((funcExpr.methodName.equals("CHAR")) || (funcExpr.methodName.equals("LTRIM")) || (funcExpr.methodName.equals("RTRIM")) || (funcExpr.methodName.equals("LCASE")) || (funcExpr.methodName.equals("LOWER")) || (funcExpr.methodName.equals("UPPER")) || (funcExpr.methodName.equals("UCASE")) || (funcExpr.methodName.equals("SUBSTR"))) {
                    formatExpr(expr.left);
                    buffer.append(" || ");
                    formatExpr(expr.right);
                    return;
                }
            }
            // On the right side, only a CHAR call forces concatenation.
            if ((expr.right instanceof SqlMethodInvokeExpr)) {
                SqlMethodInvokeExpr funcExpr = (SqlMethodInvokeExpr)expr.right;
                if (funcExpr.methodName.equals("CHAR")) {
                    formatExpr(expr.left);
                    buffer.append(" || ");
                    formatExpr(expr.right);
                    return;
                }
            }
            // One level of nesting is also inspected: ('A' + x) + y becomes concatenation because
            // the inner operation has a literal operand. Anything else, such as two columns added,
            // stays the arithmetic + of the generic path.
            if ((expr.left instanceof SqlBinaryOpExpr)) {
                SqlBinaryOpExpr binaryOpExpr = (SqlBinaryOpExpr)expr.left;
                if (((binaryOpExpr.left instanceof SqlCharExpr)) || ((binaryOpExpr.left instanceof SqlNCharExpr)) || ((binaryOpExpr.right instanceof SqlCharExpr)) || ((binaryOpExpr.right instanceof SqlNCharExpr))) {
                    formatExpr(expr.left);
                    buffer.append(" || ");
                    formatExpr(expr.right);
                    return;
                }
            }
            if ((expr.right instanceof SqlBinaryOpExpr)) {
                SqlBinaryOpExpr binaryOpExpr = (SqlBinaryOpExpr)expr.right;
                if (((binaryOpExpr.left instanceof SqlCharExpr)) || ((binaryOpExpr.left instanceof SqlNCharExpr)) || ((binaryOpExpr.right instanceof SqlCharExpr)) || ((binaryOpExpr.right instanceof SqlNCharExpr))) {
                    formatExpr(expr.left);
                    buffer.append(" || ");
                    formatExpr(expr.right);
                    return;
                }
            }
        }
        // OR chains are walked iteratively to avoid deep recursion
        if (expr.operator == SqlBinaryOpExpr.BooleanOr) {
            if (appendBrace) {
                buffer.append("(");
            }
            // The list holds right operands still to be written. For ((a OR b) OR c): c is pushed
            // and the walk moves to a OR b, writes a OR, then b, pops c and writes OR c, giving a
            // OR b OR c without one recursive call per OR.
            List list = new ArrayList();
            SqlExpr sqlExpr = expr;
            for (;;) {
                if ((sqlExpr == null) && (list.isEmpty()))
                {
                    break;
                }
                while (sqlExpr != null)
                {
                    if (!(sqlExpr instanceof SqlBinaryOpExpr)) {
                        formatExpr(sqlExpr);
                        sqlExpr = null;
                    } else {
                        SqlBinaryOpExpr sqlBExpr = (SqlBinaryOpExpr)sqlExpr;
                        if (sqlBExpr.operator == SqlBinaryOpExpr.BooleanOr) {
                            // A left operand that is itself an OR is descended into, with its
                            // right side deferred; any other left operand is written at once and
                            // the walk continues down the right side, which covers right-nested
                            // chains.
                            if ((sqlBExpr.left instanceof SqlBinaryOpExpr)) {
                                SqlBinaryOpExpr binaryOpLeft = (SqlBinaryOpExpr)sqlBExpr.left;
                                if (binaryOpLeft.operator == SqlBinaryOpExpr.BooleanOr) {
                                    list.add(sqlBExpr.right);
                                    sqlExpr = binaryOpLeft;
                                } else {
                                    formatExpr(binaryOpLeft);
                                    buffer.append(" OR ");
                                    sqlExpr = sqlBExpr.right;
                                }
                            } else {
                                formatExpr(sqlBExpr.left);
                                buffer.append(" OR ");
                                sqlExpr = sqlBExpr.right;
                            }
                        } else {
                            formatExpr(sqlExpr);
                            sqlExpr = null;
                        }
                    }
                }
                // Deferred right operands come off the end of the list, last in first out, so they
                // appear in source order after the left chain.
                if (!list.isEmpty()) {
                    buffer.append(" OR ");
                    sqlExpr = (SqlExpr)list.remove(list.size() - 1);
                }
            }
            if (appendBrace) {
                buffer.append(")");
            }
            return;
        }
        // Equality is never parenthesised, whatever appendBrace says.
        if (expr.operator == SqlBinaryOpExpr.Equality) {
            formatExpr(expr.left);
            buffer.append(" = ");
            // When isToUpperCaseExpr accepts the left identifier and the right side is a literal,
            // the toUpperCase flag makes formatChar uppercase the literal, so col = 'abc' becomes
            // col = 'ABC'; the flag is reset to null right after so later literals keep their
            // case.
            if (((expr.left instanceof SqlIdentifierExpr)) && (isToUpperCaseExpr((SqlIdentifierExpr)expr.left)) && ((expr.right instanceof SqlCharExpr))) {
                this.context.put("toUpperCase", "toUpperCase");
                formatChar((SqlCharExpr)expr.right);
                this.context.put("toUpperCase", null);
            } else {
                formatExpr(expr.right);
            }
            return;
        }
        // Dot joins qualifier and name with no spaces, as T.COL.
        if (expr.operator == SqlBinaryOpExpr.Dot) {
            formatExpr(expr.left);
            buffer.append(".");
            formatExpr(expr.right);
            return;
        }
        // While this flag is true, any generic binary operation formatted inside the two sides
        // writes its own left operand with appendBrace false; it is set back to false afterwards.
        if (expr.operator == SqlBinaryOpExpr.Escape) {
            formaterContext.setProperty("binaryOpWithEscape", "true");
            formatExpr(expr.left, false);
            buffer.append(" ESCAPE ");
            formatExpr(expr.right, false);
            formaterContext.setProperty("binaryOpWithEscape", "false");
            return;
        }
        // An alias after AS is uppercased whether it came as an identifier or as quoted text; a
        // literal alias loses its quotes, so x AS 'n' becomes x AS N.
        if (expr.operator == SqlBinaryOpExpr.As) {
            formatExpr(expr.left);
            buffer.append(" AS ");
            if ((expr.right instanceof SqlIdentifierExpr)) {
                String alias = ((SqlIdentifierExpr)expr.right).value.toUpperCase();
                buffer.append(alias);
            } else if ((expr.right instanceof SqlCharExpr)) {
                String alias = ((SqlCharExpr)expr.right).text.toUpperCase();
                buffer.append(alias);
            } else if ((expr.right instanceof SqlNCharExpr)) {
                String alias = ((SqlNCharExpr)expr.right).text.toUpperCase();
                buffer.append(alias);
            } else {
                formatExpr(expr.right);
            }
            return;
        }
        if (appendBrace) {
            buffer.append("(");
        }
        // Reads the flag set by the ESCAPE branch; a missing property parses as false.
        String binaryOpWithEscapeS = (String)formaterContext.getProperty("binaryOpWithEscape");
        boolean binaryOpWithEscape = Boolean.parseBoolean(binaryOpWithEscapeS);
        if (binaryOpWithEscape) {
            formatExpr(expr.left, false);
        } else {
            formatExpr(expr.left);
        }
        switch (expr.operator) {
            case SqlBinaryOpExpr.Assignment:
                buffer.append(" = ");
                break;
            case SqlBinaryOpExpr.Equality:
                buffer.append(" = ");
                break;
            case SqlBinaryOpExpr.LessThanOrGreater:
                buffer.append(" <> ");
                break;
            case SqlBinaryOpExpr.GreaterThan:
                buffer.append(" > ");
                break;
            case SqlBinaryOpExpr.GreaterThanOrEqual:
                buffer.append(" >= ");
                break;
            case SqlBinaryOpExpr.LessThan:
                buffer.append(" < ");
                break;
            case SqlBinaryOpExpr.LessThanOrEqual:
                buffer.append(" <= ");
                break;
            case SqlBinaryOpExpr.NotEqual:
                buffer.append(" != ");
                break;
            case SqlBinaryOpExpr.NotLessThan:
                buffer.append(" !< ");
                break;
            case SqlBinaryOpExpr.NotGreaterThan:
                buffer.append(" !> ");
                break;
            // All three operator codes in this case write LIKE.
            case 44: case 18: case 45:
                buffer.append(" LIKE ");
                // As with equality, a literal pattern after a column accepted by isToUpperCaseExpr
                // is uppercased; this path returns early, so it closes the brace itself before
                // leaving.
                if (((expr.left instanceof SqlIdentifierExpr)) && (isToUpperCaseExpr((SqlIdentifierExpr)expr.left)) && ((expr.right instanceof SqlCharExpr))) {
                    this.context.put("toUpperCase", "toUpperCase");
                    formatChar((SqlCharExpr)expr.right);
                    this.context.put("toUpperCase", null);
                    if (appendBrace) {
                        buffer.append(")");
                    }
                    return;
                }
                break;
            // NotLike and code 46 both write NOT LIKE, without the uppercasing applied to LIKE.
            case SqlBinaryOpExpr.NotLike: case 46:
                buffer.append(" NOT LIKE ");
                break;
            case SqlBinaryOpExpr.Union:
                buffer.append(" UNION ");
                break;
            case SqlBinaryOpExpr.BooleanAnd:
                buffer.append(" AND ");
                break;
            case SqlBinaryOpExpr.BooleanOr:
                buffer.append(" OR ");
                break;
            case SqlBinaryOpExpr.Divide:
                buffer.append(" / ");
                break;
            case SqlBinaryOpExpr.Multiply:
                buffer.append(" * ");
                break;
            // Modulus and the three bitwise operators have no output form here and throw.
            case SqlBinaryOpExpr.Modulus:
                throw new FormaterException("not support");
            case SqlBinaryOpExpr.BitwiseOr:
                throw new FormaterException("not support");
            case SqlBinaryOpExpr.BitwiseAnd:
                throw new FormaterException("not support");
            case SqlBinaryOpExpr.BitwiseXor:
                throw new FormaterException("not support");
            case SqlBinaryOpExpr.Add:
                buffer.append(" + ");
                break;
            case SqlBinaryOpExpr.Subtract:
                buffer.append(" - ");
                break;
            case SqlBinaryOpExpr.Concat:
                buffer.append(" || ");
                break;
            case SqlBinaryOpExpr.Mod:
                buffer.append(" % ");
                break;
            case SqlBinaryOpExpr.Dot:
                buffer.append(".");
                break;
            case SqlBinaryOpExpr.RightShift:
                buffer.append(" >> ");
                break;
            case SqlBinaryOpExpr.As:
                buffer.append(" AS ");
                break;
            default:
                throw new FormaterException("not support");
        }
        // The right operand always uses the default formatExpr overload, even while the ESCAPE
        // flag is set.
        formatExpr(expr.right);
        if (appendBrace) {
            buffer.append(")");
        }
    }
    
    /**
     * Writes PRIOR followed by the identifier as stored, without the catalog-name mapping
     * formatIdentifierExpr applies.
     */
    @Override
    protected void formatPriorIdentifierExpr(SqlPriorIdentifierExpr expr) throws FormaterException {
        buffer.append("PRIOR ");
        buffer.append(expr.value);
    }
    
    /**
     * Chooses between two UPDATE forms: when the first update item is a subquery item whose
     * subquery carries hints, the joined inline-view form is used; otherwise the plain UPDATE ...
     * SET ... WHERE form with EXISTS checks. Only the first item is inspected.
     */
    @Override
    protected void formatUpdateStmt(SqlUpdateStmt stmt) throws FormaterException {
        SqlUpdate update = stmt.update;
        
        if ((update.updateList.get(0) instanceof SubQueryUpdateItem)) {
            SubQueryUpdateItem queryItem = (SubQueryUpdateItem)update.updateList.get(0);
            
            if ((queryItem.subQuery != null) && (!queryItem.subQuery.getHints().isEmpty())) {
                formatUpdateStmt_New(stmt);
                return;
            }
        }
        
        formatUpdateStmt_old(stmt);
    }
    
    /**
     * Writes UPDATE (subquery joined with the target table) SET KSQL_V_i=KSQL_T_i, which assigns
     * the subquery values to the target columns through the view.
     */
    private void formatUpdateStmt_New(SqlUpdateStmt stmt) throws FormaterException {
        SqlUpdate update = stmt.update;
        if ((update.updateList.get(0) instanceof SubQueryUpdateItem)) {
            String tPrefix = "KSQL_T_";
            String vPrefix = "KSQL_V_";
            
            // updates an inline view joining the target table with the subquery
            buffer.append("UPDATE ");
            buffer.append("(");
            SubQueryUpdateItem queryItem = (SubQueryUpdateItem)update.updateList.get(0);
            
            // Must run before formatSelectBase: it adds the target table, the merged condition,
            // the hint and the KSQL_V items to the tree that formatSelectBase then prints; in the
            // other order the printed view would lack all of them.
            formatSelectForUpdate(queryItem.subQuery, update, queryItem, tPrefix, vPrefix);
            
            formatSelectBase(queryItem.subQuery);
            
            // Pairs each target column with its value by position: with target columns a and b the
            // SET reads KSQL_V_0=KSQL_T_0, KSQL_V_1=KSQL_T_1, where KSQL_V_i holds the target
            // column and KSQL_T_i the i-th selected value.
            buffer.append(") SET ");
            List cols = queryItem.columnList;
            for (int i = 0; i < cols.size(); i++) {
                buffer.append(i > 0 ? ", " : "");
                buffer.append(vPrefix).append(i).append("=").append(tPrefix).append(i);
            }
        } else {
            buffer.append("UPDATE ");
            buffer.append(update.updateTable.name);
            if (update.updateTable.alias != null) {
                buffer.append(" ");
                buffer.append(update.updateTable.alias);
            }
            
            buffer.append(" SET ");
            boolean flag = false;
            Iterator iterator = update.updateList.iterator();
            while (iterator.hasNext()) {
                buffer.append(flag ? ", " : "");
                
                SqlUpdateItem item = (SqlUpdateItem)iterator.next();
                buffer.append(item.name);
                buffer.append(" = ");
                formatExpr(item.expr);
                
                flag = true;
            }
            
            if (update.tableSource != null) {
                throw new FormaterException("not support");
            }
            if (update.condition != null) {
                buffer.append(" WHERE ");
                formatExpr(update.condition);
            }
        }
    }
    
    /**
     * Reshapes a subquery so it can serve as an updatable join view: adds the target table to FROM
     * when missing, merges in the UPDATE's WHERE condition, puts the BYPASS_UJVC hint first,
     * renames the existing select items KSQL_T_0, KSQL_T_1 and so on, and appends one KSQL_V_i
     * item per target column. Both sides of a union get the same treatment, so each branch carries
     * matching aliases.
     */
    private void formatSelectForUpdate(SqlSelectBase select, SqlUpdate update, SubQueryUpdateItem queryItem, String tPrefix, String vPrefix) {
        if ((select instanceof SqlSelect)) {
            SqlSelect sSelect = (SqlSelect)select;
            // The table counts as present only when both name, ignoring case, and alias match;
            // otherwise it becomes the whole FROM when there was none, or the left side of a new
            // join of type 4 in front of the existing source.
            boolean tableSourceExist = tableSourceExist(select, update.updateTable.name, update.updateTable.alias);
            if (!tableSourceExist) {
                if (sSelect.tableSource == null) {
                    sSelect.tableSource = update.updateTable;
                } else if (update.updateTable != null) {
                    SqlJoinedTableSource sjts = new SqlJoinedTableSource();
                    sjts.joinType = 4;
                    sjts.left = update.updateTable;
                    sjts.right = sSelect.tableSource;
                    sSelect.tableSource = sjts;
                }
            }
            // The UPDATE's condition is combined with the subquery's own condition through a new
            // binary node, with the subquery's condition on the left; with no subquery condition
            // it is taken over as is.
            if (update.condition != null) {
                if (sSelect.condition == null) {
                    sSelect.condition = update.condition;
                } else {
                    SqlBinaryOpExpr opExpr = new SqlBinaryOpExpr();
                    opExpr.operator = 7;
                    opExpr.left = sSelect.condition;
                    opExpr.right = update.condition;
                    sSelect.condition = opExpr;
                }
            }
            // Inserted at index 0 so it comes before any hints the subquery already had.
            sSelect.getHints().add(0, new KHint("BYPASS_UJVC"));
            // Existing select items are renamed by position, replacing any aliases they had: the
            // first becomes KSQL_T_0, the second KSQL_T_1.
            for (int i = 0; i < sSelect.selectList.size(); i++) {
                SqlSelectItem item = (SqlSelectItem)sSelect.selectList.get(i);
                item.alias = (tPrefix + i);
            }
            // Target columns are qualified with the table alias when it has non-blank text,
            // otherwise with the table name.
            String name = update.updateTable.alias;
            if ((name == null) || (name.trim().length() == 0)) {
                name = update.updateTable.name;
            }
            // For target column a on table alias t, an item built from identifiers t and a is
            // appended with alias KSQL_V_0; since the i-th appended item pairs with KSQL_T_i, the
            // subquery must select its values in the order of columnList.
            for (int i = 0; i < queryItem.columnList.size(); i++) {
                SqlSelectItem item = new SqlSelectItem();
                item.alias = (vPrefix + i);
                SqlBinaryOpExpr expr = new SqlBinaryOpExpr();
                expr.operator = 20;
                expr.left = new SqlIdentifierExpr(name);
                expr.right = new SqlIdentifierExpr((String)queryItem.columnList.get(i));
                item.expr = expr;
                sSelect.selectList.add(item);
            }
        } else if ((select instanceof SqlUnionSelect)) {
            SqlUnionSelect unionSelect = (SqlUnionSelect)select;
            formatSelectForUpdate(unionSelect.left, update, queryItem, tPrefix, vPrefix);
            formatSelectForUpdate(unionSelect.right, update, queryItem, tPrefix, vPrefix);
        }
    }
    
    /**
     * Searches a plain select, or both sides of a union, for a table source with the given name
     * and alias; any other select kind reports false.
     */
    private boolean tableSourceExist(SqlSelectBase select, String name, String alais) {
        if ((select instanceof SqlSelect)) {
            SqlSelect sSelect = (SqlSelect)select;
            return tableSourceExist(sSelect.tableSource, name, alais);
        }
        if ((select instanceof SqlUnionSelect)) {
            SqlUnionSelect unionSelect = (SqlUnionSelect)select;
            if (tableSourceExist(unionSelect.left, name, alais)) {
                return true;
            }
            return tableSourceExist(unionSelect.right, name, alais);
        }
        return false;
    }
    
    /**
     * Named tables match on name ignoring case and on exact alias, where a null alias matches only
     * a source without one; joins are searched left then right, and subquery sources never match.
     */
    private boolean tableSourceExist(SqlTableSourceBase selectBase, String name, String alais) {
        if ((selectBase instanceof SqlTableSource)) {
            SqlTableSource ts = (SqlTableSource)selectBase;
            if (alais == null) {
                return (ts.alias == null) && (name.equalsIgnoreCase(ts.name));
            }
            return (alais.equals(ts.alias)) && (name.equalsIgnoreCase(ts.name));
        }
        if ((selectBase instanceof SqlJoinedTableSource)) {
            SqlJoinedTableSource ts = (SqlJoinedTableSource)selectBase;
            if (tableSourceExist(ts.left, name, alais)) {
                return true;
            }
            return tableSourceExist(ts.right, name, alais);
        }
        return false;
    }
    
    /**
     * Writes UPDATE table [alias] SET items [WHERE condition], each item written by
     * formateUpdateItem. A FROM source on the UPDATE throws after the SET list is already in
     * buffer.
     */
    private void formatUpdateStmt_old(SqlUpdateStmt stmt) throws FormaterException {
        SqlUpdate update = stmt.update;
        
        buffer.append("UPDATE ");
        buffer.append(update.updateTable.name);
        if (update.updateTable.alias != null) {
            buffer.append(" ");
            buffer.append(update.updateTable.alias);
        }
        
        buffer.append(" SET ");
        
        boolean flag = false;
        Iterator iterator = update.updateList.iterator();
        while (iterator.hasNext()) {
            AbstractUpdateItem abstract_item = (AbstractUpdateItem)iterator.next();
            
            if (flag) {
                buffer.append(", ");
            }
            formateUpdateItem(abstract_item);
            
            flag = true;
        }
        
        if (update.tableSource != null) {
            throw new FormaterException("not support");
        }
        
        boolean whereFlag = false;
        if (update.condition != null) {
            whereFlag = true;
            
            buffer.append(" WHERE ");
            formatExpr(update.condition);
        }
        
        // restrict the update to rows matched by each subquery
        if (!KHints.containHint(update.getHints(), "NOT_GEN_EXISTS")) {
            // Skipped when the NOT_GEN_EXISTS hint is present. Otherwise each subquery item adds
            // EXISTS (subquery), joined to any WHERE with AND, so SET (a) = (select ...) WHERE c
            // becomes ... WHERE c AND EXISTS (select ...).
            iterator = update.updateList.iterator();
            while (iterator.hasNext()) {
                AbstractUpdateItem abstract_item = (AbstractUpdateItem)iterator.next();
                
                if ((abstract_item instanceof SubQueryUpdateItem)) {
                    if (whereFlag) {
                        buffer.append(" AND ");
                    } else {
                        buffer.append(" WHERE ");
                        whereFlag = true;
                    }
                    buffer.append("EXISTS (");
                    
                    formatSelectBase(((SubQueryUpdateItem)abstract_item).subQuery);
                    
                    buffer.append(")");
                }
            }
        }
    }
    
    /**
     * Writes a procedural block: an optional declare section with variables and cursors, then
     * begin, each statement followed by ; and a newline, and end;. A declaration that is neither a
     * variable nor a cursor throws.
     */
    @Override
    protected void formatBlockStmt(SqlBlockStmt stmt) throws FormaterException {
        if ((stmt.declItemList != null) && (stmt.declItemList.size() > 0)) {
            buffer.append("declare\n");
            
            int size = stmt.declItemList.size();
            for (int i = 0; i < size; i++) {
                SqlBlockStmt.DeclItem item = (SqlBlockStmt.DeclItem)stmt.declItemList.get(i);
                if ((item instanceof SqlBlockStmt.DeclVarItem)) {
                    SqlBlockStmt.DeclVarItem varItem = (SqlBlockStmt.DeclVarItem)item;
                    
                    String name = varItem.name;
                    // A leading @ is stripped from variable names, so @count is declared as count;
                    // formatVarRef strips references the same way, so declarations and uses keep
                    // the same name.
                    if ((name != null) && (name.length() > 0) && (name.charAt(0) == '@')) {
                        name = name.substring(1);
                        buffer.append(name);
                    } else {
                        buffer.append(name);
                    }
                    buffer.append(" ");
                    
                    // Variable types follow the same mapping as formatColumnDef, without the
                    // auto-increment case: VARCHAR of length 20 becomes VARCHAR (20 char).
                    if ((varItem.dataType.equalsIgnoreCase("CHAR")) || (varItem.dataType.equalsIgnoreCase("NCHAR"))) {
                        buffer.append("CHAR (");
                        buffer.append(varItem.length);
                        buffer.append(" char)");
                    } else if ((varItem.dataType.equalsIgnoreCase("VARCHAR")) || (varItem.dataType.equalsIgnoreCase("VARCHAR2"))) {
                        buffer.append("VARCHAR (");
                        buffer.append(varItem.length);
                        buffer.append(" char)");
                    } else if ((varItem.dataType.equalsIgnoreCase("NVARCHAR")) || (varItem.dataType.equalsIgnoreCase("NVARCHAR2"))) {
                        buffer.append("NVARCHAR (");
                        buffer.append(varItem.length);
                        buffer.append(")");
                    } else if ((varItem.dataType.equalsIgnoreCase("NUMBER")) || (varItem.dataType.equalsIgnoreCase("DECIMAL"))) {
                        if (varItem.precision >= 0) {
                            buffer.append("NUMBER (");
                            buffer.append(varItem.precision);
                            buffer.append(", ");
                            buffer.append(varItem.scale);
                            buffer.append(")");
                        } else {
                            buffer.append("NUMBER");
                        }
                    } else if ((varItem.dataType.equalsIgnoreCase("INT")) || (varItem.dataType.equalsIgnoreCase("INTEGER"))) {
                        buffer.append("INT");
                    } else if (varItem.dataType.equalsIgnoreCase("SMALLINT")) {
                        buffer.append("SMALLINT");
                    } else if ((varItem.dataType.equalsIgnoreCase("BIGINT")) || (varItem.dataType.equalsIgnoreCase("LONG"))) {
                        buffer.append("BIGINT");
                    } else if ((varItem.dataType.equalsIgnoreCase("DATETIME")) || (varItem.dataType.equalsIgnoreCase("DATE"))) {
                        buffer.append("TIMESTAMP");
                    } else if ((varItem.dataType.equalsIgnoreCase("RAW")) || (varItem.dataType.equalsIgnoreCase("BINARY")) || (varItem.dataType.equalsIgnoreCase("LONG RAW")) || (varItem.dataType.equalsIgnoreCase("VARBINARY"))) {
                        buffer.append("RAW (");
                        buffer.append(varItem.length);
                        buffer.append(")");
                    } else if (varItem.dataType.equalsIgnoreCase("ROWID")) {
                        buffer.append("ROWID");
                    } else if (varItem.dataType.equalsIgnoreCase("BLOB")) {
                        buffer.append("BLOB");
                    } else if (varItem.dataType.equalsIgnoreCase("CLOB")) {
                        buffer.append("CLOB");
                    } else if (varItem.dataType.equalsIgnoreCase("NCLOB")) {
                        buffer.append("NCLOB");
                    } else if (varItem.dataType.equalsIgnoreCase("BFILE")) {
                        buffer.append("BLOB");
                    } else if (varItem.dataType.equalsIgnoreCase("BOOLEAN")) {
                        buffer.append("BOOLEAN");
                    } else if (varItem.dataType.equalsIgnoreCase("FLOAT")) {
                        if (varItem.length != 0) {
                            buffer.append("FLOAT (");
                            buffer.append(varItem.length);
                            buffer.append(")");
                        } else {
                            buffer.append("FLOAT");
                        }
                    } else if (varItem.dataType.equalsIgnoreCase("DOUBLE")) {
                        if (varItem.length != 0) {
                            buffer.append("DOUBLE (");
                            buffer.append(varItem.length);
                            buffer.append(")");
                        } else {
                            buffer.append("DOUBLE");
                        }
                    } else {
                        throw new FormaterException("not support datatype, column name is '" + varItem.name + "' datatype is '" + varItem.dataType + "'");
                    }
                    
                    // A default becomes an initial assignment, as in count INT := 0;.
                    if (varItem.defaultValueExpr != null) {
                        buffer.append(" := ");
                        formatExpr(varItem.defaultValueExpr);
                    }
                    buffer.append(";\n");
                } else {
                    if (!(item instanceof SqlBlockStmt.DeclCurItem)) {
                        throw new FormaterException("not support statement:" + item);
                    }
                    // Cursors are declared as CURSOR name IS select; with the @ stripped from the
                    // name.
                    SqlBlockStmt.DeclCurItem curItem = (SqlBlockStmt.DeclCurItem)item;
                    
                    buffer.append("CURSOR ");
                    String name = curItem.name;
                    if ((name != null) && (name.length() > 0) && (name.charAt(0) == '@')) {
                        name = name.substring(1);
                        buffer.append(name);
                    } else {
                        buffer.append(name);
                    }
                    buffer.append(" IS ");
                    formatSelectBase(curItem.select);
                    buffer.append(";\n");
                }
            }
        }
        buffer.append("begin\n");
        int size = stmt.stmtList.size();
        for (int i = 0; i < size; i++) {
            SqlStmt itemStmt = (SqlStmt)stmt.stmtList.get(i);
            // The block is passed along so loops and continue statements inside it share its
            // extendedAttributes loop numbering.
            formatStmt(stmt, itemStmt);
            buffer.append(";\n");
        }
        
        buffer.append("end;");
    }
    
    @Override
    protected void formatSetLocalVariantStmt(SqlSetLocalVariantStmt stmt) throws FormaterException {
        formatExpr(stmt.variant);
        buffer.append(" := ");
        formatExpr(stmt.value);
    }
    
    /**
     * References drop one leading @, matching the names written in the declare section.
     */
    @Override
    protected void formatVarRef(SqlVarRefExpr expr) throws FormaterException {
        String name = expr.text;
        if ((name != null) && (name.length() > 0) && (name.charAt(0) == '@')) {
            name = name.substring(1);
            buffer.append(name);
            return;
        }
        buffer.append(expr.text);
    }
    
    /**
     * Without a block, IF is formatted with no loop context, so a continue directly inside it
     * finds no loop number and throws.
     */
    @Override
    protected void formatIfStmt(SqlIfStmt stmt) throws FormaterException {
        formatIfStmt(null, stmt);
    }
    
    /**
     * Type used to declare the CNT counter in the IF EXISTS rewrite; being protected, a subclass
     * can return another integer type.
     */
    protected String declareIntegerType() {
        return "PLS_INTEGER";
    }
    
    /**
     * Writes an IF statement. A condition of the form EXISTS (subquery) becomes a count query into
     * CNT followed by IF CNT > 0, or IF CNT = 0 for NOT EXISTS, with each branch statement run
     * through EXECUTE IMMEDIATE. Any other condition becomes if cond then begin ... end; [else
     * begin ... end;] end if.
     */
    protected void formatIfStmt(SqlBlockStmt block, SqlIfStmt stmt) throws FormaterException {
        // IF EXISTS is rewritten as a count query followed by dynamic statements
        if ((stmt.condition instanceof SqlExistsExpr)) {
            SqlExistsExpr existExpr = (SqlExistsExpr)stmt.condition;
            buffer.append("DECLARE CNT ").append(declareIntegerType()).append(";\n");
            buffer.append("BEGIN\n");
            
            // formatIFExistSelectBase replaces the subquery's select list, so after this call the
            // EXISTS subquery in the tree selects the count into CNT.
            formatIFExistSelectBase(existExpr.subQuery);
            buffer.append(";\n");
            if (existExpr.not) {
                buffer.append("IF CNT = 0 THEN\n");
            } else {
                buffer.append("IF CNT > 0 THEN\n");
            }
            for (int i = 0; i < stmt.trueStmtList.size(); i++) {
                // Each branch statement becomes dynamic SQL inside a quoted string;
                // isScriptContext is set to 1 while it is formatted and cleared afterwards.
                buffer.append("EXECUTE IMMEDIATE \'");
                this.context.put("isScriptContext", "1");
                int pos = buffer.length();
                SqlStmt itemStmt = (SqlStmt)stmt.trueStmtList.get(i);
                formatStmt(block, itemStmt);
                // handleComma receives the buffer and the offset where this statement's text
                // starts, and the builder it returns replaces buffer before the closing quote is
                // written.
                buffer = handleComma(buffer, pos);
                buffer.append("\';\n");
                this.context.put("isScriptContext", null);
            }
            int falseListCount = stmt.falseStmtList.size();
            if (falseListCount > 0) {
                buffer.append("ELSE\n");
                for (int i = 0; i < falseListCount; i++) {
                    buffer.append("EXECUTE IMMEDIATE \'");
                    this.context.put("isScriptContext", "1");
                    int pos = buffer.length();
                    SqlStmt itemStmt = (SqlStmt)stmt.falseStmtList.get(i);
                    formatStmt(block, itemStmt);
                    buffer = handleComma(buffer, pos);
                    buffer.append("\';\n");
                    this.context.put("isScriptContext", null);
                }
            }
            buffer.append("END IF;\n");
            buffer.append("END;");
        } else {
            // Ordinary conditions keep the statements inline, each branch inside its own begin ...
            // end; block.
            buffer.append("if ");
            formatExpr(stmt.condition);
            buffer.append(" then\n");
            buffer.append("begin\n");
            for (int i = 0; i < stmt.trueStmtList.size(); i++)
            {
                SqlStmt itemStmt = (SqlStmt)stmt.trueStmtList.get(i);
                formatStmt(block, itemStmt);
                buffer.append(";\n");
            }
            buffer.append("end;\n");
            if ((stmt.falseStmtList != null) && (stmt.falseStmtList.size() > 0)) {
                buffer.append("else\n");
                buffer.append("begin\n");
                for (int i = 0; i < stmt.falseStmtList.size(); i++)
                {
                    SqlStmt itemStmt = (SqlStmt)stmt.falseStmtList.get(i);
                    formatStmt(block, itemStmt);
                    buffer.append(";\n");
                }
                buffer.append("end;\n");
            }
            buffer.append("end if");
        }
    }
    
    /**
     * Without a block, loop numbering uses a fresh map, so it counts from 0 each time, and a
     * continue inside the loop throws because formatContinueStmt receives no block.
     */
    @Override
    protected void formatWhileStmt(SqlWhileStmt stmt) throws FormaterException {
        formatWhileStmt(null, stmt);
    }
    
    /**
     * Writes while cond loop begin body end; <<ksql_loop_N_end>> NULL; end loop, where N numbers
     * the loops of the enclosing block. A continue in the body jumps to that end label, skipping
     * the rest of the body while staying in the loop.
     */
    protected void formatWhileStmt(SqlBlockStmt block, SqlWhileStmt stmt) throws FormaterException {
        Integer loopCount = null;
        // LOOP_COUNT counts the loops seen in the block and never goes down, so every loop gets
        // its own label; CURRENT_LOOP_COUNT is the number of the loop being written. In a nested
        // pair the outer loop is 0 and the inner 1; after the inner loop ends CURRENT_LOOP_COUNT
        // drops back to 0, so a continue later in the outer body targets ksql_loop_0_end.
        Map attrs = block != null ? block.extendedAttributes() : new HashMap();
        loopCount = (Integer)attrs.get("LOOP_COUNT");
        if (loopCount == null) {
            loopCount = Integer.valueOf(0);
        } else {
            loopCount = Integer.valueOf(loopCount.intValue() + 1);
        }
        attrs.put("LOOP_COUNT", loopCount);
        attrs.put("CURRENT_LOOP_COUNT", loopCount);
        String loopName = "ksql_loop_" + loopCount;
        buffer.append("while ");
        formatExpr(stmt.condition);
        buffer.append(" loop\n");
        buffer.append("begin\n");
        for (int i = 0; i < stmt.stmtList.size(); i++)
        {
            SqlStmt itemStmt = (SqlStmt)stmt.stmtList.get(i);
            formatStmt(block, itemStmt);
            buffer.append(";\n");
        }
        buffer.append("end;\n");
        // label targeted by "continue" statements inside the loop
        buffer.append("<<");
        buffer.append(loopName);
        // NULL; gives the label a statement to stand in front of, since it sits directly before
        // end loop.
        buffer.append("_end>>\nNULL;\n");
        buffer.append("end loop");
        // Re-reads the block attributes; without a block this is another new map, so the reset has
        // no lasting effect.
        attrs = block != null ? block.extendedAttributes() : new HashMap();
        loopCount = (Integer)attrs.get("LOOP_COUNT");
        if (loopCount != null) {
            loopCount = Integer.valueOf(loopCount.intValue() - 1);
            attrs.put("CURRENT_LOOP_COUNT", loopCount);
        }
    }
    
    /**
     * DEALLOCATE is written only as the line comment -- skip deallocate.
     */
    @Override
    protected void formatDeallocateStmt(SqlDeallocateStmt stmt) throws FormaterException {
        buffer.append("-- skip deallocate");
    }
    
    @Override
    protected void formatCloseStmt(SqlCloseStmt stmt) throws FormaterException {
        // The cursor name is written as stored, without the @ stripping applied in declarations,
        // fetches and cursor loops.
        buffer.append("CLOSE ");
        buffer.append(stmt.curName);
    }
    
    @Override
    protected void formatOpenStmt(SqlOpenStmt stmt) throws FormaterException {
        buffer.append("OPEN ");
        buffer.append(stmt.curName);
    }
    
    @Override
    protected void formatCursorLoopStmt(SqlCursorLoopStmt stmt) throws FormaterException {
        formatCursorLoopStmt(null, stmt);
    }
    
    /**
     * Writes a complete fetch loop around the cursor, sharing the loop numbering of
     * formatWhileStmt by bumping LOOP_COUNT and setting CURRENT_LOOP_COUNT for the statements
     * inside.
     */
    protected void formatCursorLoopStmt(SqlBlockStmt block, SqlCursorLoopStmt stmt) throws FormaterException {
        Integer loopCount = null;
        Map attrs = block != null ? block.extendedAttributes() : new HashMap();
        loopCount = (Integer)attrs.get("LOOP_COUNT");
        if (loopCount == null) {
            loopCount = Integer.valueOf(0);
        } else {
            loopCount = Integer.valueOf(loopCount.intValue() + 1);
        }
        attrs.put("LOOP_COUNT", loopCount);
        attrs.put("CURRENT_LOOP_COUNT", loopCount);
        String curName = stmt.curName;
        // One leading @ is stripped from the cursor name, matching the cursor declaration written
        // by formatBlockStmt.
        if ((curName != null) && (curName.length() > 0) && (curName.charAt(0) == '@')) {
            curName = curName.substring(1);
        }
        // Writes open c; loop fetch c into ...; exit when c%notfound; body; end loop; close c. The
        // cursor is opened and closed here, around the loop.
        buffer.append("open ");
        buffer.append(curName);
        buffer.append(";\n");
        buffer.append("loop\n");
        buffer.append("fetch ");
        buffer.append(curName);
        buffer.append(" into ");
        // The into targets are comma separated and go through formatExpr, so variable references
        // @a, @b come out as a, b.
        int size = stmt.intoList.size();
        for (int i = 0; i < size; i++) {
            if (i != 0) {
                buffer.append(", ");
            }
            SqlExpr expr = (SqlExpr)stmt.intoList.get(i);
            formatExpr(expr);
        }
        buffer.append(";\n");
        // exit when name%notfound right after the fetch leaves the loop once no row was fetched,
        // before the body runs.
        buffer.append("exit when ");
        buffer.append(curName);
        buffer.append("%notfound;\n");
        int size1 = stmt.stmtList.size();
        for (int i = 0; i < size1; i++)
        {
            SqlStmt itemStmt = (SqlStmt)stmt.stmtList.get(i);
            formatStmt(block, itemStmt);
            buffer.append(";\n");
        }
        buffer.append("end loop;\n");
        buffer.append("close ");
        buffer.append(curName);
        // Sets CURRENT_LOOP_COUNT back to LOOP_COUNT - 1, as formatWhileStmt does.
        attrs = block != null ? block.extendedAttributes() : new HashMap();
        loopCount = (Integer)attrs.get("LOOP_COUNT");
        if (loopCount != null) {
            loopCount = Integer.valueOf(loopCount.intValue() - 1);
            attrs.put("CURRENT_LOOP_COUNT", loopCount);
        }
    }
    
    /**
     * Writes fetch cursor into targets as a standalone statement, with the same @ stripping as the
     * cursor loop.
     */
    @Override
    protected void formatFetchStmt(SqlFetchStmt stmt) throws FormaterException {
        buffer.append("fetch ");
        String curName = stmt.curName;
        if ((curName != null) && (curName.length() > 0) && (curName.charAt(0) == '@')) {
            curName = curName.substring(1);
        }
        buffer.append(curName);
        buffer.append(" into ");
        int size = stmt.intoList.size();
        for (int i = 0; i < size; i++) {
            if (i != 0) {
                buffer.append(", ");
            }
            SqlExpr expr = (SqlExpr)stmt.intoList.get(i);
            formatExpr(expr);
        }
    }
    
    @Override
    protected void formatBreakStmt(SqlBreakStmt stmt) throws FormaterException {
        // break becomes exit, which leaves the loop it appears in.
        buffer.append("exit");
    }
    
    /**
     * A continue reaching this form has no block and so no loop label to jump to; inside a block
     * formatStmt routes it to the two-argument form instead.
     */
    @Override
    protected void formatContinueStmt(SqlContinueStmt stmt) throws FormaterException {
        throw new FormaterException("not support format continue statement");
    }
    
    /**
     * Turns continue into goto ksql_loop_N_end using the block's CURRENT_LOOP_COUNT, which
     * formatWhileStmt or formatCursorLoopStmt set; with no block, or no loop written yet in it, it
     * throws Fatal Error.
     */
    protected void formatContinueStmt(SqlBlockStmt block, SqlContinueStmt stmt) throws FormaterException {
        Integer loopCount = null;
        if (block != null) {
            Map attrs = block.extendedAttributes();
            loopCount = (Integer)attrs.get("CURRENT_LOOP_COUNT");
        }
        if (loopCount == null) {
            throw new FormaterException("Fatal Error.");
        }
        String loopName = "ksql_loop_" + loopCount;
        buffer.append("goto ");
        buffer.append(loopName);
        buffer.append("_end");
    }
    
    /**
     * Dispatcher used inside blocks, IFs and loops: the four statement kinds that need the
     * enclosing block's loop numbering get the block passed on, and everything else goes to the
     * inherited formatStmt without it.
     */
    protected void formatStmt(SqlBlockStmt block, SqlStmt stmt) throws FormaterException {
        if ((stmt instanceof SqlIfStmt)) {
            formatIfStmt(block, (SqlIfStmt)stmt);
        } else if ((stmt instanceof SqlWhileStmt)) {
            formatWhileStmt(block, (SqlWhileStmt)stmt);
        } else if ((stmt instanceof SqlCursorLoopStmt)) {
            formatCursorLoopStmt(block, (SqlCursorLoopStmt)stmt);
        } else if ((stmt instanceof SqlContinueStmt)) {
            formatContinueStmt(block, (SqlContinueStmt)stmt);
        } else {
            formatStmt(stmt);
        }
    }
    
    @Override
    protected void formatGotoStmt(SqlGotoStmt stmt) throws FormaterException {
        // GOTO statements from the input are rejected; the only gotos in the output are the ones
        // written for continue.
        throw new FormaterException("not support format goto statement");
    }
    
    @Override
    protected void formatLabelStmt(SqlLabelStmt stmt) throws FormaterException {
        // Labels from the input are rejected; the only labels in the output are the loop end
        // labels written by formatWhileStmt.
        throw new FormaterException("not support format label statement");
    }
    
    /**
     * Writes (x IN (...)) or (x NOT IN (...)), splitting long value lists. With 2500 values the
     * result is three IN lists of 999, 999 and 502 values joined by OR, or NOT IN lists joined by
     * AND, which keeps the meaning of NOT IN over the whole list.
     */
    @Override
    protected void formatInListExpr(SqlInListExpr expr) throws FormaterException {
        buffer.append("(");
        formatExpr(expr.expr);
        if (expr.not) {
            buffer.append(" NOT IN (");
        } else {
            buffer.append(" IN (");
        }
        // long value lists are split into several IN lists of fewer than 1000 items
        Iterator iterator = expr.targetList.iterator();
        boolean flag = false;
        int index = 1;
        while (iterator.hasNext()) {
            SqlExpr exprItem = (SqlExpr)iterator.next();
            // The first list takes values while index runs 1 to 999. At 1000 the list is closed,
            // the tested expression repeated and a new list opened with this value; index is reset
            // to 1 and bumped to 2, so every later list also holds 999 values.
            if (index < 1000) {
                if (flag) {
                    buffer.append(", ");
                }
                formatExpr(exprItem);
                flag = true;
            } else {
                if (expr.not) {
                    buffer.append(") AND ");
                } else {
                    buffer.append(") OR ");
                }
                formatExpr(expr.expr);
                if (expr.not) {
                    buffer.append(" NOT IN (");
                } else {
                    buffer.append(" IN (");
                }
                formatExpr(exprItem);
                flag = true;
                index = 1;
            }
            index++;
        }
        // The first ) closes the last value list and the second the outer parentheses opened at
        // the start.
        buffer.append(")");
        buffer.append(")");
    }
    
    /**
     * Central expression dispatch: picks the writer by the expression's class, checked in this
     * order, and writes numeric literals and NULL inline. A null expression throws
     * IllegalArgumentException and an unhandled class throws FormaterException; appendBrace only
     * reaches binary operations.
     */
    @Override
    public void formatExpr(SqlExpr expr, boolean appendBrace) throws FormaterException {
        if (expr == null) {
            throw new IllegalArgumentException("expr is null");
        }
        if ((expr instanceof SqlAllColumnExpr)) {
            buffer.append("*");
        } else if ((expr instanceof SqlIdentifierExpr)) {
            formatIdentifierExpr(expr);
        } else if ((expr instanceof SqlIntExpr)) {
            // Numeric literals are written from their stored text, keeping the spelling they had
            // in the input.
            buffer.append(((SqlIntExpr)expr).text);
        } else if ((expr instanceof SqlLongExpr)) {
            buffer.append(((SqlLongExpr)expr).text);
        } else if ((expr instanceof SqlDoubleExpr)) {
            buffer.append(((SqlDoubleExpr)expr).text);
        } else if ((expr instanceof SqlBinaryOpExpr)) {
            formatBinaryOpExpr((SqlBinaryOpExpr)expr, appendBrace);
        } else if ((expr instanceof SqlMethodInvokeExpr)) {
            formatMethodInvokeExpr((SqlMethodInvokeExpr)expr);
        } else if ((expr instanceof SqlAggregateExpr)) {
            formatAggregateExprExpr((SqlAggregateExpr)expr);
        } else if ((expr instanceof SqlCharExpr)) {
            formatChar((SqlCharExpr)expr);
        } else if ((expr instanceof SqlNCharExpr)) {
            formatNChar((SqlNCharExpr)expr);
        } else if ((expr instanceof SqlVarRefExpr)) {
            formatVarRef((SqlVarRefExpr)expr);
        } else if ((expr instanceof SqlCaseExpr)) {
            formatCaseExpr((SqlCaseExpr)expr);
        } else if ((expr instanceof SqlInListExpr)) {
            formatInListExpr((SqlInListExpr)expr);
        } else if ((expr instanceof SqlXinListExpr)) {
            formatXinListExpr((SqlXinListExpr)expr);
        } else if ((expr instanceof SqlExistsExpr)) {
            formatExiststExpr((SqlExistsExpr)expr);
        } else if ((expr instanceof SqlInSubQueryExpr)) {
            formatInSubQueryExpr((SqlInSubQueryExpr)expr);
        } else if ((expr instanceof SqlAllExpr)) {
            formatAllExpr((SqlAllExpr)expr);
        } else if ((expr instanceof SqlBetweenExpr)) {
            formatBetweenExpr((SqlBetweenExpr)expr);
        } else if ((expr instanceof SqlAnyExpr)) {
            formatAnyExpr((SqlAnyExpr)expr);
        } else if ((expr instanceof SqlSomeExpr)) {
            formatSomeExpr((SqlSomeExpr)expr);
        } else if ((expr instanceof SqlNullExpr)) {
            buffer.append("NULL");
        } else if ((expr instanceof SqlDateTimeExpr)) {
            formatDateTimeExpr((SqlDateTimeExpr)expr);
        } else if ((expr instanceof QueryExpr)) {
            formatQueryExpr((QueryExpr)expr);
        } else if ((expr instanceof SqlPriorIdentifierExpr)) {
            formatPriorIdentifierExpr((SqlPriorIdentifierExpr)expr);
        } else if ((expr instanceof SqlNotExpr)) {
            formatNotExpr((SqlNotExpr)expr);
        } else if (expr.type == 28) {
            formatIdentityExpr(expr);
        } else
            throw new FormaterException("Not support " + expr);
    }
    
    /**
     * Emits an identity value from a sequence: on first use in a format call it records 1|name
     * under Identity, puts CREATE SEQUENCE name; ahead of the whole buffer and writes
     * name.Nextval. Once Identity is set, by an earlier identity or by an auto-increment column in
     * formatColumnDef, it writes nothing at all.
     */
    protected void formatIdentityExpr(SqlExpr expr) {
        if (this.context.get("Identity") == null) {
            SqlIdentityExpr identityExpr = (SqlIdentityExpr)expr;
            this.context.put("Identity", "1|" + identityExpr.name);
            StringBuilder sequenceBuffer = new StringBuilder();
            sequenceBuffer.append("CREATE SEQUENCE ");
            sequenceBuffer.append(identityExpr.name);
            sequenceBuffer.append(";\n");
            // Inserted at offset 0, so the sequence is created before everything already in
            // buffer, including a BEGIN opened by format.
            buffer.insert(0, sequenceBuffer.toString());
            buffer.append(identityExpr.name);
            buffer.append(".Nextval");
        }
    }
    
    /**
     * Maps Token catalog names, matched ignoring case, to catalog view columns:
     * Token.KSQL_COL_NAME becomes COLUMN_NAME, and Token.TABNAME, Token.KSQL_COL_TABNAME and
     * Token.KSQL_CONS_TABNAME all become TABLE_NAME. An identifier starting with a double quote is
     * uppercased as a whole; any other is written as stored.
     */
    @Override
    protected void formatIdentifierExpr(SqlExpr expr) {
        String ident = ((SqlIdentifierExpr)expr).value;
        if (ident.equalsIgnoreCase(Token.KSQL_COL_NAME.value))
        {
            ident = "COLUMN_NAME";
        }
        else if (ident.equalsIgnoreCase(Token.INDNAME.value))
        {
            ident = "INDEX_NAME";
        }
        else if (ident.equalsIgnoreCase(Token.KSQL_COL_TABNAME.value))
        {
            ident = "TABLE_NAME";
        }
        else if (ident.equalsIgnoreCase(Token.TABNAME.value))
        {
            ident = "TABLE_NAME";
        }
        else if (ident.equalsIgnoreCase(Token.KSQL_CREATETIME.value))
        {
            ident = "CREATE_TIME";
        }
        else if (ident.equalsIgnoreCase(Token.KSQL_CONS_NAME.value))
        {
            ident = "CONSTRAINT_NAME";
        }
        else if (ident.equalsIgnoreCase(Token.KSQL_CONS_TABNAME.value))
        {
            ident = "TABLE_NAME";
        }
        else if (ident.equalsIgnoreCase(Token.KSQL_CONS_TYPE.value))
        {
            ident = "CONSTRAINT_TYPE";
        }
        else if (ident.equalsIgnoreCase(Token.KSQL_COL_DEFAULT.value))
        {
            ident = "DATA_DEFAULT";
        }
        else if (ident.equalsIgnoreCase(Token.KSQL_COL_NULLABLE.value))
        {
            ident = "NULLABLE";
        }
        else if (ident.equalsIgnoreCase(Token.KSQL_COL_TYPE.value))
        {
            ident = "DATA_TYPE";
        }
        else if (ident.equalsIgnoreCase(Token.KSQL_COL_LENGTH.value))
        {
            ident = "DATA_LENGTH";
        }
        if ((ident != null) && (ident.length() != 0) && (ident.charAt(0) == '"')) {
            buffer.append(ident.toUpperCase());
        } else
            buffer.append(ident);
    }
    
    /**
     * Writes a quoted character literal. The four Token constraint-type values become the
     * one-letter codes P, R, U and C, so they compare against the CONSTRAINT_TYPE column of
     * USER_CONSTRAINTS; Token.KSQL_CT_F maps to R.
     */
    @Override
    protected void formatChar(SqlCharExpr expr) throws FormaterException {
        String text = expr.text;
        if (text.equalsIgnoreCase(Token.KSQL_CT_P.value))
        {
            text = "P";
        }
        else if (text.equalsIgnoreCase(Token.KSQL_CT_F.value))
        {
            text = "R";
        }
        else if (text.equalsIgnoreCase(Token.KSQL_CT_U.value))
        {
            text = "U";
        }
        else if (text.equalsIgnoreCase(Token.KSQL_CT_C.value))
        {
            text = "C";
        }
        buffer.append("\'");
        // Uppercased only while the toUpperCase flag is set by the equality and LIKE branches of
        // formatBinaryOpExpr.
        if (this.context.get("toUpperCase") != null) {
            buffer.append(text.toUpperCase());
        } else {
            buffer.append(text);
        }
        buffer.append("\'");
    }
    
    /**
     * Rewrites an EXISTS subquery into the count query used by formatIfStmt: the select list is
     * cleared and replaced with a COUNT aggregate over *, aliased FCOUNT INTO CNT, which
     * formatSelect writes after the expression and before FROM. Only a plain select is accepted;
     * anything else throws NotSupportedException.
     */
    protected void formatIFExistSelectBase(SqlSelectBase select) throws FormaterException {
        if ((select instanceof SqlSelect)) {
            SqlSelect ifExistsSelect = (SqlSelect)select;
            ifExistsSelect.selectList.clear();
            SqlAggregateExpr countExpr = new SqlAggregateExpr("COUNT");
            countExpr.paramList.add(new SqlAllColumnExpr());
            ifExistsSelect.selectList.add(new SqlSelectItem(countExpr, "FCOUNT INTO CNT"));
            
            formatSelect(ifExistsSelect);
        } else {
            throw new NotSupportedException("Not support SQL Statement :" + select);
        }
    }
    
    
    /**
     * Writes INSERT INTO table [(columns)] followed by VALUES (...) or by a subquery. Columns may
     * be identifiers or plain strings; any other column object throws FormaterException.
     */
    @Override
    protected void formatInsertStmt(SqlInsertStmt stmt) throws FormaterException {
        boolean hasRowNum = false;
        SqlInsert insert = stmt.insert;
        
        buffer.append("INSERT ");
        if ((insert.getHints() != null) && (!insert.getHints().isEmpty())) {
            buffer.append("INTO ");
        } else {
            buffer.append("INTO ");
        }
        buffer.append(insert.tableName);
        if (!insert.columnList.isEmpty()) {
            buffer.append(" (");
            Iterator iterator = insert.columnList.iterator();
            boolean flag = false;
            while (iterator.hasNext()) {
                if (flag) {
                    buffer.append(", ");
                }
                Object colItem = iterator.next();
                if ((colItem instanceof SqlIdentifierExpr)) {
                    SqlIdentifierExpr identExpr = (SqlIdentifierExpr)colItem;
                    // A column named KSQL_SEQ, in any case, marks that the subquery rows need a
                    // row number.
                    if (identExpr.value.equalsIgnoreCase("KSQL_SEQ")) {
                        hasRowNum = true;
                    }
                    buffer.append(identExpr.value);
                } else if ((colItem instanceof String)) {
                    buffer.append((String)colItem);
                } else {
                    throw new FormaterException("unexpect expression: '" + colItem + "'");
                }
                flag = true;
            }
            buffer.append(")");
        }
        // A non-empty value list gives VALUES (v1, v2); otherwise the insert is written with its
        // subquery.
        if (insert.valueList.size() != 0) {
            buffer.append(" VALUES (");
            Iterator iterator = insert.valueList.iterator();
            boolean flag = false;
            while (iterator.hasNext()) {
                if (flag) {
                    buffer.append(", ");
                }
                SqlExpr valueExpr = (SqlExpr)iterator.next();
                formatExpr(valueExpr);
                flag = true;
            }
            buffer.append(")");
        } else {
            buffer.append(" ");
            // With KSQL_SEQ present the subquery is wrapped as SELECT ROWNUM,KSQL_V1.* FROM
            // (subquery) KSQL_V1, so ROWNUM fills the first selected position; it lines up with
            // KSQL_SEQ only when that is the first column listed.
            if (hasRowNum) {
                buffer.append("SELECT ROWNUM,KSQL_V1.* FROM (");
            }
            formatSelectBase(stmt.insert.subQuery);
            if (hasRowNum) {
                buffer.append(") KSQL_V1");
            }
        }
    }
    
    /**
     * DROP TABLE with the name passed through the inherited formatTableName.
     */
    @Override
    protected void formatDropTableStmt(SqlDropTableStmt stmt) throws FormaterException {
        buffer.append("DROP TABLE ");
        buffer.append(formatTableName(stmt.tableName));
    }
    
    /**
     * Writes ROWNUM, padded with spaces, wherever the inherited code asks for an identity value.
     */
    @Override
    protected void formatIdentity(SqlExpr stmt) {
        buffer.append(" ROWNUM ");
    }
}
