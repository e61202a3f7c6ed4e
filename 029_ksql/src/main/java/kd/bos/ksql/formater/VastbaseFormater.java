/*
 * Turns parsed KSQL statement and expression trees into SQL text for a dialect that offers
 * information_schema views, pg_indexes, DATE_PART, SERIAL column types and anonymous DO blocks. It
 * does this by overriding the generic formatter's per-node hooks. Every hook appends to the
 * inherited buffer, and the hooks recurse through formatExpr, formatTableSource and
 * formatSelectBase, so nested queries, joins and expressions are written in place from left to
 * right. KSQL metadata pseudo-tables, pseudo-columns and function calls are renamed to dialect
 * equivalents, and unsupported nodes are rejected with FormaterException. While a SELECT is
 * written, the saveColumnName2Context field and the formaterContext property realColumnNames
 * record the column names of the outermost select.
 */
package kd.bos.ksql.formater;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import kd.bos.ksql.datatype.DataType;
import kd.bos.ksql.dom.AbstractUpdateItem;
import kd.bos.ksql.dom.KHints;
import kd.bos.ksql.dom.SqlAlterTableAddDefaultItem;
import kd.bos.ksql.dom.SqlAlterTableAddItem;
import kd.bos.ksql.dom.SqlAlterTableAlterColumnItem;
import kd.bos.ksql.dom.SqlAlterTableDropDefaultItem;
import kd.bos.ksql.dom.SqlAlterTableDropItem;
import kd.bos.ksql.dom.SqlBlockStmt;
import kd.bos.ksql.dom.SqlColumnDef;
import kd.bos.ksql.dom.SqlDelete;
import kd.bos.ksql.dom.SqlInsert;
import kd.bos.ksql.dom.SqlJoinedTableSource;
import kd.bos.ksql.dom.SqlOrderByItem;
import kd.bos.ksql.dom.SqlSelect;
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
import kd.bos.ksql.dom.SqlUpdate;
import kd.bos.ksql.dom.SubQueryUpdateItem;
import kd.bos.ksql.dom.expr.SqlBinaryOpExpr;
import kd.bos.ksql.dom.expr.SqlCharExpr;
import kd.bos.ksql.dom.expr.SqlDateTimeExpr;
import kd.bos.ksql.dom.expr.SqlExpr;
import kd.bos.ksql.dom.expr.SqlIdentifierExpr;
import kd.bos.ksql.dom.expr.SqlInListExpr;
import kd.bos.ksql.dom.expr.SqlIntExpr;
import kd.bos.ksql.dom.expr.SqlMethodInvokeExpr;
import kd.bos.ksql.dom.expr.SqlNCharExpr;
import kd.bos.ksql.dom.expr.SqlPriorIdentifierExpr;
import kd.bos.ksql.dom.stmt.SqlAlterTableStmt;
import kd.bos.ksql.dom.stmt.SqlBreakStmt;
import kd.bos.ksql.dom.stmt.SqlCloseStmt;
import kd.bos.ksql.dom.stmt.SqlContinueStmt;
import kd.bos.ksql.dom.stmt.SqlCreateIndexStmt;
import kd.bos.ksql.dom.stmt.SqlCreateTableStmt;
import kd.bos.ksql.dom.stmt.SqlCursorLoopStmt;
import kd.bos.ksql.dom.stmt.SqlDeallocateStmt;
import kd.bos.ksql.dom.stmt.SqlDeleteStmt;
import kd.bos.ksql.dom.stmt.SqlDropViewStmt;
import kd.bos.ksql.dom.stmt.SqlExecStmt;
import kd.bos.ksql.dom.stmt.SqlFetchStmt;
import kd.bos.ksql.dom.stmt.SqlGotoStmt;
import kd.bos.ksql.dom.stmt.SqlIfStmt;
import kd.bos.ksql.dom.stmt.SqlInsertStmt;
import kd.bos.ksql.dom.stmt.SqlLabelStmt;
import kd.bos.ksql.dom.stmt.SqlOpenStmt;
import kd.bos.ksql.dom.stmt.SqlSetLocalVariantStmt;
import kd.bos.ksql.dom.stmt.SqlShowColumnsStmt;
import kd.bos.ksql.dom.stmt.SqlShowTablesStmt;
import kd.bos.ksql.dom.stmt.SqlStmt;
import kd.bos.ksql.dom.stmt.SqlUpdateStmt;
import kd.bos.ksql.dom.stmt.SqlWhileStmt;
import kd.bos.ksql.exception.NotSupportedException;
import kd.bos.ksql.parser.Token;
import kd.bos.ksql.util.UUTN;
import kd.bos.util.DisCardUtil;

/**
 * Inherits buffer, formaterContext, options and the name-length limits from SQLFormater and
 * overrides the node kinds whose SQL differs here; any hook not overridden keeps the base class
 * behaviour.
 */
public class VastbaseFormater extends SQLFormater {

    /**
     * Per-instance switch that decides whether formatSelect records result column names. It starts
     * true and is ANDed with the options flag on each select, so once it becomes false it stays
     * false for the rest of this formatter's life. formatSelect clears it temporarily while it
     * writes an item's expression, and clears it for good when a column name starts with the
     * multiply token.
     */
    private boolean saveColumnName2Context = true;

    /**
     * Passes a null builder to the base constructor; the base class decides what buffer is then
     * used.
     */
    public VastbaseFormater() {
        this(null);
    }

    /**
     * Hands the builder to SQLFormater, which exposes it as the buffer field that every hook
     * appends to.
     */
    public VastbaseFormater(StringBuilder buffer) {
        super(buffer);
    }

    /**
     * Ignores the statement's fields and lists only rows whose table_type is 'BASE TABLE' in
     * schema 'public', so views are left out. The rows are ordered by table_name and exposed as a
     * single column called name.
     */
    protected void formatShowTablesStmt(SqlShowTablesStmt stmt) {
        String sql = "select table_name as name from information_schema.tables where table_schema ='public'"
                + " and table_type = 'BASE TABLE'" + " order by table_name";
        buffer.append(sql);
    }

    @Override
    protected void formatShowColumnsStmt(SqlShowColumnsStmt stmt) {
        // Builds a column listing from information_schema.columns for schema 'public' and aliases
        // the standard columns to the names callers read: default_length, data_precision,
        // data_scale and nullable. Without a table name, every column of every public table is
        // returned.
        String sql = "select column_name, data_type, character_maximum_length default_length,"
                + " numeric_precision as data_precision," + "numeric_scale data_scale, is_nullable nullable,"
                + " table_name " + " from information_schema.columns where table_schema ='public' ";
        // The filter is added only for a non-empty name. The name is lowercased and each single
        // quote is doubled so it stays inside the literal: a table name of My'Tab gives "and
        // table_name = 'my''tab' ".
        if (stmt.tableName != null && stmt.tableName.length() != 0) {
            sql += "and table_name = '" + stmt.tableName.toLowerCase().replace("'", "''") + "' ";
        }
        buffer.append(sql);
    }

    /**
     * Writes a procedure call as CALL name (args). Each argument goes through formatExpr, so
     * literals and nested calls get this dialect's rewriting. An empty parameter list still
     * produces the parentheses, for example "CALL p_sync ()".
     */
    protected void formatExecStmt(SqlExecStmt stmt) throws FormaterException {
        buffer.append("CALL ");
        buffer.append(stmt.processName);
        buffer.append(" (");
        // The flag puts ", " before every argument except the first: parameters a, 1 and 'x'
        // become "a, 1, 'x'".
        if (stmt.paramList.size() != 0) {
            boolean flag = false;
            for (Object obj : stmt.paramList) {
                if (flag) {
                    buffer.append(", ");
                }
                SqlExpr expr = (SqlExpr) obj;
                this.formatExpr(expr);
                flag = true;
            }
        }
        buffer.append(')');
    }

    /**
     * CASCADE is always appended, so dependent objects are dropped together with the view instead
     * of making the drop fail.
     */
    protected void formatDropViewStmt(SqlDropViewStmt stmt) throws FormaterException {
        buffer.append("DROP VIEW ");
        buffer.append(stmt.viewName);
        buffer.append(" CASCADE ");
    }

    @Override
    protected void formatColumnDef(SqlColumnDef column) throws FormaterException {
        // Writes one column definition in this order: lowercased name, type, NULL or NOT NULL,
        // DEFAULT, CONSTRAINT name, PRIMARY KEY, UNIQUE, CHECK. formatCreateTableStmt and the ADD
        // branch of formatAlterTableStmt both call it, so any change here affects both statements.
        if (column.name == null) {
            throw new FormaterException("column name is null");
        }

        // The length test compares against max_length_of_constraint_name, and a value of -1 turns
        // the check off. A name that is too long throws before anything is appended, so the buffer
        // is left without a partial column.
        if ((this.max_length_of_constraint_name != -1) && (column.name != null)
                && (column.name.length() > this.max_length_of_constraint_name)) {
            throw new FormaterException("column name greate than " + this.max_length_of_column_name
                    + ", column name is '" + column.name + "'");
        }

        // Column names are always lowercased. A column FNumber is written as fnumber, which is
        // what later comparisons against metadata names expect.
        buffer.append(column.name.toLowerCase());
        buffer.append(" ");
        this.addColumnDataType(column);

        // Boolean.TRUE writes NULL, except on a primary-key column, where the clause is omitted.
        // Boolean.FALSE writes NOT NULL. A null allowNull writes no nullability clause at all.
        if ((column.allowNull != null) && (column.allowNull == Boolean.TRUE)) {
            if (!column.isPrimaryKey) { // 可空的主键无须显式写NULL
                buffer.append(" NULL");
            }
        } else if ((column.allowNull != null) && (column.allowNull == Boolean.FALSE)) {
            buffer.append(" NOT NULL");
        } else {
            DisCardUtil.discard();
        }

        // A default is formatted as an expression, so function calls are rewritten too. A NUMERIC
        // column fqty with precision 18, scale 2, allowNull FALSE and default 0 gives "fqty
        // NUMERIC (18, 2) NOT NULL DEFAULT 0".
        if (column.defaultValueExpr != null) {
            buffer.append(" DEFAULT ");
            this.formatExpr(column.defaultValueExpr);
        }
        // The inline constraint name is checked by the inherited validConstraintName before it is
        // written. An empty name is skipped rather than producing a bare CONSTRAINT keyword.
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

        // The check expression goes through formatExpr inside explicit parentheses, so its
        // operators are rewritten like any other expression.
        if (column.checkExpr != null) {
            buffer.append(" CHECK (");
            this.formatExpr(column.checkExpr);
            buffer.append(")");
        }
    }

    /**
     * Writes ALTER TABLE with a lowercased table name, then one clause chosen by the runtime type
     * of stmt.item. ADD, DROP, ALTER COLUMN, SET DEFAULT and DROP DEFAULT are handled; any other
     * item type throws FormaterException.
     */
    protected final void formatAlterTableStmt(SqlAlterTableStmt stmt) throws FormaterException {
        buffer.append("ALTER TABLE ");
        buffer.append(stmt.tableName.toLowerCase());
        if ((stmt.item instanceof SqlAlterTableAddItem)) {
            Iterator iterator;
            SqlAlterTableAddItem addColumnDefItem = (SqlAlterTableAddItem) stmt.item;
            // Each added column after the first is prefixed with ", ADD ": columns a and b give
            // "ALTER TABLE t ADD a INTEGER, ADD b TEXT".
            buffer.append(" ADD ");
            iterator = addColumnDefItem.columnDefItemList.iterator();
            boolean flag = false;
            while (iterator.hasNext()) {
                if (flag) {
                    buffer.append(", ADD ");
                }
                SqlColumnDef columnDef = (SqlColumnDef) iterator.next();
                this.formatColumnDef(columnDef);
                flag = true;
            }

            // The constraint loop continues with the same flag as the column loop. A constraint
            // that follows columns therefore also gets ", ADD ", and a constraint with no columns
            // before it follows the initial " ADD " directly.
            iterator = addColumnDefItem.constraintItemList.iterator();
            while (iterator.hasNext()) {
                if (flag) {
                    buffer.append(", ADD ");
                }
                SqlTableConstraint constraint = (SqlTableConstraint) iterator.next();
                // A constraint error is rethrown with the table name in the message and the
                // original exception as cause, so the failing ALTER statement can be identified.
                try {
                    this.formatTableConstraint(constraint);
                } catch (FormaterException ex) {
                    throw new FormaterException(
                            "alter table statement invalid. table name is '" + stmt.tableName + "', " + ex.getMessage(),
                            ex);
                }
                flag = true;
            }
        } else if ((stmt.item instanceof SqlAlterTableDropItem)) {
            Iterator iterator;
            SqlAlterTableDropItem dropColumnDefItem = (SqlAlterTableDropItem) stmt.item;

            // The first dropped column gets the COLUMN keyword and the rest are comma-separated:
            // columns a and b give " DROP COLUMN a, b". The names are appended as given, without
            // lowercasing.
            buffer.append(" DROP ");
            iterator = dropColumnDefItem.columnDefItemList.iterator();
            boolean flag = false;
            while (iterator.hasNext()) {
                if (flag) {
                    buffer.append(", ");
                } else {
                    buffer.append("COLUMN ");
                }
                String columnDef = (String) iterator.next();
                buffer.append(columnDef);
                flag = true;
            }

            // The flag is reset so that the first constraint name gets its own CONSTRAINT keyword,
            // with the remaining names comma-separated after it.
            iterator = dropColumnDefItem.constraintItemList.iterator();
            flag = false;
            while (iterator.hasNext()) {
                if (flag) {
                    buffer.append(", ");
                } else {
                    buffer.append("CONSTRAINT ");
                }
                String columnDef = (String) iterator.next();
                buffer.append(columnDef);
                flag = true;
            }

        } else if ((stmt.item instanceof SqlAlterTableAlterColumnItem)) {
            // ALTER COLUMN writes the name and " type " plus the new data type through
            // formatColumnDefForAlterColumn. Nullability is handled afterwards by
            // formatColumnDefForAlterColumnNotNull, which may append a second statement.
            SqlAlterTableAlterColumnItem alterColumnDefItem = (SqlAlterTableAlterColumnItem) stmt.item;
            buffer.append(" ALTER COLUMN ");
            this.formatColumnDefForAlterColumn(alterColumnDefItem.columnDef);
            formatColumnDefForAlterColumnNotNull(stmt, alterColumnDefItem.columnDef);
        } else if ((stmt.item instanceof SqlAlterTableAddDefaultItem)) {
            // Writes "ALTER COLUMN name SET DEFAULT expr"; the column name is appended exactly as
            // stored, without lowercasing.
            SqlAlterTableAddDefaultItem addDefaultItem = (SqlAlterTableAddDefaultItem) stmt.item;
            buffer.append(" ALTER COLUMN ");
            buffer.append(addDefaultItem.columnName);
            buffer.append(" SET DEFAULT ");
            this.formatExpr(addDefaultItem.value);
        } else if ((stmt.item instanceof SqlAlterTableDropDefaultItem)) {
            // Removing a default needs only the column name: "ALTER COLUMN fprice DROP DEFAULT".
            SqlAlterTableDropDefaultItem dropDefaultItem = (SqlAlterTableDropDefaultItem) stmt.item;
            buffer.append(" ALTER COLUMN ");
            buffer.append(dropDefaultItem.columnName);
            buffer.append(" DROP DEFAULT");
        } else {
            throw new FormaterException("TODO");
        }
    }

    /**
     * Writes a date-time literal as a quoted 'YYYY-MM-DD HH:MM:SS' text. Every part below 10 gets
     * one leading zero. For example, year 2024, month 5, day 7, hour 9, minute 3, second 0 give
     * '2024-05-07 09:03:00'. A year below 10 is padded to only two digits, so year 5 gives '05'.
     */
    @Override
    protected void formatDateTimeExpr(SqlDateTimeExpr expr) throws FormaterException {
        if (expr.getYear() < 10) {
            buffer.append("'0");
        } else {
            buffer.append("'");
        }
        buffer.append(expr.getYear());

        if (expr.getMonth() < 10) {
            buffer.append("-0");
        } else {
            buffer.append("-");
        }
        buffer.append(expr.getMonth());

        if (expr.getDate() < 10) {
            buffer.append("-0");
        } else {
            buffer.append("-");
        }
        buffer.append(expr.getDate());

        if (expr.getHour() < 10) {
            buffer.append(" 0");
        } else {
            buffer.append(" ");
        }
        buffer.append(expr.getHour());

        if (expr.getMinute() < 10) {
            buffer.append(":0");
        } else {
            buffer.append(":");
        }
        buffer.append(expr.getMinute());

        if (expr.getSecond() < 10) {
            buffer.append(":0");
        } else {
            buffer.append(":");
        }
        buffer.append(expr.getSecond());

        buffer.append("'");
    }

    /**
     * Writes one SELECT. Clauses come in a fixed order: optional CREATE TABLE AS, SELECT list,
     * FROM, WHERE, GROUP BY, HAVING, ORDER BY, then LIMIT/OFFSET. Along the way the method can
     * record the result column names in formaterContext. Hierarchical queries and percent limits
     * throw FormaterException.
     */
    @Override
    protected void formatSelect(SqlSelect select) throws FormaterException {
        // SELECT INTO is rewritten as CREATE TABLE new_table AS SELECT ..., so the target table is
        // created from the query result.
        if (select.into != null) {
            buffer.append("CREATE TABLE ");
            buffer.append(select.into.new_table);
            buffer.append(" AS ");
        }

        // A plain SELECT is used unless there is a row limit and an ORDER BY. In that case the
        // query is wrapped, and the closing ") L_JOBS LIMIT n" is added after ORDER BY. For
        // example, a limit of 10 ordered by a gives "SELECT * FROM (SELECT a FROM t ORDER BY a
        // ASC) L_JOBS LIMIT 10".
        if ((select.limit == null) || (select.limit.rowCount == -1) || (select.orderBy.size() == 0)) {
            buffer.append("SELECT ");
        } else {
            // 带 limit 与 order by 时用子查询包裹
            buffer.append("SELECT * FROM (SELECT ");
        }

        // distinct 1 writes DISTINCT and 0 writes nothing. Any other value throws before the
        // select list is written.
        if (select.distinct == 1) {
            buffer.append("DISTINCT ");
        } else if (select.distinct == 0) {
            DisCardUtil.discard();
        } else {
            throw new FormaterException("distinct option not support.");
        }

        // Recording is kept only while the options object exists and asks for it. Because of the
        // AND, a select formatted after the flag has been cleared never records.
        saveColumnName2Context &= (options != null) && options.isSaveColumnName2Context();
        ArrayList<String> realColumnNames = new ArrayList<String>();

        boolean flag = false;
        for (Iterator iterator = select.selectList.iterator(); iterator.hasNext();) {
            if (flag) {
                buffer.append(", ");
            }

            SqlSelectItem item = (SqlSelectItem) iterator.next();
            // An aliased character or national character literal is wrapped as CAST(... AS
            // VARCHAR), so the aliased column gets the VARCHAR type.
            if ((item.alias != null) && (item.alias.length() != 0)) {
                if ((item.expr instanceof SqlCharExpr)) {
                    buffer.append("CAST(");
                    this.formatExpr(item.expr);
                    buffer.append(" AS VARCHAR)");
                } else if ((item.expr instanceof SqlNCharExpr)) {
                    buffer.append("CAST(");
                    this.formatExpr(item.expr);
                    buffer.append(" AS VARCHAR)");
                } else {
                    // The flag is cleared while the item's expression is written, so a sub-select
                    // inside the item sees false and does not record its own columns. The previous
                    // value is put back afterwards.
                    boolean currentSaveColumnName2Context = saveColumnName2Context;
                    if (currentSaveColumnName2Context) {
                        saveColumnName2Context = false;
                    }
                    this.formatExpr(item.expr);
                    if (currentSaveColumnName2Context) {
                        saveColumnName2Context = true;
                    }
                }
                // The alias is written in lowercase, but the recorded name is the alias with any
                // surrounding quotes or brackets removed, in uppercase: alias [Name] is written as
                // "[name]" and recorded as NAME.
                buffer.append(" AS ");
                buffer.append(item.alias.toLowerCase());
                if (saveColumnName2Context) {
                    realColumnNames.add(this.parseRealNameOrAlias(item.alias).toUpperCase());
                }
            } else {
                // Unaliased items are written with appendBrace false, so a top-level operator
                // expression is not wrapped in extra parentheses.
                boolean currentSaveColumnName2Context = saveColumnName2Context;
                if (currentSaveColumnName2Context) {
                    saveColumnName2Context = false;
                }
                this.formatExpr(item.expr, false);
                if (currentSaveColumnName2Context) {
                    saveColumnName2Context = true;
                }
                // The recorded name is taken from the item itself. An identifier is unquoted. For
                // an operator expression, the text of its right side is unquoted, so t.fname
                // records fname. Any other expression records its full toString text.
                if (saveColumnName2Context) {
                    String columnName;
                    if (item.expr.type == SqlExpr.IDENTIFIER) {
                        columnName = this.parseRealNameOrAlias(item.expr.toString());
                    } else {
                        if (item.expr.type == SqlExpr.BINARY_OP) {
                            columnName = this
                                    .parseRealNameOrAlias(((SqlBinaryOpExpr) item.expr).right.toString());
                        } else {
                            columnName = item.expr.toString();
                        }
                    }
                    // A star item makes the column list unknowable, so recording is switched off.
                    // It then stays off for later selects on this formatter. The star name has
                    // already been added to the local list, but that list is not stored.
                    if (columnName.startsWith(Token.MulToken.value)) {
                        saveColumnName2Context = false;
                    }
                    realColumnNames.add(columnName);
                }
            }
            flag = true;
        }
        // The list is stored only when no earlier select has stored one, so the first recording
        // select on a formatter keeps its names.
        if ((this.formaterContext.getProperty("realColumnNames") == null) && saveColumnName2Context) {
            this.formaterContext.setProperty("realColumnNames", realColumnNames);
        }

        if (select.tableSource != null) {
            buffer.append(" FROM ");
            this.formatTableSource(select.tableSource);
        }

        if (select.condition != null) {
            buffer.append(" WHERE ");
            this.formatExpr(select.condition);
        }

        // A hierarchical (tree-walking) clause has no translation here and throws after FROM and
        // WHERE have already been appended.
        if (select.hierarchicalQueryClause != null) {
            throw new FormaterException("NOT SUPPORT hierarchicalQueryClause");
        }

        if (select.groupBy.size() != 0) {
            buffer.append(" GROUP BY ");

            flag = false;
            for (Iterator iterator = select.groupBy.iterator(); iterator.hasNext();) {
                if (flag) {
                    buffer.append(", ");
                }

                SqlExpr expr = (SqlExpr) iterator.next();
                this.formatExpr(expr);
                flag = true;
            }
        }

        if (select.having != null) {
            buffer.append(" HAVING ");
            this.formatExpr(select.having);
        }

        // Sort mode 0 writes ASC and every other mode writes DESC; each item's expression goes
        // through formatExpr.
        if (select.orderBy.size() != 0) {
            buffer.append(" ORDER BY ");

            flag = false;
            for (Iterator iterator = select.orderBy.iterator(); iterator.hasNext();) {
                if (flag) {
                    buffer.append(", ");
                }

                SqlOrderByItem orderByIterm = (SqlOrderByItem) iterator.next();
                this.formatExpr(orderByIterm.expr);
                if (orderByIterm.mode == 0) {
                    buffer.append(" ASC");
                } else {
                    buffer.append(" DESC");
                }
                flag = true;
            }
        }

        // A rowCount of -1 means no limit. Without ORDER BY the limit is appended directly, as in
        // "SELECT a FROM t LIMIT 10".
        if ((select.limit != null) && (select.limit.rowCount != -1)) {
            if (select.orderBy.size() == 0) {
                buffer.append(" LIMIT ");
            } else {
                buffer.append(") L_JOBS LIMIT "); // L_JOBS为子查询别名
            }
            buffer.append(select.limit.rowCount);

            // The percent check runs after the row count has been written, so a percent limit
            // throws with a partial LIMIT clause already in the buffer.
            if (select.limit.type == SqlSelectLimit.Percent) {
                throw new FormaterException("Not support");
            }

            // An offset of 0 is omitted; offset 20 with limit 10 gives " LIMIT 10 OFFSET 20".
            if (select.limit.offset != 0) {
                buffer.append(" OFFSET ");
                buffer.append(select.limit.offset);
            }
        }
    }

    /**
     * Removes one pair of surrounding double quotes or square brackets: "Col" and [Col] both give
     * Col, and the text is otherwise kept as is. The name must not be empty, because charAt(0)
     * throws StringIndexOutOfBoundsException on an empty string.
     */
    private String parseRealNameOrAlias(String columnName) {
        boolean removeFirstAndLast = (columnName.charAt(0) == '"') && (columnName.charAt(columnName.length() - 1) == '"');
        removeFirstAndLast |= (columnName.charAt(0) == '[')
                && (columnName.charAt(columnName.length() - 1) == ']');
        if (removeFirstAndLast) {
            columnName = columnName.substring(1, columnName.length() - 1);
        }
        return columnName;
    }

    /**
     * Writes a select list the same way formatSelect does (CAST for aliased literals, lowercased
     * aliases) and collects the raw alias or expression text of each item. It replaces
     * realColumnNames only when that property already exists. It returns true when at least one
     * item was written.
     */
    private boolean formatSelectColumnList(SqlSelect select) throws FormaterException {
        boolean flag = false;
        ArrayList<String> realColumnNames = new ArrayList<String>();
        boolean hasStar = false;
        for (Iterator iterator = select.selectList.iterator(); iterator.hasNext();) {
            if (flag) {
                buffer.append(", ");
            }

            SqlSelectItem item = (SqlSelectItem) iterator.next();
            if ((item.alias != null) && (item.alias.length() != 0)) {
                if ((item.expr instanceof SqlCharExpr)) {
                    buffer.append("CAST(");
                    this.formatExpr(item.expr);
                    buffer.append(" AS VARCHAR)");
                } else if ((item.expr instanceof SqlNCharExpr)) {
                    buffer.append("CAST(");
                    this.formatExpr(item.expr);
                    buffer.append(" AS VARCHAR)");
                } else {
                    this.formatExpr(item.expr);
                }
                buffer.append(" AS ");
                buffer.append(item.alias.toLowerCase());
                realColumnNames.add(item.alias);
            } else {
                this.formatExpr(item.expr, false);
                realColumnNames.add(item.expr.toString());
            }
            flag = true;
        }
        if (this.formaterContext.getProperty("realColumnNames") != null) {
            this.formaterContext.setProperty("realColumnNames", realColumnNames);
        }
        return flag;
    }

    /**
     * Rewrites a KSQL function call by matching its uppercased name against a fixed chain of
     * names. Most branches check the argument count and throw FormaterException("ERROR") on a
     * mismatch, then write the dialect form, with each argument passed back through formatExpr.
     * Names not matched fall through to the inherited handler for unknown methods.
     */
    protected void formatMethodInvokeExpr(SqlMethodInvokeExpr expr) throws FormaterException {
        // A qualified call such as s.fn(x) writes the owner and a dot before the translated name,
        // whichever branch is taken.
        if (expr.owner != null) {
            formatExpr(expr.owner);
            buffer.append('.');
        }

        // Uppercasing with Locale.ENGLISH keeps the match independent of the JVM default locale,
        // where letters such as i can map to other uppercase characters.
        String methodNameI = expr.methodName.toUpperCase(Locale.ENGLISH);

        // Functions with the same meaning in the target dialect are copied through with the same
        // name and arity, for example ABS(x) stays ABS(x).
        if (methodNameI.compareTo("ABS") == 0) {
            if (expr.parameters.size() == 1) {
                buffer.append("ABS(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
        } else if (methodNameI.compareTo("ACOS") == 0) {
            if (expr.parameters.size() == 1) {
                buffer.append("ACOS(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
        } else if (methodNameI.compareTo("ASIN") == 0) {
            if (expr.parameters.size() == 1) {
                buffer.append("ASIN(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
        } else if (methodNameI.compareTo("ATAN") == 0) {
            if (expr.parameters.size() == 1) {
                buffer.append("ATAN(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
        } else if (methodNameI.compareTo("ATN2") == 0) {
            if (expr.parameters.size() == 2) {
                buffer.append("ATN2(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(", ");
                formatExpr((SqlExpr) expr.parameters.get(1));
                buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
        } else if (methodNameI.compareTo("CEILING") == 0) {
            if (expr.parameters.size() == 1) {
                buffer.append("CEILING(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
        } else if (methodNameI.compareTo("COS") == 0) {
            if (expr.parameters.size() == 1) {
                buffer.append("COS(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
        } else if (methodNameI.compareTo("EXP") == 0) {
            if (expr.parameters.size() == 1) {
                buffer.append("EXP(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
        } else if (methodNameI.compareTo("FLOOR") == 0) {
            if (expr.parameters.size() == 1) {
                buffer.append("FLOOR(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
        } else if (methodNameI.compareTo("MOD") == 0) {
            // MOD becomes the infix % operator in parentheses: MOD(a, 3) gives "(a % 3)".
            if (expr.parameters.size() == 2) {
                buffer.append("(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(" % ");
                formatExpr((SqlExpr) expr.parameters.get(1));
                buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
        } else if (methodNameI.compareTo("LOG") == 0) {
            if (expr.parameters.size() == 1) {
                buffer.append("LOG(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
        } else if (methodNameI.compareTo("POWER") == 0) {
            if (expr.parameters.size() == 2) {
                buffer.append("POWER(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(", ");
                formatExpr((SqlExpr) expr.parameters.get(1));
                buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
        } else if (methodNameI.compareTo("ROUND") == 0) {
            if (expr.parameters.size() == 2) {
                buffer.append("ROUND(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(", ");
                formatExpr((SqlExpr) expr.parameters.get(1));
                buffer.append(")");
            } else if (expr.parameters.size() == 3) {
                // Three-argument ROUND uses the third argument as a mode, which must be an integer
                // literal. 0 keeps ROUND and any other value truncates: ROUND(x, 2, 1) gives
                // "TRUNC(x, 2)". A non-literal mode throws.
                SqlExpr thirdExpr = (SqlExpr) expr.parameters.get(2);
                if (thirdExpr instanceof SqlIntExpr) {
                    int val = Integer.parseInt(((SqlIntExpr) thirdExpr).text);
                    if (val == 0) {
                        buffer.append("ROUND(");
                        formatExpr((SqlExpr) expr.parameters.get(0));
                        buffer.append(", ");
                        formatExpr((SqlExpr) expr.parameters.get(1));
                        buffer.append(")");
                    } else {
                        buffer.append("TRUNC(");
                        formatExpr((SqlExpr) expr.parameters.get(0));
                        buffer.append(", ");
                        formatExpr((SqlExpr) expr.parameters.get(1));
                        buffer.append(")");
                    }
                } else {
                    throw new FormaterException("ERROR");
                }
            } else {
                throw new FormaterException("ERROR");
            }
        } else if (methodNameI.compareToIgnoreCase("SIGN") == 0) {
            if (expr.parameters.size() == 1) {
                buffer.append("SIGN(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
        } else if (methodNameI.compareTo("SIN") == 0) {
            if (expr.parameters.size() == 1) {
                buffer.append("SIN(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
        } else if (methodNameI.compareTo("SQRT") == 0) {
            if (expr.parameters.size() == 1) {
                buffer.append("SQRT(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
        } else if (methodNameI.compareTo("TAN") == 0) {
            if (expr.parameters.size() == 1) {
                buffer.append("TAN(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
        } else if (methodNameI.compareTo("CONVERT") == 0) {
            // CONVERT(type, value) takes the target type as an identifier, and at least two
            // parameters are read. DATETIME becomes TO_TIMESTAMP(value, 'YYYY-MM-DD HH24:MI:SS').
            // VARCHAR, NVARCHAR, CHAR and NCHAR write the value unchanged. Other types throw.
            if (expr.parameters.get(0) instanceof SqlIdentifierExpr) {
                SqlIdentifierExpr identExpr = (SqlIdentifierExpr) expr.parameters.get(0);
                if (identExpr.value.compareToIgnoreCase("DATETIME") == 0) {
                    buffer.append("TO_TIMESTAMP(");
                    formatExpr((SqlExpr) expr.parameters.get(1));
                    buffer.append(", 'YYYY-MM-DD HH24:MI:SS')");
                } else if ((identExpr.value.compareToIgnoreCase("VARCHAR") == 0)
                        || (identExpr.value.compareToIgnoreCase("NVARCHAR") == 0)
                        || (identExpr.value.compareToIgnoreCase("CHAR") == 0)
                        || (identExpr.value.compareToIgnoreCase("NCHAR") == 0)) {
                    formatExpr((SqlExpr) expr.parameters.get(1));
                } else {
                    throw new FormaterException("TODO");
                }
                // Returns at once because this branch has finished the whole call; there is
                // nothing to add after the conversion.
                return;
            } else {
                throw new FormaterException("ERROR");
            }
        } else if (methodNameI.compareTo("CURDATE") == 0) {
            // CURDATE() gives the date-only current_date, while CURTIME() gives now().
            if (expr.parameters.size() == 0) {
                buffer.append("current_date");
            } else {
                throw new FormaterException("ERROR");
            }
        } else if (methodNameI.compareTo("CURTIME") == 0) {
            if (expr.parameters.size() == 0) {
                buffer.append("now()");
            } else {
                throw new FormaterException("ERROR");
            }
        } else if (methodNameI.compareTo("DATEADD") == 0) {
            // Two arguments add a number of seconds: DATEADD(d, 60) gives "d + 60 * interval '1
            // second'". Three arguments take the unit first and the date last: DATEADD(day, 3, d)
            // gives "d + 3 * interval '1 day'".
            if (expr.parameters.size() == 2) {
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(" + ");
                formatExpr((SqlExpr) expr.parameters.get(1));
                buffer.append(" * ").append("interval ");
                buffer.append("'1 second'");
                return;
            }
            if (expr.parameters.size() == 3) {
                formatExpr((SqlExpr) expr.parameters.get(2));
                buffer.append(" + ");
                formatExpr((SqlExpr) expr.parameters.get(1));
                buffer.append(" * interval '1 ");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append("'");

            }
        } else if (methodNameI.compareTo("DATEDIFF") == 0) {
            // The second argument minus the first, as whole seconds: a 2-day difference gives
            // 2 * 86400 = 172800.
            if (expr.parameters.size() == 2) {
                buffer.append("trunc(date_part('epoch',(");
                formatExpr((SqlExpr) expr.parameters.get(1));
                buffer.append(" - ");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")))");
            } else if (expr.parameters.size() == 3) {
                // The datepart must be a non-empty identifier, compared in uppercase. Parameter 1
                // is the start and parameter 2 the end, so each form works on end minus start.
                SqlExpr datepartExpr = (SqlExpr) expr.parameters.get(0);
                if (datepartExpr instanceof SqlIdentifierExpr) {
                    String datepart = ((SqlIdentifierExpr) datepartExpr).value;
                    if (datepart == null || datepart.length() == 0) {
                        throw new FormaterException("illegal datepart.");
                    }
                    datepart = datepart.toUpperCase(Locale.ENGLISH);

                    // Whole years come from age(end, start): from 2020-01-15 to 2023-01-10 the age
                    // is 2 years 11 months 26 days, which gives 2.
                    if ("YEAR".equals(datepart) || "YY".equals(datepart) || "YYYY".equals(datepart)) {
                        buffer.append("date_part('year',age(");
                        formatExpr((SqlExpr) expr.parameters.get(2));
                        buffer.append(",");
                        formatExpr((SqlExpr) expr.parameters.get(1));
                        buffer.append("))");
                    } else if ("MONTH".equals(datepart) || "MM".equals(datepart) || "M".equals(datepart)) {
                        // Months are years times 12 plus the month field of the age: from
                        // 2020-01-15 to 2021-03-20 the age is 1 year 2 months, which gives 14.
                        buffer.append("(date_part('year',age(");
                        formatExpr((SqlExpr) expr.parameters.get(2));
                        buffer.append(",");
                        formatExpr((SqlExpr) expr.parameters.get(1));
                        buffer.append("))*12 ");

                        buffer.append(" + date_part('month',age(");
                        formatExpr((SqlExpr) expr.parameters.get(2));
                        buffer.append(",");
                        formatExpr((SqlExpr) expr.parameters.get(1));
                        buffer.append(")))");
                    } else if ("DAY".equals(datepart) || "DD".equals(datepart) || "D".equals(datepart)) {
                        // Days read the day field of end minus start. A 3-day gap gives 3; any
                        // time of day in the difference is not counted in this field.
                        buffer.append("date_part('day',(");
                        formatExpr((SqlExpr) expr.parameters.get(2));
                        buffer.append(" - ");
                        formatExpr((SqlExpr) expr.parameters.get(1));
                        buffer.append("))");
                    } else if ("HOUR".equals(datepart) || "HH".equals(datepart)) {
                        // Hours, minutes and seconds divide the epoch of end - start: 3 days
                        // gives 72 hours, 4320 minutes or 259200 seconds.
                        buffer.append("trunc(date_part('epoch',(");
                        formatExpr((SqlExpr) expr.parameters.get(2));
                        buffer.append(" - ");
                        formatExpr((SqlExpr) expr.parameters.get(1));
                        buffer.append(")) / 3600)");
                    } else if ("MINUTE".equals(datepart) || "MI".equals(datepart) || "N".equals(datepart)) {
                        buffer.append("trunc(date_part('epoch',(");
                        formatExpr((SqlExpr) expr.parameters.get(2));
                        buffer.append(" - ");
                        formatExpr((SqlExpr) expr.parameters.get(1));
                        buffer.append(")) / 60)");
                    } else if ("SECOND".equals(datepart) || "SS".equals(datepart) || "S".equals(datepart)) {
                        buffer.append("trunc(date_part('epoch',(");
                        formatExpr((SqlExpr) expr.parameters.get(2));
                        buffer.append(" - ");
                        formatExpr((SqlExpr) expr.parameters.get(1));
                        buffer.append(")))");
                    } else {
                        throw new FormaterException("not support datepart:" + datepart);
                    }
                } else {
                    throw new FormaterException("illegal datepart.");
                }
            } else {
                throw new FormaterException("ERROR");
            }
        } else if (methodNameI.compareTo("DATENAME") == 0) {
            /*
             * DATEPART参数：
             * year yy yyyy 年 quarter qq q 季度 month mm m 月 dayofyear dy y 年的日期 day dd d 日期
             * week wk ww 周 hour hh 时 minute mi n 分钟 second ss s 秒
             */
            if (expr.parameters.size() == 2) {
                // DATENAME(part, date) becomes DATE_PART with the matching field name; the part
                // codes follow the list in the comment above. It returns right after writing, and
                // a part code not in the list throws.
                SqlExpr datepartExpr = (SqlExpr) expr.parameters.get(0);
                if (datepartExpr instanceof SqlIdentifierExpr) {
                    String datepart = ((SqlIdentifierExpr) datepartExpr).value;
                    if (datepart == null || datepart.length() == 0) {
                        throw new FormaterException("illegal datepart.");
                    }
                    datepart = datepart.toUpperCase(Locale.ENGLISH);

                    if ("YEAR".equals(datepart) || "YY".equals(datepart) || "YYYY".equals(datepart)) {
                        buffer.append("DATE_PART('year', ");
                        formatExpr((SqlExpr) expr.parameters.get(1));
                        buffer.append(")");
                    } else if ("MONTH".equals(datepart) || "MM".equals(datepart) || "M".equals(datepart)) {
                        buffer.append("DATE_PART('month', ");
                        formatExpr((SqlExpr) expr.parameters.get(1));
                        buffer.append(")");
                    } else if ("QUARTER".equals(datepart) || "QQ".equals(datepart) || "Q".equals(datepart)) {
                        buffer.append("DATE_PART('quarter', ");
                        formatExpr((SqlExpr) expr.parameters.get(1));
                        buffer.append(")");
                    } else if ("DAYOFYEAR".equals(datepart) || "DY".equals(datepart) || "Y".equals(datepart)) {
                        buffer.append("DATE_PART('doy', ");
                        formatExpr((SqlExpr) expr.parameters.get(1));
                        buffer.append(")");
                    } else if ("DAY".equals(datepart) || "DD".equals(datepart) || "D".equals(datepart)) {
                        buffer.append("DATE_PART('day', ");
                        formatExpr((SqlExpr) expr.parameters.get(1));
                        buffer.append(")");
                    } else if ("WEEK".equals(datepart) || "WK".equals(datepart) || "WW".equals(datepart)) {
                        // Week numbers get 1 added to the DATE_PART week value.
                        buffer.append("DATE_PART('week', ");
                        formatExpr((SqlExpr) expr.parameters.get(1));
                        buffer.append(") + 1");
                    } else if ("HOUR".equals(datepart) || "HH".equals(datepart)) {
                        buffer.append("DATE_PART('hour', ");
                        formatExpr((SqlExpr) expr.parameters.get(1));
                        buffer.append(")");
                    } else if ("MINUTE".equals(datepart) || "MI".equals(datepart) || "N".equals(datepart)) {
                        buffer.append("DATE_PART('minute', ");
                        formatExpr((SqlExpr) expr.parameters.get(1));
                        buffer.append(")");
                    } else if ("SECOND".equals(datepart) || "SS".equals(datepart) || "S".equals(datepart)) {
                        buffer.append("DATE_PART('second', ");
                        formatExpr((SqlExpr) expr.parameters.get(1));
                        buffer.append(")");
                    } else {
                        throw new FormaterException("not support datepart:" + datepart);
                    }

                    return;
                }
            } else {
                throw new FormaterException("ERROR");
            }
        } else if (methodNameI.compareTo("DAYNAME") == 0) {
            if (expr.parameters.size() == 1) {
                // DAYNAME and MONTHNAME are written as DATENAME(DW, ...) and DATENAME(MM, ...)
                // text in the output. This method does not translate them again.
                buffer.append("DATENAME(DW, ");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
        } else if (methodNameI.compareTo("DAYOFMONTH") == 0) {
            if (expr.parameters.size() == 1) {
                buffer.append("DATE_PART('day', ");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
        } else if (methodNameI.compareTo("DAYOFWEEK") == 0) {
            if (expr.parameters.size() == 1) {
                // isodow numbers weekdays from 1 for Monday to 7 for Sunday.
                buffer.append("DATE_PART('isodow', ");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
        } else if (methodNameI.compareTo("DAYOFYEAR") == 0) {
            if (expr.parameters.size() == 1) {
                buffer.append("DATE_PART('doy', ");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
        } else if (methodNameI.compareTo("GETDATE") == 0) {
            if (expr.parameters.size() == 0) {
                // GETDATE() and NOW() both give LOCALTIMESTAMP, the current time without a time
                // zone.
                buffer.append("LOCALTIMESTAMP");
            } else {
                throw new FormaterException("ERROR");
            }
        } else if (methodNameI.compareTo("HOUR") == 0) {
            if (expr.parameters.size() == 1) {
                buffer.append("DATE_PART('hour', ");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
        } else if (methodNameI.compareTo("MINUTE") == 0) {
            if (expr.parameters.size() == 1) {
                buffer.append("DATE_PART('minute', ");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
        } else if (methodNameI.compareTo("MONTH") == 0) {
            if (expr.parameters.size() == 1) {
                buffer.append("DATE_PART('month', ");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
        } else if (methodNameI.compareTo("MONTHNAME") == 0) {
            if (expr.parameters.size() == 1) {
                buffer.append("DATENAME(MM, ");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
        } else if (methodNameI.compareTo("NOW") == 0) {
            if (expr.parameters.size() == 0) {
                buffer.append("LOCALTIMESTAMP");
            } else {
                throw new FormaterException("ERROR");
            }
        } else if (methodNameI.compareTo("QUARTER") == 0) {
            if (expr.parameters.size() == 1) {
                buffer.append("DATE_PART('quarter', ");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
        } else if (methodNameI.compareTo("SECOND") == 0) {
            if (expr.parameters.size() == 1) {
                buffer.append("DATE_PART('second', ");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
        } else if (methodNameI.compareTo("WEEK") == 0) {
            if (expr.parameters.size() == 1) {
                buffer.append("DATE_PART('week', ");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
        } else if (methodNameI.compareTo("YEAR") == 0) {
            if (expr.parameters.size() == 1) {
                buffer.append("DATE_PART('year', ");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
        } else if (methodNameI.compareTo("TO_DATE") == 0) {
            if (expr.parameters.size() == 1) {
                buffer.append("CAST(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(" AS TIMESTAMP)");
            } else {
                throw new FormaterException("ERROR");
            }
        } else if (methodNameI.compareTo("MONTHS_BETWEEN") == 0) {
            if (expr.parameters.size() == 2) {
                // MONTHS_BETWEEN(a, b) is written as DATEDIFF(MM, b, a) text with the arguments
                // swapped. This method does not translate that output any further.
                buffer.append("DATEDIFF(MM, ");
                formatExpr((SqlExpr) expr.parameters.get(1));
                buffer.append(", ");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
        } else if (methodNameI.compareTo("ADD_MONTHS") == 0) {
            if (expr.parameters.size() == 2) {
                // ADD_MONTHS through ADD_SECONDS require a column or operator expression as the
                // date and append a quoted interval text: ADD_MONTHS(fdate, 3) gives "fdate + '3
                // month'". The amount is formatted inside the quotes, so a literal is what yields
                // a valid interval.
                if ((expr.parameters.get(0) instanceof SqlBinaryOpExpr)
                        || (expr.parameters.get(0) instanceof SqlIdentifierExpr)) {
                    formatExpr((SqlExpr) expr.parameters.get(0));
                    buffer.append(" + '");
                    formatExpr((SqlExpr) expr.parameters.get(1));
                    buffer.append(" month'");
                } else {
                    throw new FormaterException("ADD_MONTHS parameter(0) error");
                }
            } else {
                throw new FormaterException("ERROR");
            }
        } else if (methodNameI.compareTo("ADD_YEARS") == 0) {
            if (expr.parameters.size() == 2) {
                if ((expr.parameters.get(0) instanceof SqlBinaryOpExpr)
                        || (expr.parameters.get(0) instanceof SqlIdentifierExpr)) {
                    formatExpr((SqlExpr) expr.parameters.get(0));
                    buffer.append(" + '");
                    formatExpr((SqlExpr) expr.parameters.get(1));
                    buffer.append(" year'");
                } else {
                    throw new FormaterException("ADD_YEARS parameter(0) error");
                }
            } else {
                throw new FormaterException("ERROR");
            }
        } else if (methodNameI.compareTo("ADD_DAYS") == 0) {
            if (expr.parameters.size() == 2) {
                if ((expr.parameters.get(0) instanceof SqlBinaryOpExpr)
                        || (expr.parameters.get(0) instanceof SqlIdentifierExpr)) {
                    formatExpr((SqlExpr) expr.parameters.get(0));
                    buffer.append(" + '");
                    formatExpr((SqlExpr) expr.parameters.get(1));
                    buffer.append(" day'");
                } else {
                    throw new FormaterException("ADD_DAYS parameter(0) error");
                }
            } else {
                throw new FormaterException("ERROR");
            }
        } else if (methodNameI.compareTo("ADD_HOURS") == 0) {
            if (expr.parameters.size() == 2) {
                if ((expr.parameters.get(0) instanceof SqlBinaryOpExpr)
                        || (expr.parameters.get(0) instanceof SqlIdentifierExpr)) {
                    formatExpr((SqlExpr) expr.parameters.get(0));
                    buffer.append(" + '");
                    formatExpr((SqlExpr) expr.parameters.get(1));
                    buffer.append(" hour'");
                } else {
                    throw new FormaterException("ADD_HOURS parameter(0) error");
                }
            } else {
                throw new FormaterException("ERROR");
            }
        } else if (methodNameI.compareTo("ADD_MINUTES") == 0) {
            if (expr.parameters.size() == 2) {
                if ((expr.parameters.get(0) instanceof SqlBinaryOpExpr)
                        || (expr.parameters.get(0) instanceof SqlIdentifierExpr)) {
                    formatExpr((SqlExpr) expr.parameters.get(0));
                    buffer.append(" + '");
                    formatExpr((SqlExpr) expr.parameters.get(1));
                    buffer.append(" minute'");
                } else {
                    throw new FormaterException("ADD_MINUTES parameter(0) error");
                }
            } else {
                throw new FormaterException("ERROR");
            }
        } else if (methodNameI.compareTo("ADD_SECONDS") == 0) {
            if (expr.parameters.size() == 2) {
                if ((expr.parameters.get(0) instanceof SqlBinaryOpExpr)
                        || (expr.parameters.get(0) instanceof SqlIdentifierExpr)) {
                    formatExpr((SqlExpr) expr.parameters.get(0));
                    buffer.append(" + '");
                    formatExpr((SqlExpr) expr.parameters.get(1));
                    buffer.append(" second'");
                } else {
                    throw new FormaterException("ADD_SECONDS parameter(0) error");
                }
            } else {
                throw new FormaterException("ERROR");
            }
        } else if (methodNameI.compareTo("ASCII") == 0) {
            if (expr.parameters.size() == 1) {
                buffer.append("ASCII(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
        } else if (methodNameI.compareTo("CHAR") == 0) {
            if (expr.parameters.size() == 1) {
                buffer.append("CHAR(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
        } else if (methodNameI.compareToIgnoreCase("CHARINDEX") == 0) {
            if (expr.parameters.size() == 2) {
                // CHARINDEX(needle, haystack) becomes POSITION(needle IN haystack). The
                // three-argument form searches a SUBSTRING that starts at the third argument,
                // which is appended as its raw text.
                buffer.append("POSITION(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(" IN ");
                formatExpr((SqlExpr) expr.parameters.get(1));
                buffer.append(")");
            } else if (expr.parameters.size() == 3) {
                buffer.append("POSITION(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(" IN ");
                buffer.append("SUBSTRING(");
                formatExpr((SqlExpr) expr.parameters.get(1));
                buffer.append(" from ");
                buffer.append((SqlExpr) expr.parameters.get(2));
                buffer.append("))");
            } else {
                throw new FormaterException("ERROR");
            }
        } else if (methodNameI.compareTo("NEWID") == 0) {
            if (expr.parameters.size() == 0) {
                // Generated ids are lowercased, so they compare equal to lowercase id text.
                buffer.append("LOWER(NEWID())");
            } else {
                throw new FormaterException("ERROR");
            }
        } else if (methodNameI.compareTo("NEWBOSID") == 0) {
            if (expr.parameters.size() == 1) {
                buffer.append("NEWBOSID(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");
            } else {
                throw new FormaterException("Unrecognized parameters");
            }
        } else if (methodNameI.compareTo("CONCAT") == 0) {
            // CONCAT needs at least one argument. The loop writes all but the last with a trailing
            // ", ", and the last is written after the loop: CONCAT(a, b, c) gives "CONCAT(a, b,
            // c)".
            if (expr.parameters.size() >= 1) {
                buffer.append("CONCAT(");
                int ps = expr.parameters.size() - 1;
                for (int pi = 0; pi < ps; pi++) {
                    formatExpr((SqlExpr) expr.parameters.get(pi));
                    buffer.append(", ");
                }
                formatExpr((SqlExpr) expr.parameters.get(expr.parameters.size() - 1));
                buffer.append(")");
            } else {
                throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
            }
        } else if (methodNameI.compareToIgnoreCase("LEFT") == 0) {
            if (expr.parameters.size() == 2) {
                // LEFT(s, n) becomes SUBSTR(s, 1, n), because positions start at 1.
                buffer.append("SUBSTR(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(", 1, ");
                formatExpr((SqlExpr) expr.parameters.get(1));
                buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
        } else if (methodNameI.compareTo("LEN") == 0) {
            if (expr.parameters.size() == 1) {
                // LEN and LENGTH both count characters with CHAR_LENGTH rather than bytes.
                buffer.append("CHAR_LENGTH(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
        } else if (methodNameI.compareTo("LENGTH") == 0) {
            if ((expr.parameters.size() == 1)) {
                buffer.append("CHAR_LENGTH(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
        } else if (methodNameI.compareTo("LOWER") == 0) {
            if (expr.parameters.size() == 1) {
                buffer.append("LOWER(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
        } else if (methodNameI.compareTo("LCASE") == 0) {
            if (expr.parameters.size() == 1) {
                buffer.append("LOWER(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
        } else if (methodNameI.compareTo("LTRIM") == 0) {
            if (expr.parameters.size() == 1) {
                buffer.append("LTRIM(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
        } else if (methodNameI.compareTo("REPLACE") == 0) {
            if (expr.parameters.size() == 3) {
                buffer.append("REPLACE(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(", ");
                formatExpr((SqlExpr) expr.parameters.get(1));
                buffer.append(", ");
                formatExpr((SqlExpr) expr.parameters.get(2));
                buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
        } else if (methodNameI.compareTo("RIGHT") == 0) {
            if (expr.parameters.size() == 2) {
                buffer.append("RIGHT(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(", ");
                formatExpr((SqlExpr) expr.parameters.get(1));
                buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
        } else if (methodNameI.compareTo("RTRIM") == 0) {
            if (expr.parameters.size() == 1) {
                buffer.append("RTRIM(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
        } else if (methodNameI.compareTo("SOUNDEX") == 0) {
            if (expr.parameters.size() == 1) {
                buffer.append("SOUNDEX(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
        } else if (methodNameI.compareTo("SUBSTRING") == 0) {
            if (expr.parameters.size() == 3) {
                buffer.append("SUBSTRING(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(", ");
                formatExpr((SqlExpr) expr.parameters.get(1));
                buffer.append(", ");
                formatExpr((SqlExpr) expr.parameters.get(2));
                buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
        } else if (methodNameI.compareTo("TRIM") == 0) {
            if (expr.parameters.size() == 1) {
                // TRIM is composed from the two one-sided trims: TRIM(x) gives "LTRIM(RTRIM(x))".
                buffer.append("LTRIM(RTRIM(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append("))");
            } else {
                throw new FormaterException("ERROR");
            }
        } else if (methodNameI.compareTo("UCASE") == 0) {
            if (expr.parameters.size() == 1) {
                buffer.append("UPPER(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
        } else if (methodNameI.compareTo("UPPER") == 0) {
            if (expr.parameters.size() == 1) {
                buffer.append("UPPER(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
        } else if (methodNameI.compareTo("TOCHAR") == 0 || methodNameI.compareTo("TO_CHAR") == 0) {
            if (expr.parameters.size() == 1) {
                // TO_CHAR with one argument is a plain VARCHAR cast. With two arguments, the
                // second must be a character literal naming one of three date formats, otherwise
                // the cast fails or the call is rejected. With three arguments and 'NUMBER', the
                // third gives either a format literal or a precision.
                buffer.append("CAST(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(" AS VARCHAR)");
            } else if (expr.parameters.size() == 2
                    && ((SqlCharExpr) expr.parameters.get(1)).text.compareToIgnoreCase("YYYY-MM-DD") == 0) {
                buffer.append("TO_CHAR(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(", 'YYYY-MM-DD')");
            } else if (expr.parameters.size() == 2
                    && ((SqlCharExpr) expr.parameters.get(1)).text.compareToIgnoreCase("YYYY-MM-DD HH24:MI:SS") == 0) {
                buffer.append("TO_CHAR(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(", 'YYYY-MM-DD HH24:MI:SS')");
            } else if (expr.parameters.size() == 2 && ((SqlCharExpr) expr.parameters.get(1)).text
                    .compareToIgnoreCase("YYYY-MM-DD HH24:MI:SS.FF9") == 0) {
                buffer.append("TO_CHAR(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(", 'YYYY-MM-DD HH24:MI:SS.FF9')");
            } else if (expr.parameters.size() == 3
                    && ((SqlCharExpr) expr.parameters.get(1)).text.compareToIgnoreCase("NUMBER") == 0) {
                // The exact class is compared, so only a plain character literal or integer
                // literal is accepted as the third argument.
                if (expr.parameters.get(2).getClass() == SqlCharExpr.class) {
                    buffer.append("TO_CHAR(");
                    formatExpr((SqlExpr) expr.parameters.get(0));
                    buffer.append(", ");
                    formatExpr((SqlExpr) expr.parameters.get(2));
                    buffer.append(")");
                } else if (expr.parameters.get(2).getClass() == SqlIntExpr.class) {
                    // 格式串为 999999999999999999999999999990D 后接 precision 个 9
                    buffer.append("Trim(TO_CHAR(");
                    formatExpr((SqlExpr) expr.parameters.get(0));
                    buffer.append(", '999999999999999999999999999990D");
                    // The precision adds that many 9 digits after the decimal point: precision 2
                    // gives the format '999999999999999999999999999990D99'. The outer Trim removes
                    // the padding that TO_CHAR leaves before the number.
                    int precision = ((SqlIntExpr) expr.parameters.get(2)).value;
                    for (int i = 0; i < precision; i++) {
                        buffer.append("9");
                    }
                    buffer.append("'))");
                } else {
                    throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
                }
            } else {
                throw new FormaterException("not support function " + methodNameI);
            }
        } else if ((methodNameI.compareTo("ISNULL") == 0)) {
            if (expr.parameters.size() == 2) {
                // ISNULL(a, b) becomes "CASE WHEN a IS NULL THEN b ELSE a END"; the first argument
                // is written twice.
                buffer.append("CASE WHEN ");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(" IS NULL THEN ");
                formatExpr((SqlExpr) expr.parameters.get(1));
                buffer.append(" ELSE ");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(" END");
            } else {
                throw new FormaterException("ERROR");
            }
        } else if (methodNameI.compareTo("NULLIF") == 0) {
            if (expr.parameters.size() == 2) {
                buffer.append("NULLIF(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(", ");
                formatExpr((SqlExpr) expr.parameters.get(1));
                buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
        } else if (methodNameI.compareTo("TO_NUMBER") == 0) {
            if (expr.parameters.size() == 1) {
                // TO_NUMBER always casts to FLOAT, whatever the value's scale.
                buffer.append("CAST(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(" AS FLOAT)");
            } else {
                throw new FormaterException("ERROR");
            }
        } else if ((methodNameI.compareTo("TO_INT") == 0) || (methodNameI.compareTo("TO_INTEGER") == 0)) {
            if (expr.parameters.size() == 1) {
                // The value is cast to FLOAT first, so text with a fractional part such as '12.7'
                // converts before the INTEGER cast.
                buffer.append("CAST(CAST(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(" AS FLOAT) AS INTEGER)");
            } else {
                throw new FormaterException("ERROR");
            }
        } else if ((methodNameI.compareTo("TO_DECIMAL") == 0) || (methodNameI.compareTo("DECIMAL") == 0)
                || (methodNameI.compareTo("DEC") == 0)) {
            if (expr.parameters.size() == 1) {
                // One argument casts to DECIMAL with the database default precision. Three
                // arguments give DECIMAL(p, s): TO_DECIMAL(x, 18, 2) gives "CAST(x AS DECIMAL(18,
                // 2))". Two arguments throw.
                buffer.append("CAST(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(" AS DECIMAL)");
            } else if (expr.parameters.size() == 3) {
                buffer.append("CAST(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(" AS DECIMAL(");
                formatExpr((SqlExpr) expr.parameters.get(1));
                buffer.append(", ");
                formatExpr((SqlExpr) expr.parameters.get(2));
                buffer.append("))");
            } else {
                throw new FormaterException("TO_DECIMAL's parameters num: " + expr.parameters.size());
            }
        } else if (methodNameI.compareTo("NATIVE_TYPE") == 0) {
            if (expr.parameters.size() == 1) {
                // The single argument must be a character literal. Its type name is converted
                // through DataType.getDataType(14).nativeType, and the result is written as a new
                // character literal.
                SqlCharExpr cexpr = (SqlCharExpr) expr.parameters.get(0);
                String type = cexpr.text;
                type = DataType.getDataType(14).nativeType(type);
                formatExpr(new SqlCharExpr(type));
            } else {
                throw new FormaterException("ERROR parameterNATIVE_TYPE");
            }
        } else if (methodNameI.compareTo("FIND_IN_SET") == 0) {
            if (expr.parameters.size() != 2) {
                throw new FormaterException("Unrecognized parameters");
            }
            // Only the first argument's text is written, followed by a "?" parameter marker, so
            // the set is supplied as a bound array value. The negated form uses !=any.
            buffer.append(expr.parameters.get(0));
            buffer.append(" =any(?) ");
        } else if (methodNameI.compareTo("NOT_FIND_IN_SET") == 0) {
            if (expr.parameters.size() != 2) {
                throw new FormaterException("Unrecognized parameters");
            }
            buffer.append(expr.parameters.get(0));
            buffer.append(" !=any(?) ");
        } else if (methodNameI.compareTo("ST_ASTEXT") == 0) {
            if (expr.parameters.size() != 1) {
                throw new FormaterException("Unrecognized parameters");
            }
            // The spatial functions keep their names; some arguments are appended as raw text and
            // others through formatExpr.
            buffer.append("ST_ASTEXT");
            buffer.append("(").append(expr.parameters.get(0));
            buffer.append(")");
        } else if (methodNameI.compareTo("ST_DISTANCE") == 0) {
            if (expr.parameters.size() != 2) {
                throw new FormaterException("Unrecognized parameters");
            }
            buffer.append("ST_DISTANCE");
            buffer.append("(");
            formatExpr((SqlExpr) expr.parameters.get(0));
            buffer.append(",");
            formatExpr((SqlExpr) expr.parameters.get(1));
            buffer.append(")");
        } else if (methodNameI.compareTo("ST_POINT") == 0) {
            if (expr.parameters.size() != 2) {
                throw new FormaterException("Unrecognized parameters");
            }
            buffer.append("ST_POINT");
            buffer.append("(").append(expr.parameters.get(0));
            buffer.append(",").append(expr.parameters.get(1));
            buffer.append(")");
        } else if (methodNameI.compareTo("ST_SETSRID") == 0) {
            if (expr.parameters.size() != 2) {
                throw new FormaterException("Unrecognized parameters");
            }
            buffer.append("ST_SETSRID");
            buffer.append("(");
            formatExpr((SqlExpr) expr.parameters.get(0));
            buffer.append(",").append(expr.parameters.get(1));
            buffer.append(")");
        } else {
            // Any name not matched above is handed to the inherited handler, with the owner prefix
            // already written.
            formeatUnkownMethodInvokeExpr(expr);
        }
    }

    /**
     * Handles the operators that need a special shape first, each returning early: IS, IS NOT,
     * dot, ESCAPE, equality, addition and AS. All other operators fall into the generic "left op
     * right" form, which is wrapped in parentheses when appendBrace is true.
     */
    @Override
    protected void formatBinaryOpExpr(SqlBinaryOpExpr expr, boolean appendBrace) throws FormaterException {
        // IS and IS NOT are written as NULL tests on the left side only, with the right side
        // ignored: "(fname IS NULL)".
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

        // Member access is written without spaces or braces, so t.fid stays "t.fid".
        if (expr.operator == SqlBinaryOpExpr.Dot) {
            formatExpr(expr.left);
            buffer.append(".");
            formatExpr(expr.right);
            return;
        }

        // Both sides of ESCAPE are written without braces, keeping "name LIKE 'a!%' ESCAPE '!'" in
        // its plain form.
        if (expr.operator == SqlBinaryOpExpr.Escape) {
            formatExpr(expr.left, false);
            buffer.append(" ESCAPE ");
            formatExpr(expr.right, false);
            return;
        }

        // Equality never adds parentheses. When the left side is a KSQL metadata column and the
        // right side is a character literal, the literal is lowercased and constraint-type codes
        // are mapped. That way the comparison matches the lowercased names that formatColumnDef
        // and formatTableSource emit.
        if (expr.operator == SqlBinaryOpExpr.Equality) {
            formatExpr(expr.left);
            buffer.append(" = ");
            if ((expr.right instanceof SqlCharExpr)
                    && (expr.left instanceof SqlIdentifierExpr)) {
                String ident = ((SqlIdentifierExpr) expr.left).value.toUpperCase(Locale.ENGLISH);
                if (Token.KSQL_COL_NAME.value.equals(ident)
                        || Token.KSQL_COL_DEFAULT.value.equals(ident)
                        || Token.KSQL_COL_TABNAME.value.equals(ident)
                        || Token.INDNAME.value.equals(ident)
                        || Token.TABNAME.value.equals(ident)
                        || Token.KSQL_CONS_NAME.value.equals(ident)
                        || Token.KSQL_CONS_TABNAME.value.equals(ident)
                        || Token.KSQL_CONS_TYPE.value.equals(ident)) {
                    formatChar((SqlCharExpr) expr.right, true);
                    return;
                }
            }
            formatExpr(expr.right);
            return;
        }
        // Nested additions are flattened by writing inner Add nodes without braces. (a + b) + c
        // with appendBrace true gives "(a + b + c)", while an inner non-addition operand keeps its
        // own braces.
        if (expr.operator == SqlBinaryOpExpr.Add) {
            if (appendBrace) {
                buffer.append("(");
            }

            if (expr.left instanceof SqlBinaryOpExpr) {
                SqlBinaryOpExpr binaryOpLeft = (SqlBinaryOpExpr) expr.left;
                if (binaryOpLeft.operator == SqlBinaryOpExpr.Add) {
                    formatExpr(binaryOpLeft, false);
                } else {
                    formatExpr(binaryOpLeft);
                }
            } else {
                formatExpr(expr.left);
            }
            buffer.append(" + ");

            if (expr.right instanceof SqlBinaryOpExpr) {
                SqlBinaryOpExpr binaryOpRight = (SqlBinaryOpExpr) expr.right;
                if (binaryOpRight.operator == SqlBinaryOpExpr.Add) {
                    formatExpr(binaryOpRight, false);
                } else {
                    formatExpr(binaryOpRight);
                }
            } else {
                formatExpr(expr.right);
            }

            if (appendBrace) {
                buffer.append(")");
            }

            return;
        }

        // A text or identifier alias is lowercased and written bare; any other right side is
        // formatted as an expression.
        if (expr.operator == SqlBinaryOpExpr.As) {
            formatExpr(expr.left);
            buffer.append(" AS ");
            if (expr.right instanceof SqlIdentifierExpr) {
                String alias = ((SqlIdentifierExpr) expr.right).value.toLowerCase();
                buffer.append(alias);
            } else if (expr.right instanceof SqlCharExpr) {
                String alias = ((SqlCharExpr) expr.right).text.toLowerCase();
                buffer.append(alias);
            } else if (expr.right instanceof SqlNCharExpr) {
                String alias = ((SqlNCharExpr) expr.right).text.toLowerCase();
                buffer.append(alias);
            } else {
                formatExpr(expr.right);
            }
            return;
        }

        // The generic path: left side, operator symbol chosen by the switch, right side. Bitwise
        // operators, Modulus and unknown codes throw after the left side has already been
        // appended.
        if (appendBrace) {
            buffer.append("(");
        }

        formatExpr(expr.left);

        switch (expr.operator) {
        case SqlBinaryOpExpr.Add:
            buffer.append(" + ");
            break;
        case SqlBinaryOpExpr.As:
            buffer.append(" AS ");
            break;
        case SqlBinaryOpExpr.Assignment:
            buffer.append(" = ");
            break;
        case SqlBinaryOpExpr.BitwiseAnd:
            throw new FormaterException("not support");
        case SqlBinaryOpExpr.BitwiseOr:
            throw new FormaterException("not support");
        case SqlBinaryOpExpr.BitwiseXor:
            throw new FormaterException("not support");
        case SqlBinaryOpExpr.BooleanAnd:
            buffer.append(" AND ");
            break;
        case SqlBinaryOpExpr.BooleanOr:
            buffer.append(" OR ");
            break;
        case SqlBinaryOpExpr.Divide:
            buffer.append(" / ");
            break;
        case SqlBinaryOpExpr.Equality:
            buffer.append(" = ");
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
        case SqlBinaryOpExpr.LessThanOrGreater:
            buffer.append(" <> ");
            break;
        case SqlBinaryOpExpr.Modulus:
            throw new FormaterException("not support");
        case SqlBinaryOpExpr.Like:
        // The case-insensitive and case-sensitive LIKE forms are written the same way, and so are
        // the two NOT LIKE forms.
        case SqlBinaryOpExpr.ILike:
            buffer.append(" LIKE ");
            break;
        case SqlBinaryOpExpr.RightShift:
            buffer.append(" >> ");
            break;
        case SqlBinaryOpExpr.Dot:
            buffer.append(".");
            break;
        case SqlBinaryOpExpr.Mod:
            buffer.append(" % ");
            break;
        case SqlBinaryOpExpr.Multiply:
            buffer.append(" * ");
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
        case SqlBinaryOpExpr.Subtract:
            buffer.append(" - ");
            break;
        case SqlBinaryOpExpr.Union:
            buffer.append(" UNION ");
            break;
        case SqlBinaryOpExpr.NotLike:
        case SqlBinaryOpExpr.NotILike:
            buffer.append(" NOT LIKE ");
            break;
        case SqlBinaryOpExpr.Concat:
            buffer.append(" || ");
            break;
        case 44:
            buffer.append(" LIKE ");
            break;
        default:
            throw new FormaterException("not support");
        }

        formatExpr(expr.right);

        if (appendBrace) {
            buffer.append(")");
        }
    }

    /**
     * Validates the statement, then writes CREATE [TEMPORARY] TABLE name (columns, constraints). A
     * temporary table also gets an ON COMMIT clause after the closing parenthesis.
     */
    @Override
    protected void formatCreateTableStmt(SqlCreateTableStmt stmt) throws FormaterException {
        this.validateCreateTableStmt(stmt);

        buffer.append("CREATE");

        int temporary_table_type = 0; // 0, not temporary table; 1 global temporary table; 2 temporary table
        // The global test runs first. A global temporary name loses its first two characters and a
        // local one its first character. stmt.name is changed in place, so the statement object
        // keeps the shortened name after formatting.
        if (UUTN.isGlobalTempTable(stmt.name)) {
            buffer.append(" TEMPORARY");
            stmt.name = stmt.name.substring(2);
            temporary_table_type = 1;
        } else if (UUTN.isTempTable(stmt.name)) {
            buffer.append(" TEMPORARY");
            stmt.name = stmt.name.substring(1);
            temporary_table_type = 2;
        }

        buffer.append(" TABLE ");
        buffer.append(stmt.name);
        buffer.append(" (");
        boolean flag = false;
        for (Iterator iterator = stmt.columnList.iterator(); iterator.hasNext();) {
            if (flag) {
                buffer.append(", ");
            }
            SqlColumnDef column = (SqlColumnDef) iterator.next();
            this.formatColumnDef(column);

            flag = true;
        }
        // Constraints follow the columns inside the same parentheses; each one brings its own
        // leading ", ".
        formatTableConstraintList(stmt.constraintList);

        buffer.append(")");

        // Global temporary tables empty their rows at each commit (DELETE ROWS), while local ones
        // keep rows across commits (PRESERVE ROWS).
        if (temporary_table_type == 1) {
            buffer.append(" ON COMMIT DELETE ROWS ");
        } else if (temporary_table_type == 2) {
            buffer.append(" ON COMMIT PRESERVE ROWS ");
        }
    }

    /**
     * Writes a FROM source: a named table, a join tree or a parenthesised subquery. Recursion on
     * the join sides handles nested joins, and a null source writes nothing.
     */
    protected void formatTableSource(SqlTableSourceBase tableSource) throws FormaterException {
        if (tableSource == null) {
            return;
        }

        if ((tableSource instanceof SqlTableSource)) {
            SqlTableSource simpleTableSource = (SqlTableSource) tableSource;
            // The KSQL metadata pseudo-tables are replaced by catalog views, so USERTABLES reads
            // information_schema.tables and SYSINDEXES reads pg_indexes. Every other table name is
            // lowercased.
            if (simpleTableSource.name.equalsIgnoreCase(Token.USERTABLES.value)) {
                buffer.append("information_schema.tables");
            } else if (simpleTableSource.name.equalsIgnoreCase(Token.USERCOLUMNS.value)) {
                buffer.append("information_schema.columns");
            } else if (simpleTableSource.name.equalsIgnoreCase(Token.SYSINDEXES.value)) {
                buffer.append("pg_indexes");
            } else if (simpleTableSource.name.equalsIgnoreCase(Token.SYSCONSTRAINTS.value)) {
                buffer.append("information_schema.table_constraints");
            } else {
                buffer.append((simpleTableSource.name).toLowerCase());
            }
            if ((simpleTableSource.alias != null) && (simpleTableSource.alias.length() != 0)) {
                buffer.append(" ");
                buffer.append((simpleTableSource.alias).toLowerCase());
            }
        } else if ((tableSource instanceof SqlJoinedTableSource)) {
            // The left side, the join keyword and the right side are written in that order, then
            // ON with the condition when one exists. A comma join gives "a, b". An unknown join
            // type throws.
            SqlJoinedTableSource joinedTable = (SqlJoinedTableSource) tableSource;
            this.formatTableSource(joinedTable.left);
            switch (joinedTable.joinType) {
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
            case SqlJoinedTableSource.CommaJoin:
                buffer.append(", ");
                break;
            default:
                throw new FormaterException("error");
            }
            this.formatTableSource(joinedTable.right);
            if (joinedTable.condition != null) {
                buffer.append(" ON ");
                this.formatExpr(joinedTable.condition);
            }
        } else if ((tableSource instanceof SqlSubQueryTableSource)) {
            // A subquery source is written in parentheses through formatSelectBase, followed by
            // its lowercased alias when present.
            SqlSubQueryTableSource subQueryTableSource = (SqlSubQueryTableSource) tableSource;
            buffer.append("(");
            this.formatSelectBase(subQueryTableSource.subQuery);
            buffer.append(")");
            if (tableSource.alias != null) {
                buffer.append(" ");
                buffer.append(tableSource.alias.toLowerCase());
            }
        } else {
            throw new FormaterException("TODO");
        }
    }

    /**
     * Always throws, so any query that uses the prior operator of a hierarchical query is
     * rejected.
     */
    @Override
    protected void formatPriorIdentifierExpr(SqlPriorIdentifierExpr expr) throws FormaterException {
        throw new FormaterException("Not Support. PriorIdentifierExpr");
    }

    /**
     * Writes CREATE [UNIQUE] INDEX name ON table (cols). Only each item's expression is written;
     * the sort direction stored in the items is not output.
     */
    @Override
    protected void formatCreateIndexStmt(SqlCreateIndexStmt stmt) throws FormaterException {
        if (stmt.isUnique) {
            buffer.append("CREATE UNIQUE INDEX ");
        } else {
            buffer.append("CREATE INDEX ");
        }
        buffer.append(stmt.indexName);
        buffer.append(" ON ");
        buffer.append(stmt.tableName);
        buffer.append(" (");
        boolean flag = false;
        for (Iterator iterator = stmt.itemList.iterator(); iterator.hasNext();) {
            if (flag) {
                buffer.append(", ");
            }

            SqlOrderByItem orderByIterm = (SqlOrderByItem) iterator.next();
            this.formatExpr(orderByIterm.expr);

            flag = true;
        }

        buffer.append(")");

    }

    /**
     * Literals written through the generic path keep their case.
     */
    @Override
    protected void formatChar(SqlCharExpr expr) {
        formatChar(expr, false);
    }

    /**
     * Writes a quoted character literal, lowercased when toLower is set. Text equal to one of the
     * four KSQL constraint-type tokens is replaced by the single-letter code P, R, U or C; the
     * foreign-key token maps to R.
     */
    private void formatChar(SqlCharExpr expr, boolean toLower) {
        String text;
        if (toLower) {
            text = expr.text.toLowerCase();
        } else {
            text = expr.text;
        }
        if (text.equalsIgnoreCase(Token.KSQL_CT_P.value)) {
            text = "P";
        } else if (text.equalsIgnoreCase(Token.KSQL_CT_F.value)) {
            text = "R";
        } else if (text.equalsIgnoreCase(Token.KSQL_CT_U.value)) {
            text = "U";
        } else if (text.equalsIgnoreCase(Token.KSQL_CT_C.value)) {
            text = "C";
        }
        buffer.append('\'');
        buffer.append(text);
        buffer.append('\'');
    }

    /**
     * Maps KSQL metadata pseudo-columns to the catalog column names used by the sources that
     * formatTableSource writes: table_name, column_name, indexname, constraint_name and others.
     * Names that are not mapped are written unchanged.
     */
    @Override
    protected void formatIdentifierExpr(SqlExpr expr) {
        String ident = ((SqlIdentifierExpr) expr).value;
        if (ident.equalsIgnoreCase(Token.KSQL_COL_NAME.value)) {
            ident = "column_name";
        } else if (ident.equalsIgnoreCase(Token.KSQL_COL_TABNAME.value)) {
            ident = "table_name";
        } else if (ident.equalsIgnoreCase(Token.INDNAME.value)) {
            ident = "indexname";
        } else if (ident.equalsIgnoreCase(Token.TABNAME.value)) {
            // TABNAME depends on what has been written so far. Once the buffer contains
            // pg_indexes, it becomes tablename, the column that view uses. In formatSelect the
            // select list is written before FROM, so a TABNAME in the select list still becomes
            // table_name.
            if (buffer.toString().toLowerCase().contains("pg_indexes")) {
                ident = "tablename";
            } else {
                ident = "table_name";
            }
        } else if (ident.equalsIgnoreCase(Token.KSQL_CONS_NAME.value)) {
            ident = "constraint_name";
        } else if (ident.equalsIgnoreCase(Token.KSQL_CONS_TABNAME.value)) {
            ident = "table_name";
        } else if (ident.equalsIgnoreCase(Token.KSQL_COL_DEFAULT.value)) {
            ident = "data_default";
        } else if (ident.equalsIgnoreCase(Token.KSQL_COL_NULLABLE.value)) {
            ident = "nullable";
        } else if (ident.equalsIgnoreCase(Token.KSQL_CONS_TYPE.value)) {
            ident = "constraint_type";
        }

        // A quoted identifier is lowercased with its quotes kept, and KSQL_SEQ is replaced by the
        // identity text from formatIdentity.
        if (!ident.isEmpty() && ident.startsWith("\"")) {
            buffer.append(ident.toLowerCase());
        } else if (ident.equalsIgnoreCase("KSQL_SEQ")) {
            formatIdentity(expr);
        } else {
            buffer.append(ident);
        }

    }

    /**
     * Writes INSERT INTO table (columns) followed by either VALUES (...) or the formatted
     * subquery. The table name passes through the inherited formatTableName.
     */
    public void formatInsertStmt(SqlInsertStmt stmt) throws FormaterException {
        buffer.append("INSERT INTO ");

        SqlInsert insert = stmt.insert;
        String tableName = formatTableName(insert.tableName);

        buffer.append(tableName);

        if (!insert.columnList.isEmpty()) {
            buffer.append(" (");
            boolean flag = false;
            boolean hasRowNum = false;
            // Columns named KSQL_SEQ are left out of the column list. hasRowNum is reset after
            // every item, and the flag only becomes true once a column has actually been written,
            // so no leading comma appears. For example, (KSQL_SEQ, fid, fname) gives "(fid,
            // fname)".
            for (Iterator iterator = insert.columnList.iterator(); iterator.hasNext();) {
                Object colItem = iterator.next();
                if ((colItem instanceof SqlIdentifierExpr)) {
                    SqlIdentifierExpr identExpr = (SqlIdentifierExpr) colItem;
                    if (identExpr.value.equalsIgnoreCase("KSQL_SEQ")) {
                        hasRowNum = true;
                    }
                    if (!hasRowNum) {
                        if (flag) {
                            buffer.append(", ");
                        }
                        buffer.append(identExpr.value);
                    }
                } else if ((colItem instanceof String)) {
                    if (flag) {
                        buffer.append(", ");
                    }
                    buffer.append((String) colItem);
                } else {
                    throw new FormaterException("unexpect expression: '" + colItem + "'");
                }
                flag |= !hasRowNum ? true : false;
                hasRowNum = false;
            }
            buffer.append(")");
        }
        // Every value expression is written in order. With no values, the statement's subquery
        // supplies the rows, as in "INSERT INTO t (a) SELECT ...".
        if (insert.valueList.size() != 0) {
            buffer.append(" VALUES (");
            boolean flag = false;
            for (Iterator iterator = insert.valueList.iterator(); iterator.hasNext();) {
                if (flag) {
                    buffer.append(", ");
                }
                SqlExpr valueExpr = (SqlExpr) iterator.next();
                this.formatExpr(valueExpr);
                flag = true;
            }
            buffer.append(")");
        } else {
            buffer.append(" ");
            this.formatSelectBase(stmt.insert.subQuery);
        }
    }

    /**
     * Writes UPDATE table [alias] SET items [WHERE cond]. It then adds an EXISTS test for each
     * subquery-based item, unless the NOT_GEN_EXISTS hint is present. An UPDATE with its own FROM
     * source throws after the SET list has been written.
     */
    @Override
    protected void formatUpdateStmt(SqlUpdateStmt stmt) throws FormaterException {
        SqlUpdate update = stmt.update;

        buffer.append("UPDATE ");
        // The table name and alias are appended exactly as stored, without the lowercasing that
        // formatTableSource applies.
        buffer.append(update.updateTable.name);
        if (update.updateTable.alias != null) {
            buffer.append(" ");
            buffer.append(update.updateTable.alias);
        }
        buffer.append(" SET ");

        boolean flag = false;
        for (Iterator iterator = update.updateList.iterator(); iterator.hasNext();) {
            AbstractUpdateItem abstract_item = (AbstractUpdateItem) iterator.next();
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

        // The hint stops the method before any EXISTS test is generated, leaving only the user's
        // WHERE clause.
        if (KHints.containHint(update.getHints(), "NOT_GEN_EXISTS")) {
            return;
        }

        // Each subquery item adds EXISTS(subquery), joined to an existing WHERE with AND or
        // starting a new WHERE. With condition c and one such item, the result is "WHERE c AND
        // EXISTS (SELECT ...)".
        for (Iterator iterator = update.updateList.iterator(); iterator.hasNext();) {
            AbstractUpdateItem abstract_item = (AbstractUpdateItem) iterator.next();
            if ((abstract_item instanceof SubQueryUpdateItem)) {
                if (whereFlag) {
                    buffer.append(" AND ");
                } else {
                    buffer.append(" WHERE ");
                    whereFlag = true;
                }
                buffer.append("EXISTS (");
                formatSelectBase(((SubQueryUpdateItem) abstract_item).subQuery);
                buffer.append(")");
            }
        }
    }

    /**
     * Only operator expressions are searched; any other expression is returned unchanged.
     */
    private SqlExpr replaceLiteral(SqlExpr expr, Map literalMap) {
        if ((expr instanceof SqlBinaryOpExpr)) {
            expr = replaceLiteral((SqlBinaryOpExpr) expr, literalMap);
        }
        return expr;
    }

    /**
     * A dotted pair of identifiers is looked up as "left.right" in lowercase, so T.FID looks up
     * "t.fid". The mapped literal replaces the pair when one is found. Otherwise both sides are
     * searched recursively and the tree is changed in place.
     */
    private SqlExpr replaceLiteral(SqlBinaryOpExpr expr, Map literalMap) {
        if (((expr.left instanceof SqlIdentifierExpr)) && ((expr.right instanceof SqlIdentifierExpr))
                && (expr.operator == SqlBinaryOpExpr.Dot)) {
            SqlIdentifierExpr leftIdentExpr = (SqlIdentifierExpr) expr.left;
            SqlIdentifierExpr rightIdentExpr = (SqlIdentifierExpr) expr.right;
            String name = leftIdentExpr.value.toLowerCase() + "." + (rightIdentExpr.value).toLowerCase();

            SqlExpr literalExpr = (SqlExpr) literalMap.get(name);
            if (literalExpr == null) {
                return expr;
            }
            return literalExpr;
        }
        expr.left = replaceLiteral(expr.left, literalMap);
        expr.right = replaceLiteral(expr.right, literalMap);

        return expr;
    }

    /**
     * Writes one of three DELETE shapes, depending on whether a target table name and a source
     * exist: "DELETE  FROM t using src WHERE c", "DELETE FROM t WHERE c", or a source-only form
     * through FormatDeleteUsing.
     */
    protected void formatDeleteStmt(SqlDeleteStmt stmt) throws FormaterException {
        SqlDelete delete = stmt.delete;

        buffer.append("DELETE ");

        if ((delete.tableName != null) && (delete.tableName.length() > 0)) {
            if (delete.tableSource != null) {
                buffer.append(" FROM ");
                buffer.append(delete.tableName);
                buffer.append(" using ");
                this.formatTableSource(delete.tableSource);
                if (delete.condition != null) {
                    buffer.append(" WHERE ");
                    this.formatExpr(delete.condition);
                }
            } else {
                // With only a table name, the name goes through formatTableName and the optional
                // condition follows.
                buffer.append("FROM ");
                buffer.append(formatTableName(delete.tableName));
                if (delete.condition != null) {
                    buffer.append(" WHERE ");
                    this.formatExpr(delete.condition);
                }
            }
        } else {
            // Without a target name, the source alone supplies the table. A null source leaves
            // just "DELETE FROM " in the buffer.
            buffer.append("FROM ");
            if (delete.tableSource == null) {
                return;
            }
            // A joined source already emits its own "where" for the join condition, so the delete
            // condition is joined with AND. Any other source starts a new WHERE.
            if (delete.tableSource.getClass() == SqlJoinedTableSource.class) {
                FormatDeleteUsing(delete.tableSource);
                if (delete.condition != null) {
                    buffer.append(" AND ");
                    this.formatExpr(delete.condition);
                }
            } else {
                FormatDeleteUsing(delete.tableSource);
                if (delete.condition != null) {
                    buffer.append(" WHERE ");
                    this.formatExpr(delete.condition);
                }
            }
        }
    }

    /**
     * These procedural statement kinds have no translation here; each of them throws
     * FormaterException without writing anything.
     */
    @Override
    protected void formatBlockStmt(SqlBlockStmt stmt) throws FormaterException {
        throw new FormaterException("TODO");
    }

    @Override
    protected void formatSetLocalVariantStmt(SqlSetLocalVariantStmt stmt) throws FormaterException {
        throw new FormaterException("TODO");
    }

    /**
     * Wraps an IF statement in an anonymous DO block with $do$ quoting, so it can run as a single
     * statement. Each nested statement is formatted recursively and ended with ";\n".
     */
    @Override
    protected void formatIfStmt(SqlIfStmt stmt) throws FormaterException {
        buffer.append("DO $do$ BEGIN ");
        buffer.append("IF ");
        this.formatExpr(stmt.condition);
        buffer.append(" THEN\n");
        for (int i = 0; i < stmt.trueStmtList.size(); ++i) {
            SqlStmt itemStmt = (SqlStmt) stmt.trueStmtList.get(i);
            formatStmt(itemStmt);
            buffer.append(";\n");
        }

        // ELSE is written only when the false branch has at least one statement, so an empty
        // branch adds nothing.
        if ((stmt.falseStmtList != null) && (stmt.falseStmtList.size() > 0)) {
            buffer.append("ELSE\n");
            for (int i = 0; i < stmt.falseStmtList.size(); ++i) {
                SqlStmt itemStmt = (SqlStmt) stmt.falseStmtList.get(i);
                formatStmt(itemStmt);
                buffer.append(";\n");
            }

        }

        buffer.append("END IF; END $do$;");

    }

    /**
     * Loops and cursor statements are rejected the same way, with FormaterException thrown before
     * anything is written.
     */
    @Override
    protected void formatWhileStmt(SqlWhileStmt stmt) throws FormaterException {
        throw new FormaterException("TODO");
    }

    @Override
    protected void formatDeallocateStmt(SqlDeallocateStmt stmt) throws FormaterException {
        throw new FormaterException("TODO");
    }

    @Override
    protected void formatCloseStmt(SqlCloseStmt stmt) throws FormaterException {
        throw new FormaterException("TODO");
    }

    @Override
    protected void formatOpenStmt(SqlOpenStmt stmt) throws FormaterException {
        throw new FormaterException("TODO");
    }

    @Override
    protected void formatCursorLoopStmt(SqlCursorLoopStmt stmt) throws FormaterException {
        throw new FormaterException("TODO");
    }

    @Override
    protected void formatFetchStmt(SqlFetchStmt stmt) throws FormaterException {
        throw new FormaterException("TODO");
    }

    @Override
    protected void formatBreakStmt(SqlBreakStmt stmt) throws FormaterException {
        throw new FormaterException("TODO");
    }

    @Override
    protected void formatContinueStmt(SqlContinueStmt stmt) throws FormaterException {
        throw new FormaterException("TODO");
    }

    @Override
    protected void formatGotoStmt(SqlGotoStmt stmt) throws FormaterException {
        throw new FormaterException("TODO");
    }

    @Override
    protected void formatLabelStmt(SqlLabelStmt stmt) throws FormaterException {
        throw new FormaterException("TODO");
    }

    /**
     * Each constraint is prefixed with ", " because it always follows the column list inside
     * CREATE TABLE; an empty collection writes nothing.
     */
    protected final void formatTableConstraintList(Collection constraintList) throws FormaterException {
        for (Iterator constraintIterator = constraintList.iterator(); constraintIterator.hasNext();) {
            SqlTableConstraint constraint = (SqlTableConstraint) constraintIterator.next();
            buffer.append(", ");
            formatTableConstraint(constraint);
        }
    }

    /**
     * Writes one table constraint: an optional CONSTRAINT name, then PRIMARY KEY, UNIQUE, FOREIGN
     * KEY ... REFERENCES or CHECK. Column names are appended as given. The name is validated by
     * the inherited validConstraintName before anything is written.
     */
    protected void formatTableConstraint(SqlTableConstraint constraint) throws FormaterException {
        this.validConstraintName(constraint.name);

        if ((constraint.name != null) && (constraint.name.length() != 0)) {
            buffer.append("CONSTRAINT ");
            buffer.append(constraint.name);
        }
        if ((constraint instanceof SqlTablePrimaryKey)) {
            SqlTablePrimaryKey primaryKey = (SqlTablePrimaryKey) constraint;
            buffer.append(" PRIMARY KEY (");
            boolean flag = false;
            for (Iterator iterator = primaryKey.columnList.iterator(); iterator.hasNext();) {
                if (flag) {
                    buffer.append(", ");
                }
                String columnName = (String) iterator.next();
                buffer.append(columnName);
                flag = true;
            }

            buffer.append(")");
        } else if ((constraint instanceof SqlTableUnique)) {
            SqlTableUnique unique = (SqlTableUnique) constraint;
            // A clustered unique constraint writes the CLUSTERED keyword between UNIQUE and the
            // column list.
            if (unique.clustered) {
                buffer.append(" UNIQUE CLUSTERED (");
            } else {
                buffer.append(" UNIQUE (");
            }
            boolean flag = false;
            for (Iterator iterator = unique.columnList.iterator(); iterator.hasNext();) {
                if (flag) {
                    buffer.append(", ");
                }
                String columnName = (String) iterator.next();
                buffer.append(columnName);
                flag = true;
            }

            buffer.append(")");
        } else if ((constraint instanceof SqlTableForeignKey)) {
            SqlTableForeignKey foreignKey = (SqlTableForeignKey) constraint;

            buffer.append(" FOREIGN KEY (");
            boolean flag = false;
            for (Iterator iterator = foreignKey.columnList.iterator(); iterator.hasNext();) {
                if (flag) {
                    buffer.append(", ");
                }
                String columnName = (String) iterator.next();
                buffer.append(columnName);
                flag = true;
            }
            buffer.append(")");

            // The referenced column list is written with the same comma rule: FOREIGN KEY (a)
            // REFERENCES t (id).
            buffer.append(" REFERENCES ");
            buffer.append(foreignKey.refTableName);
            buffer.append(" (");
            flag = false;
            for (Iterator iterator = foreignKey.refColumnList.iterator(); iterator.hasNext();) {
                if (flag) {
                    buffer.append(", ");
                }
                String refColumnName = (String) iterator.next();
                buffer.append(refColumnName);
                flag = true;
            }
            buffer.append(")");
        } else if ((constraint instanceof SqlTableCheck)) {
            SqlTableCheck check = (SqlTableCheck) constraint;
            buffer.append(" CHECK (");
            // The check expression is written without extra braces because the CHECK parentheses
            // already enclose it.
            formatExpr(check.expr, false);
            buffer.append(")");
        } else {
            throw new FormaterException("TODO");
        }
    }

    /**
     * The identity pseudo-column is written as the Serial type keyword, padded with spaces on both
     * sides.
     */
    protected void formatIdentity(SqlExpr stmt) {
        buffer.append(" Serial ");
    }

    /**
     * Runs only when allowNull is exactly Boolean.FALSE. It appends a second statement after ";"
     * that sets NOT NULL, for example ";ALTER TABLE t ALTER COLUMN fname set NOT NULL". The
     * statement is skipped if the buffer already contains " INTEGER" anywhere.
     */
    protected void formatColumnDefForAlterColumnNotNull(SqlAlterTableStmt stmt, SqlColumnDef column)
            throws FormaterException {
        if ((column.allowNull == null) || (column.allowNull != Boolean.TRUE)) {
            if (column.allowNull != null) {
                if (column.allowNull == Boolean.FALSE) {
                    if (buffer.indexOf(" INTEGER") < 0) {
                        buffer.append(";");
                        buffer.append("ALTER TABLE ").append(stmt.tableName.toLowerCase()).append(" ALTER COLUMN ");
                        buffer.append(column.name.toLowerCase());
                        buffer.append(" set NOT NULL");
                    }
                }
            }
        }
    }

    /**
     * Same checks and clause order as formatColumnDef, but with " type " before the data type and
     * no NULL/NOT NULL clause, because formatColumnDefForAlterColumnNotNull handles nullability
     * separately.
     */
    protected void formatColumnDefForAlterColumn(SqlColumnDef column) throws FormaterException {
        if (column.name == null) {
            throw new FormaterException("column name is null");
        }

        if ((this.max_length_of_constraint_name != -1) && (column.name != null)
                && (column.name.length() > this.max_length_of_constraint_name)) {
            throw new FormaterException("column name greate than " + this.max_length_of_column_name
                    + ", column name is '" + column.name + "'");
        }

        buffer.append(column.name.toLowerCase());

        buffer.append(" type ");

        this.addColumnDataType(column);

        if (column.defaultValueExpr != null) {
            buffer.append(" DEFAULT ");
            this.formatExpr(column.defaultValueExpr);
        }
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
            this.formatExpr(column.checkExpr);
            buffer.append(")");
        }
    }

    /**
     * Maps a KSQL or common type name, ignoring case, to the dialect's column type, adding length,
     * precision or scale where the type needs them. An unknown name throws with the column name
     * and type in the message.
     */
    private void addColumnDataType(SqlColumnDef column) throws FormaterException {
        // BIGINT and INT8 are matched first, and BIGSERIAL or SERIAL8 skips the whole chain to the
        // final else that writes BIGSERIAL.
        if ((column.dataType.equalsIgnoreCase("BIGINT")) || (column.dataType.equalsIgnoreCase("INT8"))) {
            buffer.append("BIGINT");
        } else if ((!column.dataType.equalsIgnoreCase("BIGSERIAL")) && (!column.dataType.equalsIgnoreCase("SERIAL8"))) {
            // Length-based types append column.length: VARCHAR2 with length 100 gives "VARCHAR
            // (100)".
            if (column.dataType.equalsIgnoreCase("BIT")) {
                buffer.append("BIT (");
                buffer.append(column.length);
                buffer.append(")");
            } else if ((column.dataType.equalsIgnoreCase("BIT VARYING"))
                    || (column.dataType.equalsIgnoreCase("VARBIT"))) {
                buffer.append("BIT VARYING (");
                buffer.append(column.length);
                buffer.append(")");
            } else if ((column.dataType.equalsIgnoreCase("BOOLEAN")) || (column.dataType.equalsIgnoreCase("BOOL"))) {
                buffer.append("BOOLEAN");
            } else if (column.dataType.equalsIgnoreCase("BOX")) {
                buffer.append("BOX");
            } else if (column.dataType.equalsIgnoreCase("BYTEA")) {
                buffer.append("BYTEA");
            } else if ((column.dataType.equalsIgnoreCase("CHARACTER"))
                    || (column.dataType.equalsIgnoreCase("CHAR"))) {
                buffer.append("CHARACTER (");
                buffer.append(column.length);
                buffer.append(")");
            } else if ((column.dataType.equalsIgnoreCase("CHARACTER VARYING"))
                    || (column.dataType.equalsIgnoreCase("VARCHAR"))
                    || (column.dataType.equalsIgnoreCase("VARCHAR2"))) {
                buffer.append("VARCHAR (");
                buffer.append(column.length);
                buffer.append(")");
            } else if (column.dataType.equalsIgnoreCase("CIDR")) {
                buffer.append("CIDR");
            } else if (column.dataType.equalsIgnoreCase("CIRCLE")) {
                buffer.append("CIRCLE");
            } else if (column.dataType.equalsIgnoreCase("DATE")) {
                buffer.append("DATE");
            } else if (column.dataType.equalsIgnoreCase("DOUBLE PRECISION")) {
                buffer.append("DOUBLE PRECISION");
            } else if (column.dataType.equalsIgnoreCase("INET")) {
                buffer.append("INET");
            } else if ((column.dataType.equalsIgnoreCase("INTEGER")) || (column.dataType.equalsIgnoreCase("INT"))
                    || (column.dataType.equalsIgnoreCase("INT4"))) {
                // 自增整型列映射为 SERIAL
                if (column.autoIncrement) {
                    // An auto-increment INTEGER becomes SERIAL, and a plain one stays INTEGER.
                    // formatColumnDefForAlterColumnNotNull relies on the " INTEGER" text when it
                    // decides whether to add its statement.
                    buffer.append("SERIAL");
                } else {
                    buffer.append("INTEGER");
                }
            } else if (column.dataType.equalsIgnoreCase("INTERVAL")) {
                buffer.append("INTERVAL (");
                buffer.append(column.precision);
                buffer.append(")");
            } else if (column.dataType.equalsIgnoreCase("LINE")) {
                buffer.append("LINE");
            } else if (column.dataType.equalsIgnoreCase("LSEG")) {
                buffer.append("LSEG");
            } else if (column.dataType.equalsIgnoreCase("MACADDR")) {
                buffer.append("MACADDR");
            } else if (column.dataType.equalsIgnoreCase("MONEY")) {
                buffer.append("MONEY");
            } else if (column.dataType.equalsIgnoreCase("NUMERIC")) {
                // NUMERIC and DECIMAL both take precision and scale: precision 18, scale 2 gives
                // "NUMERIC (18, 2)".
                buffer.append("NUMERIC (");
                buffer.append(column.precision);
                buffer.append(", ");
                buffer.append(column.scale);
                buffer.append(")");
            } else if (column.dataType.equalsIgnoreCase("PATH")) {
                buffer.append("PATH");
            } else if (column.dataType.equalsIgnoreCase("POINT")) {
                buffer.append("POINT");
            } else if (column.dataType.equalsIgnoreCase("POLYGON")) {
                buffer.append("POLYGON");
            } else if ((column.dataType.equalsIgnoreCase("REAL")) || (column.dataType.equalsIgnoreCase("FLOAT4"))) {
                buffer.append("REAL");
            } else if ((column.dataType.equalsIgnoreCase("SMALLINT")) || (column.dataType.equalsIgnoreCase("INT2"))) {
                buffer.append("SMALLINT");
            } else if ((column.dataType.equalsIgnoreCase("SERIAL")) || (column.dataType.equalsIgnoreCase("SERIAL4"))) {
                buffer.append("SERIAL");
            } else if (column.dataType.equalsIgnoreCase("TEXT")) {
                buffer.append("TEXT");
            } else if ((column.dataType.equalsIgnoreCase("TIME"))
                    || (column.dataType.equalsIgnoreCase("TIME WITHOUT TIME ZONE"))) {
                // A precision of -1 means no fractional-seconds precision was given. Precision 3
                // gives "TIME (3) WITHOUT TIME ZONE", and the timestamp types follow the same
                // rule.
                if (column.precision == -1) {
                    buffer.append("TIME WITHOUT TIME ZONE");
                } else {
                    buffer.append("TIME (");
                    buffer.append(column.precision);
                    buffer.append(") WITHOUT TIME ZONE");
                }
            } else if ((column.dataType.equalsIgnoreCase("TIMETZ"))
                    || (column.dataType.equalsIgnoreCase("TIME WITH TIME ZONE"))) {
                if (column.precision == -1) {
                    buffer.append("TIME WITH TIME ZONE");
                } else {
                    buffer.append("TIME (");
                    buffer.append(column.precision);
                    buffer.append(") WITH TIME ZONE");
                }
            } else if ((column.dataType.equalsIgnoreCase("TIMESTAMP"))
                    || (column.dataType.equalsIgnoreCase("TIMESTAMP WITHOUT TIME ZONE"))) {
                if (column.precision == -1) {
                    buffer.append("TIMESTAMP WITHOUT TIME ZONE");
                } else {
                    buffer.append("TIMESTAMP (");
                    buffer.append(column.precision);
                    buffer.append(") WITHOUT TIME ZONE");
                }
            } else if ((column.dataType.equalsIgnoreCase("TIMESTAMPZ"))
                    || (column.dataType.equalsIgnoreCase("TIMESTAMP WITH TIME ZONE"))) {
                if (column.precision == -1) {
                    buffer.append("TIMESTAMP WITH TIME ZONE");
                } else {
                    buffer.append("TIMESTAMP (");
                    buffer.append(column.precision);
                    buffer.append(") WITH TIME ZONE");
                }
            } else if (column.dataType.equalsIgnoreCase("BLOB")) {
                // Large-object types map to BYTEA for binary data and TEXT for character data, and
                // DATETIME maps to a timestamp without time zone.
                buffer.append("BYTEA");
            } else if (column.dataType.equalsIgnoreCase("CLOB")) {
                buffer.append("TEXT");
            } else if (column.dataType.equalsIgnoreCase("DATETIME")) {
                buffer.append("TIMESTAMP WITHOUT TIME ZONE");
            } else if (column.dataType.equalsIgnoreCase("DECIMAL")) {
                buffer.append("NUMERIC (");
                buffer.append(column.precision);
                buffer.append(", ");
                buffer.append(column.scale);
                buffer.append(")");
            } else if (column.dataType.equalsIgnoreCase("NCHAR")) {
                buffer.append("NCHAR (");
                buffer.append(column.length);
                buffer.append(")");
            } else if (column.dataType.equalsIgnoreCase("NCLOB")) {
                buffer.append("TEXT");
            } else if ((column.dataType.equalsIgnoreCase("NVARCHAR"))
                    || (column.dataType.equalsIgnoreCase("NVARCHAR2"))) {
                buffer.append("NVARCHAR2 (");
                buffer.append(column.length);
                buffer.append(")");
            } else if (column.dataType.equalsIgnoreCase("VARBINARY")) {
                buffer.append("BIT VARYING (");
                buffer.append(column.length);
                buffer.append(")");
            } else if ((column.dataType.equalsIgnoreCase("XMLTYPE")) || (column.dataType.equalsIgnoreCase("XML"))) {
                buffer.append("xml");
            } else if ((column.dataType.equalsIgnoreCase("GEOMETRY")) || (column.dataType.equalsIgnoreCase("GEOGRAPHY"))) {
                // Spatial types are written with the spelling stored in the column definition, not
                // uppercased.
                buffer.append(column.dataType);
            } else {
                throw new FormaterException("not support datatype, column name is '" + column.name + "' datatype is '"
                        + column.dataType + "'");
            }
        } else {
            buffer.append("BIGSERIAL");
        }
    }

    /**
     * 将KSQL_COL_NULLABLE的值Y和N映射为YES和NO。
     */
    protected void formatValueKSQL_COL_NULLABLE(SqlBinaryOpExpr expr) {
        // The right side must be a character literal. Y and N, in any case, become 'YES' and 'NO',
        // the values the catalog's is_nullable column holds. Any other text throws
        // NotSupportedException.
        SqlCharExpr charExpr = (SqlCharExpr) expr.right;
        if (charExpr.text.equalsIgnoreCase("Y")) {
            buffer.append("'YES'");
        } else if (charExpr.text.equalsIgnoreCase("N")) {
            buffer.append("'NO'");
        } else {
            throw new NotSupportedException("unexpected expression: " + expr.toString());
        }
    }

    /**
     * Writes the source part of a DELETE that has no target table name. Metadata pseudo-tables
     * become catalog subqueries with a default alias, and an inner join becomes "left using right
     * where cond". Class checks use exact equality, so a subclass of a shown source type throws.
     */
    private void FormatDeleteUsing(SqlTableSourceBase tableSource) throws FormaterException {
        if (tableSource == null) {
            return;
        }

        if (tableSource.getClass() == SqlTableSource.class) {
            SqlTableSource simpleTableSource = (SqlTableSource) tableSource;
            String sAlias = "";

            // Each metadata pseudo-table is expanded into a subquery that exposes KSQL-style
            // column names. For example, USERTABLES marks base tables 'U' and all other rows 'V'.
            if (simpleTableSource.name.equalsIgnoreCase(Token.USERTABLES.value)) {
                buffer.append(
                        "(select table_name, case when table_type = 'BASE TABLE' then 'U' else 'V' end table_xtype from information_schema.tables)");
                sAlias = " AS KSQL_USERTABLES";
            } else if (simpleTableSource.name.equalsIgnoreCase(Token.USERCOLUMNS.value)) {
                buffer.append(
                        "(SELECT table_name, column_name, ordinal_position AS column_id, data_type, 0 data_length, NUMERIC_PRECISION DATA_PRECISION, NUMERIC_SCALE DATA_SCALE, IS_NULLABLE AS NULLABLE, COLUMN_DEFAULT AS DATA_DEFAULT FROM information_schema.columns)");
                sAlias = " AS KSQL_USERCOLUMNS";
            } else if (simpleTableSource.name.equalsIgnoreCase(Token.SYSINDEXES.value)) {
                buffer.append(
                        "(SELECT bc.relname AS table_name, ic.relname AS index_name FROM pg_namespace n, pg_class bc, pg_class ic, pg_index i WHERE bc.relnamespace = n.oid and i.indrelid = bc.oid and i.indexrelid = ic.oid and n.nspname = 'public')");
                sAlias = " AS KSQL_INDEXES";
            } else if (simpleTableSource.name.equalsIgnoreCase(Token.SYSCONSTRAINTS.value)) {
                buffer.append(
                        "(SELECT table_name, CONSTRAINT_NAME, CONSTRAINT_TYPE, NULL AS COLUMN_ID FROM information_schema.table_constraints)");
                sAlias = " AS KSQL_CONSTRAINTS";
            } else {
                String name = simpleTableSource.name.toLowerCase();
                buffer.append(name);
            }

            // A user alias, lowercased, replaces the default alias, so the default KSQL_ alias
            // appears only when the source has none.
            if ((simpleTableSource.alias != null) && (simpleTableSource.alias.length() != 0)) {
                buffer.append(" ");
                buffer.append((simpleTableSource.alias).toLowerCase());
            } else {
                buffer.append(sAlias);
            }
        } else if (tableSource.getClass() == SqlJoinedTableSource.class) {
            SqlJoinedTableSource joinedTable = (SqlJoinedTableSource) tableSource;
            this.formatTableSource(joinedTable.left);
            // Only inner joins are accepted. Both sides go through formatTableSource, so a
            // metadata table in a join is written as a catalog view name and not as a subquery.
            switch (joinedTable.joinType) {
            case SqlJoinedTableSource.InnerJoin:
                buffer.append(" using ");
                break;
            default:
                throw new FormaterException("error");
            }
            this.formatTableSource(joinedTable.right);
            if (joinedTable.condition != null) {
                buffer.append(" where ");
                this.formatExpr(joinedTable.condition);
            }
        } else if (tableSource.getClass() == SqlSubQueryTableSource.class) {
            SqlSubQueryTableSource subQueryTableSource = (SqlSubQueryTableSource) tableSource;
            buffer.append("(");
            formatSelectBase(subQueryTableSource.subQuery);
            buffer.append(")");
            if (tableSource.alias != null) {
                buffer.append(" ");
                buffer.append(tableSource.alias.toLowerCase());
            }
        } else {
            throw new FormaterException("TODO");
        }
    }

    /**
     * Writes expr [NOT] IN (items). When the tested expression is a KSQL metadata column,
     * character items are lowercased and constraint codes are mapped, matching the equality
     * handling in formatBinaryOpExpr.
     */
    @Override
    protected void formatInListExpr(SqlInListExpr expr) throws FormaterException {
        this.formatExpr(expr.expr);
        if (expr.not) {
            buffer.append(" NOT IN (");
        } else {
            buffer.append(" IN (");
        }
        boolean flag = false;
        for (Iterator iterator = expr.targetList.iterator(); iterator.hasNext();) {
            if (flag) {
                buffer.append(", ");
            }

            SqlExpr exprItem = (SqlExpr) iterator.next();
            // The metadata check is repeated for every item. Non-character items, or items tested
            // against ordinary columns, fall through to formatExpr unchanged.
            if (expr.expr instanceof SqlIdentifierExpr) {
                String ident = ((SqlIdentifierExpr) expr.expr).value.toUpperCase(Locale.ENGLISH);
                if (Token.KSQL_COL_NAME.value.equals(ident) || Token.KSQL_COL_DEFAULT.value.equals(ident)
                        || Token.KSQL_COL_TABNAME.value.equals(ident) || Token.INDNAME.value.equals(ident)
                        || Token.TABNAME.value.equals(ident) || Token.KSQL_CONS_NAME.value.equals(ident)
                        || Token.KSQL_CONS_TABNAME.value.equals(ident) || Token.KSQL_CONS_TYPE.value.equals(ident)) {
                    if (exprItem instanceof SqlCharExpr) {
                        formatChar((SqlCharExpr) exprItem, true);
                        flag = true;
                        continue;
                    }
                }
            }
            this.formatExpr(exprItem);
            flag = true;
        }

        buffer.append(")");
    }

}
