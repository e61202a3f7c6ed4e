/*
 * Turns a parsed KSQL statement tree into SQL text for one target dialect by appending to the
 * buffer inherited from SQLFormater. There is one method per statement, expression or table-source
 * node, and they recurse through the inherited formatExpr, formatStmt and formatSelectBase
 * dispatchers. KSQL catalog pseudo-tables and columns (USERTABLES, USERCOLUMNS, SYSINDEXES,
 * SYSCONSTRAINTS and the KSQL_* column tokens) are rewritten to information_schema and pg_indexes
 * names. In shard mode the schema from KSQLSchemaContext replaces 'public'. formatSelect records
 * the select list's column names in formaterContext under "realColumnNames", guarded by the
 * saveColumnName2Context field. Constructs the dialect cannot express are rejected with
 * FormaterException.
 */
package kd.bos.ksql.formater;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import kd.bos.ksql.CONSTANT;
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
import kd.bos.ksql.schema.KSQLSchemaContext;
import kd.bos.ksql.util.UUTN;
import kd.bos.util.DisCardUtil;

public class GbaseFormater
        extends SQLFormater {
    /**
     * Gates whether formatSelect records output column names in formaterContext. formatSelect
     * stores its combined value back into this field, so once options turn saving off it stays off
     * for later calls on this instance. The field is also switched off for the length of each
     * select item, so subqueries nested in an item do not record names of their own.
     */
    private boolean saveColumnName2Context = true;

    public GbaseFormater() {
        this(null);
    }

    public GbaseFormater(StringBuilder buffer) {
        super(buffer);
    }

    /**
     * Lists base tables from information_schema.tables, sorted by name. The statement's own fields
     * are not read, so a pattern or owner on the statement has no effect.
     */
    protected void formatShowTablesStmt(SqlShowTablesStmt stmt) {
        String sql = "select table_name as name from information_schema.tables "
                + "where table_schema ='public' and table_type = 'BASE TABLE' "
                + "order by table_name";
        // In shard mode the 'public' literal, the only occurrence of that word in the query, is
        // replaced with the current schema. When no schema context is set, 'public' is kept.
        if (CONSTANT.CONNECTION_SHARD) {
            KSQLSchemaContext schemaContext = KSQLSchemaContext.get();
            if (schemaContext != null) {
                sql = sql.replace("public", schemaContext.getSchema());
            }
        }
        buffer.append(sql);
    }

    /**
     * Selects column metadata from information_schema.columns and renames the result columns to
     * the KSQL names: default_length, data_precision, data_scale and nullable. With no table name,
     * every column in the schema is returned.
     */
    protected void formatShowColumnsStmt(SqlShowColumnsStmt stmt) {
        String sql = "select column_name, data_type, character_maximum_length default_length, "
                + "numeric_precision as data_precision,"
                + "numeric_scale data_scale, is_nullable nullable, table_name  "
                + "from information_schema.columns where table_schema ='public' ";
        if (CONSTANT.CONNECTION_SHARD) {
            KSQLSchemaContext schemaContext = KSQLSchemaContext.get();
            if (schemaContext != null) {
                sql = sql.replace("public", schemaContext.getSchema());
            }
        }
        // The filter is added only for a non-empty table name. The name is lowercased before the
        // comparison, so a mixed-case name such as "T_Bd" matches the stored name "t_bd".
        if (stmt.tableName != null && stmt.tableName
                .length() != 0) {
            // quotes in the table name are doubled so the literal stays closed
            sql += "and table_name = '" + stmt.tableName.toLowerCase().replace("'", "''") + "' ";
        }
        buffer.append(sql);
    }

    /**
     * Writes a procedure call as CALL name (args). Arguments are formatted through formatExpr and
     * separated by commas. With an empty parameter list the output is "CALL name ()".
     */
    protected void formatExecStmt(SqlExecStmt stmt)
            throws FormaterException {
        buffer.append("CALL ");
        buffer.append(stmt.processName);
        buffer.append(" (");
        if (stmt.paramList.size() != 0) {
            boolean flag = false;
            for (Object expr : stmt.paramList) {
                if (flag) {
                    buffer.append(", ");
                }
                formatExpr((SqlExpr) expr);
                flag = true;
            }
        }
        buffer.append(')');
    }

    /**
     * CASCADE makes the database drop objects that depend on the view as well, so dropping a view
     * that another view reads from does not fail.
     */
    protected void formatDropViewStmt(SqlDropViewStmt stmt)
            throws FormaterException {
        buffer.append("DROP VIEW ");
        buffer.append(stmt.viewName);
        buffer.append(" CASCADE ");
    }

    /**
     * Writes one column definition in this fixed order: name, type, nullability, DEFAULT,
     * CONSTRAINT name, PRIMARY KEY, UNIQUE and CHECK. It is used by CREATE TABLE and by ALTER
     * TABLE ADD. A null name is rejected before anything is written.
     */
    protected void formatColumnDef(SqlColumnDef column)
            throws FormaterException {
        if (column.name == null) {
            throw new FormaterException("column name is null");
        }
        // The name length check is skipped when the limit field is -1. Otherwise an over-long name
        // throws before the buffer is touched.
        if ((max_length_of_constraint_name != -1) && (column.name != null)) {
            if (column.name.length() > max_length_of_constraint_name) {
                throw new FormaterException("column name greate than " + max_length_of_column_name + ", column name is '" + column.name + "'");
            }
        }

        // Column names are always lowercased, so FID becomes fid. Other statements must refer to
        // the column in lowercase, or through identifiers that are lowercased.
        buffer.append(column.name.toLowerCase());
        buffer.append(" ");

        addColumnDataType(column);
        // allowNull TRUE writes NULL unless the column is a primary key, where NULL would
        // contradict the key. FALSE writes NOT NULL, and null writes nothing, leaving the database
        // default. For example, FID BIGINT with allowNull FALSE and default 0 gives "fid BIGINT
        // NOT NULL DEFAULT 0".
        if ((column.allowNull != null) && (column.allowNull == Boolean.TRUE)) {
            if (!column.isPrimaryKey) {
                buffer.append(" NULL");
            }
        } else if ((column.allowNull != null) && (column.allowNull == Boolean.FALSE)) {
            buffer.append(" NOT NULL");
        } else {
            DisCardUtil.discard();
        }

        if (column.defaultValueExpr != null) {
            buffer.append(" DEFAULT ");
            formatExpr(column.defaultValueExpr);
        }

        // The constraint name is written after DEFAULT and before PRIMARY KEY or UNIQUE, so it
        // names the constraint clause that follows it.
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
     * Writes one ALTER TABLE statement for the single action held in stmt.item. The table name is
     * lowercased. An action type not handled below throws.
     */
    protected final void formatAlterTableStmt(SqlAlterTableStmt stmt)
            throws FormaterException {
        buffer.append("ALTER TABLE ");
        buffer.append(stmt.tableName.toLowerCase());
        // Add columns first, then table constraints, all in one statement. For two columns and one
        // primary key the output reads "ADD c1 ..., ADD c2 ..., ADD CONSTRAINT pk PRIMARY KEY
        // (...)". A constraint error is rethrown with the table name added, so the message names
        // the table being altered.
        if ((stmt.item instanceof SqlAlterTableAddItem)) {
            SqlAlterTableAddItem addColumnDefItem = (SqlAlterTableAddItem) stmt.item;
            buffer.append(" ADD ");
            boolean flag = false;
            // Added columns and the table constraints that follow are each opened by ADD, separated
            // by commas.
            Iterator iterator = addColumnDefItem.columnDefItemList.iterator();
            while (iterator.hasNext()) {
                if (flag) {
                    buffer.append(", ADD ");
                }
                SqlColumnDef columnDef = (SqlColumnDef) iterator.next();
                formatColumnDef(columnDef);
                flag = true;
            }
            iterator = addColumnDefItem.constraintItemList.iterator();
            while (iterator.hasNext()) {
                if (flag) {
                    buffer.append(", ADD ");
                }
                SqlTableConstraint constraint = (SqlTableConstraint) iterator.next();
                try {
                    formatTableConstraint(constraint);
                } catch (FormaterException ex) {
                    throw new FormaterException("alter table statement invalid. table name is '" + stmt.tableName + "', " + ex.getMessage(), ex);
                }
                flag = true;
            }
        } else if ((stmt.item instanceof SqlAlterTableDropItem)) {
            SqlAlterTableDropItem dropColumnDefItem = (SqlAlterTableDropItem) stmt.item;
            buffer.append(" DROP ");
            boolean flag = false;
            Iterator iterator = dropColumnDefItem.columnDefItemList.iterator();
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
            SqlAlterTableAlterColumnItem alterColumnDefItem = (SqlAlterTableAlterColumnItem) stmt.item;
            buffer.append(" ALTER COLUMN ");
            formatColumnDefForAlterColumn(alterColumnDefItem.columnDef);
            formatColumnDefForAlterColumnNotNull(stmt, alterColumnDefItem.columnDef);
        } else if ((stmt.item instanceof SqlAlterTableAddDefaultItem)) {
            SqlAlterTableAddDefaultItem addDefaultItem = (SqlAlterTableAddDefaultItem) stmt.item;
            buffer.append(" ALTER COLUMN ");
            buffer.append(addDefaultItem.columnName);
            buffer.append(" SET DEFAULT ");
            formatExpr(addDefaultItem.value);
        } else if ((stmt.item instanceof SqlAlterTableDropDefaultItem)) {
            SqlAlterTableDropDefaultItem dropDefaultItem = (SqlAlterTableDropDefaultItem) stmt.item;
            buffer.append(" ALTER COLUMN ");
            buffer.append(dropDefaultItem.columnName);
            buffer.append(" DROP DEFAULT");
        } else {
            throw new FormaterException("TODO");
        }
    }

    /**
     * Writes the date-time as a quoted 'yyyy-MM-dd HH:mm:ss' literal, padding each part below 10
     * with one zero. For example, 2024-03-05 07:08:09 gives '2024-03-05 07:08:09'. The year also
     * gets only one zero, so year 5 gives '05'.
     */
    protected void formatDateTimeExpr(SqlDateTimeExpr expr)
            throws FormaterException {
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
     * Writes a SELECT in clause order: INTO as CREATE TABLE ... AS, select list, FROM, WHERE, the
     * shard schema predicate, GROUP BY, HAVING, ORDER BY and LIMIT. The order is fixed by SQL
     * syntax, and the schema predicate depends on WHERE having been written first.
     */
    protected void formatSelect(SqlSelect select)
            throws FormaterException {
        // SELECT ... INTO new_table has no direct form here, so it becomes "CREATE TABLE new_table
        // AS SELECT ...".
        if (select.into != null) {
            buffer.append("CREATE TABLE ");
            buffer.append(select.into.new_table);
            buffer.append(" AS ");
        }

        buffer.append("SELECT ");
        // A distinct value of 1 means DISTINCT and 0 means none. Any other value, such as a
        // DISTINCTROW-style option, throws.
        if (select.distinct == 1) {
            buffer.append("DISTINCT ");
        } else if (select.distinct != 0) {
            throw new FormaterException("distinct option not support.");
        } else {
            DisCardUtil.discard();
        }

        // Saving column names requires the field, a non-null options object and the option itself
        // to all be true. The result is written back to the field.
        saveColumnName2Context = (this.saveColumnName2Context) && (options != null) && (options.isSaveColumnName2Context());

        String columnName;
        ArrayList<String> realColumnNames = new ArrayList<String>();
        Iterator iterator = select.selectList.iterator();
        boolean flag = false;
        while (iterator.hasNext()) {
            if (flag) {
                buffer.append(", ");
            }
            SqlSelectItem item = (SqlSelectItem) iterator.next();
            // An item with an alias is written as "expr AS alias" with the alias lowercased. The
            // recorded name comes from the alias, with surrounding quotes or brackets stripped and
            // the text uppercased, so "[Name]" is recorded as NAME.
            if ((item.alias != null) && (item.alias.length() != 0)) {
                boolean currentSaveColumnName2Context;
                // A character literal with an alias is wrapped in CAST(... AS VARCHAR), which
                // gives that output column an explicit VARCHAR type.
                if (((item.expr instanceof SqlCharExpr)) || ((item.expr instanceof SqlNCharExpr))) {
                    buffer.append("CAST(");
                    formatExpr(item.expr);
                    buffer.append(" AS VARCHAR)");
                } else {
                    // Saving is switched off while the item expression is formatted, so a subquery
                    // inside the item cannot store its own realColumnNames first. It is switched
                    // back on afterwards only if it was on before.
                    currentSaveColumnName2Context = saveColumnName2Context;
                    if (currentSaveColumnName2Context) {
                        saveColumnName2Context = false;
                    }
                    formatExpr(item.expr);
                    if (currentSaveColumnName2Context) {
                        saveColumnName2Context = true;
                    }
                }

                buffer.append(" AS ");
                buffer.append(item.alias.toLowerCase());
                if (saveColumnName2Context) {
                    realColumnNames
                            .add(parseRealNameOrAlias(item.alias).toUpperCase());
                }
            } else {
                // Same temporary switch-off as the aliased branch. The expression is formatted
                // without outer braces, so a bare a + b is not wrapped in parentheses.
                boolean currentSaveColumnName2Context = this.saveColumnName2Context;
                if (currentSaveColumnName2Context) {
                    this.saveColumnName2Context = false;
                }
                formatExpr(item.expr, false);
                if (currentSaveColumnName2Context) {
                    this.saveColumnName2Context = true;
                }
                if (this.saveColumnName2Context) {
                    // Without an alias the recorded name is taken from the expression text. An
                    // identifier has its quotes stripped. A binary expression uses its right side,
                    // so t.fid is recorded as fid. Anything else uses its toString text unchanged.
                    if (item.expr.type == SqlExpr.IDENTIFIER) {
                        columnName = parseRealNameOrAlias(item.expr.toString());
                    } else {
                        if (item.expr.type == SqlExpr.BINARY_OP) {
                            columnName = parseRealNameOrAlias(((SqlBinaryOpExpr) item.expr).right.toString());
                        } else {
                            columnName = item.expr.toString();
                        }
                    }
                    // A name starting with the multiply token, as with * or *.x, means the output
                    // columns cannot be listed. Saving is turned off, and the list is then not
                    // stored.
                    if (columnName.startsWith(Token.MulToken.value)) {
                        this.saveColumnName2Context = false;
                    }
                    realColumnNames.add(columnName);
                }
            }
            flag = true;
        }
        // The list is stored before FROM is written. A subquery in FROM, formatted next with
        // saving still on, finds the property already set and leaves the outer select's names in
        // place.
        if ((formaterContext
                .getProperty("realColumnNames") == null) && (this.saveColumnName2Context)) {
            formaterContext.setProperty("realColumnNames", realColumnNames);
        }

        if (select.tableSource != null) {
            buffer.append(" FROM ");
            formatTableSource(select.tableSource);
        }

        if (select.condition != null) {
            buffer.append(" WHERE ");
            formatExpr(select.condition);
        }
        // In shard mode, catalog queries are limited to the current schema. The predicate is joined
        // with " and" to the WHERE clause written above, or opens a WHERE clause when there is
        // none. It is placed before GROUP BY, ORDER BY and LIMIT. Without a schema context no
        // predicate is added.
        KSQLSchemaContext shardSchemaContext = KSQLSchemaContext.get();
        if ((CONSTANT.CONNECTION_SHARD) && (select.tableSource != null) && ((select.tableSource instanceof SqlTableSource))
                && (shardSchemaContext != null)) {
            SqlTableSource simpleTableSource = (SqlTableSource) select.tableSource;
            String schemaJoiner = (select.condition != null) ? " and " : " WHERE ";
            if ((simpleTableSource.name.equalsIgnoreCase(Token.USERTABLES.value))
                    || (simpleTableSource.name
                    .equalsIgnoreCase(Token.USERCOLUMNS.value)) || (simpleTableSource.name
                    .equalsIgnoreCase(Token.SYSCONSTRAINTS.value))) {
                buffer.append(schemaJoiner).append("table_schema = '")
                        .append(shardSchemaContext.getSchema()).append("'");
            } else if (simpleTableSource.name.equalsIgnoreCase(Token.SYSINDEXES.value)) {
                buffer.append(schemaJoiner).append("schemaname = '")
                        .append(shardSchemaContext.getSchema()).append("'");
            }
        }

        // Hierarchical queries (START WITH / CONNECT BY) have no translation here and throw. Prior
        // identifiers are rejected in the same way.
        if (select.hierarchicalQueryClause != null) {
            throw new FormaterException("NOT SUPPORT hierarchicalQueryClause");
        }

        if (select.groupBy.size() != 0) {
            buffer.append(" GROUP BY ");
            flag = false;
            iterator = select.groupBy.iterator();
            while (iterator.hasNext()) {
                if (flag) {
                    buffer.append(", ");
                }
                SqlExpr expr = (SqlExpr) iterator.next();
                formatExpr(expr);
                flag = true;
            }
        }

        if (select.having != null) {
            buffer.append(" HAVING ");
            formatExpr(select.having);
        }

        // An ORDER BY item with mode 0 is ascending. Any other mode is written as DESC.
        if (select.orderBy.size() != 0) {
            buffer.append(" ORDER BY ");
            flag = false;
            iterator = select.orderBy.iterator();
            while (iterator.hasNext()) {
                if (flag) {
                    buffer.append(", ");
                }
                SqlOrderByItem orderByIterm = (SqlOrderByItem) iterator.next();
                formatExpr(orderByIterm.expr);
                if (orderByIterm.mode == 0) {
                    buffer.append(" ASC");
                } else {
                    buffer.append(" DESC");
                }
                flag = true;
            }
        }

        // A rowCount of -1 means no limit clause. For example, a rowCount of 10 with an offset of
        // 20 gives " LIMIT 10 OFFSET 20", and an offset of 0 omits OFFSET. A percent limit throws
        // after LIMIT has been appended, so the partly written buffer must not be used.
        if ((select.limit != null) && (select.limit.rowCount != -1)) {
            buffer.append(" LIMIT ");
            buffer.append(select.limit.rowCount);
            if (select.limit.type == SqlSelectLimit.Percent) {
                throw new FormaterException("Not support");
            }
            if (select.limit.offset != 0) {
                buffer.append(" OFFSET ");
                buffer.append(select.limit.offset);
            }
        }
    }

    /**
     * Strips one pair of surrounding double quotes or square brackets, so "\"FName\"" and
     * "[FName]" both give FName. Other text is returned unchanged. The name must be non-empty,
     * because the first character is read unconditionally.
     */
    private String parseRealNameOrAlias(String columnName) {
        //如果是双引判断是否是 "xxx"
        boolean removeFirstAndLast = (columnName.charAt(0) == '"') && (columnName.charAt(columnName.length() - 1) == '"');
        removeFirstAndLast = (removeFirstAndLast) || ((columnName.charAt(0) == '[') && (columnName.charAt(columnName.length() - 1) == ']'));
        if (removeFirstAndLast) {
            columnName = columnName.substring(1, columnName.length() - 1);
        }

        return columnName;
    }

    /**
     * Writes a select list the way formatSelect does, but without the save-flag toggling. Raw
     * alias or expression text is collected. That list replaces a realColumnNames property only
     * when one is already set. Returns true when at least one item was written.
     */
    private boolean formatSelectColumnList(SqlSelect select)
            throws FormaterException {
        boolean flag = false;
        ArrayList<String> realColumnNames = new ArrayList<String>();
        boolean hasStar = false;
        Iterator iterator = select.selectList.iterator();
        while (iterator.hasNext()) {
            if (flag) {
                buffer.append(", ");
            }
            SqlSelectItem item = (SqlSelectItem) iterator.next();
            if ((item.alias != null) && (item.alias.length() != 0)) {
                if (((item.expr instanceof SqlCharExpr)) || ((item.expr instanceof SqlNCharExpr))) {
                    buffer.append("CAST(");
                    formatExpr(item.expr);
                    buffer.append(" AS VARCHAR)");
                } else {
                    formatExpr(item.expr);
                }
                buffer.append(" AS ");
                buffer.append(item.alias.toLowerCase());
                realColumnNames.add(item.alias);
            } else {
                formatExpr(item.expr, false);
                realColumnNames.add(item.expr.toString());
            }
            flag = true;
        }
        if (formaterContext
                .getProperty("realColumnNames") != null) {
            formaterContext.setProperty("realColumnNames", realColumnNames);
        }
        return flag;
    }

    /**
     * Translates KSQL function calls into the dialect's functions by matching the uppercased name
     * in a long if-chain. Each branch checks the argument count and throws FormaterException on a
     * mismatch. Names that match no branch go to formeatUnkownMethodInvokeExpr. An owner, if
     * present, is written first with a dot, as in owner.FUNC(...).
     */
    protected void formatMethodInvokeExpr(SqlMethodInvokeExpr expr)
            throws FormaterException {
        if (expr.owner != null) {
            formatExpr(expr.owner);
            buffer.append('.');
        }
        String methodNameI = expr.methodName.toUpperCase(Locale.ENGLISH);

        if (methodNameI.compareTo("ABS") == 0) {
            if (expr.parameters.size() == 1) {
                buffer.append("ABS(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
            return;
        }

        if (methodNameI.compareTo("ACOS") == 0) {
            if (expr.parameters.size() == 1) {
                buffer.append("ACOS(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
            return;
        }

        if (methodNameI.compareTo("ASIN") == 0) {
            if (expr.parameters.size() == 1) {
                buffer.append("ASIN(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
            return;
        }

        if (methodNameI.compareTo("ATAN") == 0) {
            if (expr.parameters.size() == 1) {
                buffer.append("ATAN(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
            return;
        }

        if (methodNameI.compareTo("ATN2") == 0) {
            if (expr.parameters.size() == 2) {
                buffer.append("ATN2(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(", ");
                formatExpr((SqlExpr) expr.parameters.get(1));
                buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
            return;
        }

        if (methodNameI.compareTo("CEILING") == 0) {
            if (expr.parameters.size() == 1) {
                buffer.append("CEILING(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
            return;
        }

        if (methodNameI.compareTo("COS") == 0) {
            if (expr.parameters.size() == 1) {
                buffer.append("COS(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
            return;
        }

        if (methodNameI.compareTo("EXP") == 0) {
            if (expr.parameters.size() == 1) {
                buffer.append("EXP(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
            return;
        }

        if (methodNameI.compareTo("FLOOR") == 0) {
            if (expr.parameters.size() == 1) {
                buffer.append("FLOOR(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
            return;
        }

        // MOD(a, b) becomes the infix form (a % b). The outer parentheses keep the modulus as one
        // operand when it sits inside a larger expression.
        if (methodNameI.compareTo("MOD") == 0) {
            if (expr.parameters.size() == 2) {
                buffer.append("(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(" % ");
                formatExpr((SqlExpr) expr.parameters.get(1));
                buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
            return;
        }

        if (methodNameI.compareTo("LOG") == 0) {
            if (expr.parameters.size() == 1) {
                buffer.append("LOG(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
            return;
        }

        if (methodNameI.compareTo("POWER") == 0) {
            if (expr.parameters.size() == 2) {
                buffer.append("POWER(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(", ");
                formatExpr((SqlExpr) expr.parameters.get(1));
                buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
            return;
        }

        // The two-argument ROUND passes through unchanged. With three arguments the third must be
        // an integer literal: 0 keeps ROUND, and any other value turns the call into truncation.
        // For example, ROUND(x, 2, 1) gives TRUNC(x, 2).
        if (methodNameI.compareTo("ROUND") == 0) {
            if (expr.parameters.size() == 2) {
                buffer.append("ROUND(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(", ");
                formatExpr((SqlExpr) expr.parameters.get(1));
                buffer.append(")");
                return;
            }
            if (expr.parameters.size() == 3) {
                SqlExpr thirdExpr = (SqlExpr) expr.parameters.get(2);
                if (!(thirdExpr instanceof SqlIntExpr)) {
                    throw new FormaterException("ERROR");
                }
                int val = Integer.parseInt(((SqlIntExpr) thirdExpr).text);
                if (val == 0) {
                    buffer.append("ROUND(");
                    formatExpr((SqlExpr) expr.parameters.get(0));
                    buffer.append(", ");
                    formatExpr((SqlExpr) expr.parameters.get(1));
                    buffer.append(")");
                    return;
                }
                buffer.append("TRUNC(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(", ");
                formatExpr((SqlExpr) expr.parameters.get(1));
                buffer.append(")");
                return;
            }
            throw new FormaterException("ERROR");
        } else if (methodNameI.compareToIgnoreCase("SIGN") == 0) {
            if (expr.parameters.size() == 1) {
                buffer.append("SIGN(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
            return;
        }

        if (methodNameI.compareTo("SIN") == 0) {
            if (expr.parameters.size() == 1) {
                buffer.append("SIN(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
            return;
        }

        if (methodNameI.compareTo("SQRT") == 0) {
            if (expr.parameters.size() == 1) {
                buffer.append("SQRT(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
            return;
        }

        if (methodNameI.compareTo("TAN") == 0) {
            if (expr.parameters.size() == 1) {
                buffer.append("TAN(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
            return;
        }

        // CONVERT(type, value) requires the target type as an identifier. DATETIME parses the
        // value with TO_TIMESTAMP and a fixed 'YYYY-MM-DD HH24:MI:SS' pattern. The character types
        // emit the value alone, with no cast. Other types throw.
        if (methodNameI.compareTo("CONVERT") == 0) {
            if ((expr.parameters.get(0) instanceof SqlIdentifierExpr)) {
                SqlIdentifierExpr identExpr = (SqlIdentifierExpr) expr.parameters.get(0);
                if (identExpr.value.compareToIgnoreCase("DATETIME") == 0) {
                    buffer.append("TO_TIMESTAMP(");
                    formatExpr((SqlExpr) expr.parameters.get(1));
                    buffer.append(", 'YYYY-MM-DD HH24:MI:SS')");
                    return;
                }
                if ((identExpr.value.compareToIgnoreCase("VARCHAR") == 0) || (identExpr.value.compareToIgnoreCase("NVARCHAR") == 0) || (identExpr.value.compareToIgnoreCase("CHAR") == 0) || (identExpr.value.compareToIgnoreCase("NCHAR") == 0)) {
                    formatExpr((SqlExpr) expr.parameters.get(1));
                    return;
                }
                throw new FormaterException("TODO");
            }
            throw new FormaterException("ERROR");
        }

        // CURDATE maps to current_date and CURTIME to now(). Both accept no arguments.
        if (methodNameI.compareTo("CURDATE") == 0) {
            if (expr.parameters.size() == 0) {
                buffer.append("current_date");
                return;
            }
            throw new FormaterException("ERROR");
        }

        if (methodNameI.compareTo("CURTIME") == 0) {
            if (expr.parameters.size() == 0) {
                buffer.append("now()");
                return;
            }
            throw new FormaterException("ERROR");
        }
        // The two-argument DATEADD(date, n) adds n seconds: "date + n * interval '1 second'".
        if (methodNameI.compareTo("DATEADD") == 0) {
            if (expr.parameters.size() == 2) {
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(" + ");
                formatExpr((SqlExpr) expr.parameters.get(1));
                buffer.append(" * ").append("interval ");
                buffer.append("'1 second'");
                return;
            }
            // The three-argument form DATEADD(part, n, date) scales a one-unit interval named by
            // the part. For example, DATEADD(day, 3, d) gives "d + 3 * interval '1 day'". Any
            // other argument count writes nothing and returns.
            if (expr.parameters.size() == 3) {
                formatExpr((SqlExpr) expr.parameters.get(2));
                buffer.append(" + ");
                formatExpr((SqlExpr) expr.parameters.get(1));
                buffer.append(" * interval '1 ");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append("'");
                return;
            }
            return;
        } else if (methodNameI.compareTo("DATEDIFF") == 0) {
            // The two-argument form subtracts the first argument from the second and takes the
            // epoch of the difference in whole seconds, so a difference of 2 days gives 172800.
            if (expr.parameters.size() == 2) {
                buffer.append("trunc(date_part('epoch',(");
                formatExpr((SqlExpr) expr.parameters.get(1));
                buffer.append(" - ");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")))");
                return;
            }
            // DATEDIFF(part, start, end) always subtracts start from end. The part must be a
            // non-empty identifier matched in English uppercase, and unknown parts throw.
            if (expr.parameters.size() == 3) {
                SqlExpr datepartExpr = (SqlExpr) expr.parameters.get(0);
                if ((datepartExpr instanceof SqlIdentifierExpr)) {
                    String datepart = ((SqlIdentifierExpr) datepartExpr).value;
                    if ((datepart == null) || (datepart.length() == 0)) {
                        throw new FormaterException("illegal datepart.");
                    }
                    datepart = datepart.toUpperCase(Locale.ENGLISH);
                    // Whole years come from the year field of age(end, start).
                    if (("YEAR".equals(datepart)) || ("YY".equals(datepart)) || ("YYYY".equals(datepart))) {
                        buffer.append("date_part('year',age(");
                        formatExpr((SqlExpr) expr.parameters.get(2));
                        buffer.append(",");
                        formatExpr((SqlExpr) expr.parameters.get(1));
                        buffer.append("))");
                        return;
                    }
                    // Months are years times 12 plus the month field of age(end, start). An age of
                    // 1 year 2 months gives 1*12 + 2 = 14.
                    if (("MONTH".equals(datepart)) || ("MM".equals(datepart)) || ("M".equals(datepart))) {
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
                        return;
                    }
                    // Days are the day field of the interval end - start. A difference of 3 days 5
                    // hours gives 3.
                    if (("DAY".equals(datepart)) || ("DD".equals(datepart)) || ("D".equals(datepart))) {
                        buffer.append("date_part('day',(");
                        formatExpr((SqlExpr) expr.parameters.get(2));
                        buffer.append(" - ");
                        formatExpr((SqlExpr) expr.parameters.get(1));
                        buffer.append("))");
                        return;
                    }
                    // Hour, minute and second counts divide the epoch of the difference by 3600,
                    // 60 and 1, truncated to whole units.
                    if (("HOUR".equals(datepart)) || ("HH".equals(datepart))) {
                        buffer.append("trunc(date_part('epoch',(");
                        formatExpr((SqlExpr) expr.parameters.get(2));
                        buffer.append(" - ");
                        formatExpr((SqlExpr) expr.parameters.get(1));
                        buffer.append(")) / 3600)");
                        return;
                    }
                    if (("MINUTE".equals(datepart)) || ("MI".equals(datepart)) || ("N".equals(datepart))) {
                        buffer.append("trunc(date_part('epoch',(");
                        formatExpr((SqlExpr) expr.parameters.get(2));
                        buffer.append(" - ");
                        formatExpr((SqlExpr) expr.parameters.get(1));
                        buffer.append(")) / 60)");
                        return;
                    }
                    if (("SECOND".equals(datepart)) || ("SS".equals(datepart)) || ("S".equals(datepart))) {
                        buffer.append("trunc(date_part('epoch',(");
                        formatExpr((SqlExpr) expr.parameters.get(2));
                        buffer.append(" - ");
                        formatExpr((SqlExpr) expr.parameters.get(1));
                        buffer.append(")))");
                        return;
                    }
                    throw new FormaterException("not support datepart:" + datepart);
                }
                throw new FormaterException("illegal datepart.");
            }

            throw new FormaterException("ERROR");
        }

        // DATENAME(part, date) extracts a numeric field with DATE_PART, using the same part
        // aliases as DATEDIFF plus QUARTER and DAYOFYEAR. Unknown parts throw. A first argument
        // that is not an identifier writes nothing and returns.
        if (methodNameI.compareTo("DATENAME") == 0) {
            if (expr.parameters.size() == 2) {
                SqlExpr datepartExpr = (SqlExpr) expr.parameters.get(0);
                if ((datepartExpr instanceof SqlIdentifierExpr)) {
                    String datepart = ((SqlIdentifierExpr) datepartExpr).value;
                    if ((datepart == null) || (datepart.length() == 0)) {
                        throw new FormaterException("illegal datepart.");
                    }
                    datepart = datepart.toUpperCase(Locale.ENGLISH);
                    if (("YEAR".equals(datepart)) || ("YY".equals(datepart)) || ("YYYY".equals(datepart))) {
                        buffer.append("DATE_PART('year', ");
                        formatExpr((SqlExpr) expr.parameters.get(1));
                        buffer.append(")");
                        return;
                    }
                    if (("MONTH".equals(datepart)) || ("MM".equals(datepart)) || ("M".equals(datepart))) {
                        buffer.append("DATE_PART('month', ");
                        formatExpr((SqlExpr) expr.parameters.get(1));
                        buffer.append(")");
                        return;
                    }
                    if (("QUARTER".equals(datepart)) || ("QQ".equals(datepart)) || ("Q".equals(datepart))) {
                        buffer.append("DATE_PART('quarter', ");
                        formatExpr((SqlExpr) expr.parameters.get(1));
                        buffer.append(")");
                        return;
                    }
                    if (("DAYOFYEAR".equals(datepart)) || ("DY".equals(datepart)) || ("Y".equals(datepart))) {
                        buffer.append("DATE_PART('doy', ");
                        formatExpr((SqlExpr) expr.parameters.get(1));
                        buffer.append(")");
                        return;
                    }
                    if (("DAY".equals(datepart)) || ("DD".equals(datepart)) || ("D".equals(datepart))) {
                        buffer.append("DATE_PART('day', ");
                        formatExpr((SqlExpr) expr.parameters.get(1));
                        buffer.append(")");
                        return;
                    }
                    // One is added to the week number, so the value DATE_PART returns for a date
                    // is shifted up by one in the output.
                    if (("WEEK".equals(datepart)) || ("WK".equals(datepart)) || ("WW".equals(datepart))) {
                        buffer.append("DATE_PART('week', ");
                        formatExpr((SqlExpr) expr.parameters.get(1));
                        buffer.append(") + 1");
                        return;
                    }
                    if (("HOUR".equals(datepart)) || ("HH".equals(datepart))) {
                        buffer.append("DATE_PART('hour', ");
                        formatExpr((SqlExpr) expr.parameters.get(1));
                        buffer.append(")");
                        return;
                    }
                    if (("MINUTE".equals(datepart)) || ("MI".equals(datepart)) || ("N".equals(datepart))) {
                        buffer.append("DATE_PART('minute', ");
                        formatExpr((SqlExpr) expr.parameters.get(1));
                        buffer.append(")");
                        return;
                    }
                    if (("SECOND".equals(datepart)) || ("SS".equals(datepart)) || ("S".equals(datepart))) {
                        buffer.append("DATE_PART('second', ");
                        formatExpr((SqlExpr) expr.parameters.get(1));
                        buffer.append(")");
                        return;
                    }
                    throw new FormaterException("not support datepart:" + datepart);
                }

                return;
            }

            throw new FormaterException("ERROR");
        }

        // DAYNAME and MONTHNAME emit DATENAME(DW, ...) and DATENAME(MM, ...) calls by that name,
        // rather than a DATE_PART form.
        if (methodNameI.compareTo("DAYNAME") == 0) {
            if (expr.parameters.size() == 1) {
                buffer.append("DATENAME(DW, ");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
            return;
        }

        if (methodNameI.compareTo("DAYOFMONTH") == 0) {
            if (expr.parameters.size() == 1) {
                buffer.append("DATE_PART('day', ");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
            return;
        }

        // DAYOFWEEK uses 'isodow', where Monday is 1 and Sunday is 7.
        if (methodNameI.compareTo("DAYOFWEEK") == 0) {
            if (expr.parameters.size() == 1) {
                buffer.append("DATE_PART('isodow', ");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
            return;
        }

        if (methodNameI.compareTo("DAYOFYEAR") == 0) {
            if (expr.parameters.size() == 1) {
                buffer.append("DATE_PART('doy', ");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
            return;
        }

        // GETDATE and NOW both map to LOCALTIMESTAMP and take no arguments.
        if (methodNameI.compareTo("GETDATE") == 0) {
            if (expr.parameters.size() == 0) {
                buffer.append("LOCALTIMESTAMP");
            } else {
                throw new FormaterException("ERROR");
            }
            return;
        }

        if (methodNameI.compareTo("HOUR") == 0) {
            if (expr.parameters.size() == 1) {
                buffer.append("DATE_PART('hour', ");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");

            } else {
                throw new FormaterException("ERROR");
            }
            return;
        }

        if (methodNameI.compareTo("MINUTE") == 0) {
            if (expr.parameters.size() == 1) {
                buffer.append("DATE_PART('minute', ");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");

            } else {
                throw new FormaterException("ERROR");
            }
            return;
        }

        if (methodNameI.compareTo("MONTH") == 0) {
            if (expr.parameters.size() == 1) {
                buffer.append("DATE_PART('month', ");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");

            } else {
                throw new FormaterException("ERROR");
            }
            return;
        }

        if (methodNameI.compareTo("MONTHNAME") == 0) {
            if (expr.parameters.size() == 1) {
                buffer.append("DATENAME(MM, ");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");

            } else {
                throw new FormaterException("ERROR");
            }
            return;
        }

        if (methodNameI.compareTo("NOW") == 0) {
            if (expr.parameters.size() == 0) {
                buffer.append("LOCALTIMESTAMP");
            } else {
                throw new FormaterException("ERROR");
            }
            return;
        }

        if (methodNameI.compareTo("QUARTER") == 0) {
            if (expr.parameters.size() == 1) {
                buffer.append("DATE_PART('quarter', ");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");

            } else {
                throw new FormaterException("ERROR");
            }
            return;
        }

        if (methodNameI.compareTo("SECOND") == 0) {
            if (expr.parameters.size() == 1) {
                buffer.append("DATE_PART('second', ");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");

            } else {
                throw new FormaterException("ERROR");
            }
            return;
        }

        if (methodNameI.compareTo("WEEK") == 0) {
            if (expr.parameters.size() == 1) {
                buffer.append("DATE_PART('week', ");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");

            } else {
                throw new FormaterException("ERROR");
            }
            return;
        }

        if (methodNameI.compareTo("YEAR") == 0) {
            if (expr.parameters.size() == 1) {
                buffer.append("DATE_PART('year', ");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");

            } else {
                throw new FormaterException("ERROR");
            }
            return;
        }

        // TO_DATE accepts only the single-argument form and casts its argument to TIMESTAMP. No
        // format argument is accepted.
        if (methodNameI.compareTo("TO_DATE") == 0) {
            if (expr.parameters.size() == 1) {
                buffer.append("CAST(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(" AS TIMESTAMP)");

            } else {
                throw new FormaterException("ERROR");
            }
            return;
        }

        // MONTHS_BETWEEN(a, b) emits a DATEDIFF(MM, b, a) call with the arguments swapped, so the
        // months are counted from b to a.
        if (methodNameI.compareTo("MONTHS_BETWEEN") == 0) {
            if (expr.parameters.size() == 2) {
                buffer.append("DATEDIFF(MM, ");
                formatExpr((SqlExpr) expr.parameters.get(1));
                buffer.append(", ");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");

            } else {
                throw new FormaterException("ERROR");
            }
            return;
        }

        // ADD_MONTHS first truncates the date to whole seconds, then adds an interval built by
        // splicing the month count into the literal. A count of 3 gives (date_trunc('second', d) +
        // interval '3 month').
        if (methodNameI.compareTo("ADD_MONTHS") == 0) {
            if (expr.parameters.size() == 2) {
                buffer.append("(date_trunc('second',");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(") + interval '");
                formatExpr((SqlExpr) expr.parameters.get(1));
                buffer.append(" month')");

            } else {
                throw new FormaterException("ERROR");
            }
            return;
        }

        // ADD_YEARS, and likewise ADD_DAYS, ADD_HOURS, ADD_MINUTES and ADD_SECONDS, accept only an
        // identifier or a binary expression as the date. The amount is spliced into a quoted unit
        // string, so ADD_YEARS(d, 2) gives "d + '2 year'". Other date forms throw with the
        // function name.
        if (methodNameI.compareTo("ADD_YEARS") == 0) {
            if (expr.parameters.size() == 2) {
                if (((expr.parameters.get(0) instanceof SqlBinaryOpExpr))
                        || ((expr.parameters.get(0) instanceof SqlIdentifierExpr))) {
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
            return;
        }

        if (methodNameI.compareTo("ADD_DAYS") == 0) {
            if (expr.parameters.size() == 2) {
                if (((expr.parameters.get(0) instanceof SqlBinaryOpExpr))
                        || ((expr.parameters.get(0) instanceof SqlIdentifierExpr))) {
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
            return;
        }

        if (methodNameI.compareTo("ADD_HOURS") == 0) {
            if (expr.parameters.size() == 2) {

                if (((expr.parameters.get(0) instanceof SqlBinaryOpExpr))
                        || ((expr.parameters.get(0) instanceof SqlIdentifierExpr))) {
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
            return;
        }

        if (methodNameI.compareTo("ADD_MINUTES") == 0) {
            if (expr.parameters.size() == 2) {
                if (((expr.parameters.get(0) instanceof SqlBinaryOpExpr))
                        || ((expr.parameters.get(0) instanceof SqlIdentifierExpr))) {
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
            return;
        }

        if (methodNameI.compareTo("ADD_SECONDS") == 0) {
            if (expr.parameters.size() == 2) {
                if (((expr.parameters.get(0) instanceof SqlBinaryOpExpr))
                        || ((expr.parameters.get(0) instanceof SqlIdentifierExpr))) {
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
            return;
        }

        if (methodNameI.compareTo("ASCII") == 0) {
            if (expr.parameters.size() == 1) {
                buffer.append("ASCII(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
            return;
        }

        // CHAR(n) maps to CHR(n), which returns the character for code n.
        if (methodNameI.compareTo("CHAR") == 0) {
            if (expr.parameters.size() == 1) {
                buffer.append("CHR(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
            return;
        }

        // The three-argument CHARINDEX searches a SUBSTRING of the second argument that starts at
        // the third. The start position is appended through its toString text rather than through
        // formatExpr.
        if (methodNameI.compareToIgnoreCase("CHARINDEX") == 0) {
            if (expr.parameters.size() == 2) {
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
            return;
        }

        // NEWID() output is wrapped in LOWER, so the generated identifiers come out in lowercase.
        if (methodNameI.compareTo("NEWID") == 0) {
            if (expr.parameters.size() == 0) {
                buffer.append("LOWER(NEWID())");
            } else {
                throw new FormaterException("ERROR");
            }
            return;
        }

        if (methodNameI.compareTo("NEWBOSID") == 0) {
            if (expr.parameters.size() == 1) {
                buffer.append("NEWBOSID(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");
            } else {
                throw new FormaterException("Unrecognized parameters");
            }
            return;
        }

        if (methodNameI.compareTo("CONCAT") == 0) {
            if (expr.parameters.size() == 2) {
                buffer.append("CONCAT(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(", ");
                formatExpr((SqlExpr) expr.parameters.get(1));
                buffer.append(")");
            } else {
                throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
            }
            return;
        }

        // LEFT(s, n) is emitted as SUBSTR with start 1 and length n.
        if (methodNameI.compareToIgnoreCase("LEFT") == 0) {
            if (expr.parameters.size() == 2) {
                buffer.append("SUBSTR(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(", 1, ");
                formatExpr((SqlExpr) expr.parameters.get(1));
                buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
            return;
        }

        // LEN and LENGTH both count characters with CHAR_LENGTH, not bytes.
        if (methodNameI.compareTo("LEN") == 0) {
            if (expr.parameters.size() == 1) {
                buffer.append("CHAR_LENGTH(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
            return;
        }

        if (methodNameI.compareTo("LENGTH") == 0) {
            if (expr.parameters.size() == 1) {
                buffer.append("CHAR_LENGTH(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
            return;
        }

        if (methodNameI.compareTo("LOWER") == 0) {
            if (expr.parameters.size() == 1) {
                buffer.append("LOWER(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
            return;
        }

        if (methodNameI.compareTo("LCASE") == 0) {
            if (expr.parameters.size() == 1) {
                buffer.append("LOWER(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
            return;
        }

        if (methodNameI.compareTo("LTRIM") == 0) {
            if (expr.parameters.size() == 1) {
                buffer.append("LTRIM(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
            return;
        }

        if (methodNameI.compareTo("REPLACE") == 0) {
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
        } else {
            if (methodNameI.compareTo("RIGHT") == 0) {
                if (expr.parameters.size() == 2) {
                    buffer.append("RIGHT(");
                    formatExpr((SqlExpr) expr.parameters.get(0));
                    buffer.append(", ");
                    formatExpr((SqlExpr) expr.parameters.get(1));
                    buffer.append(")");
                } else {
                    throw new FormaterException("ERROR");
                }
                return;
            }
            if (methodNameI.compareTo("RTRIM") == 0) {
                if (expr.parameters.size() == 1) {
                    buffer.append("RTRIM(");
                    formatExpr((SqlExpr) expr.parameters.get(0));
                    buffer.append(")");
                } else {
                    throw new FormaterException("ERROR");
                }
                return;
            }
            if (methodNameI.compareTo("SOUNDEX") == 0) {
                if (expr.parameters.size() == 1) {
                    buffer.append("SOUNDEX(");
                    formatExpr((SqlExpr) expr.parameters.get(0));
                    buffer.append(")");
                } else {
                    throw new FormaterException("ERROR");
                }
                return;
            }
            if (methodNameI.compareTo("SUBSTRING") == 0) {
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
                return;
            }
            // TRIM(x) is written as LTRIM(RTRIM(x)), which removes spaces from both ends.
            if (methodNameI.compareTo("TRIM") == 0) {
                if (expr.parameters.size() == 1) {
                    buffer.append("LTRIM(RTRIM(");
                    formatExpr((SqlExpr) expr.parameters.get(0));
                    buffer.append("))");
                } else {
                    throw new FormaterException("ERROR");
                }
                return;
            }
            if (methodNameI.compareTo("UCASE") == 0) {
                if (expr.parameters.size() == 1) {
                    buffer.append("UPPER(");
                    formatExpr((SqlExpr) expr.parameters.get(0));
                    buffer.append(")");
                } else {
                    throw new FormaterException("ERROR");
                }
                return;
            }
            if (methodNameI.compareTo("UPPER") == 0) {
                if (expr.parameters.size() == 1) {
                    buffer.append("UPPER(");
                    formatExpr((SqlExpr) expr.parameters.get(0));
                    buffer.append(")");
                } else {
                    throw new FormaterException("ERROR");
                }
                return;
            }
            // With one argument, TO_CHAR or TOCHAR casts to VARCHAR. With two, only the three
            // listed date patterns are accepted, matched case-insensitively. With three, the
            // second argument must be 'NUMBER'. The second argument must be a character literal,
            // because it is cast to SqlCharExpr before the text is compared.
            if ((methodNameI.compareTo("TOCHAR") == 0) || (methodNameI.compareTo("TO_CHAR") == 0)) {
                if (expr.parameters.size() == 1) {
                    buffer.append("CAST(");
                    formatExpr((SqlExpr) expr.parameters.get(0));
                    buffer.append(" AS VARCHAR)");
                } else if ((expr.parameters.size() == 2)
                        && (((SqlCharExpr) expr.parameters.get(1)).text
                        .compareToIgnoreCase("YYYY-MM-DD") == 0)) {
                    buffer.append("TO_CHAR(");
                    formatExpr((SqlExpr) expr.parameters.get(0));
                    buffer.append(", 'YYYY-MM-DD')");
                } else if ((expr.parameters.size() == 2)
                        && (((SqlCharExpr) expr.parameters.get(1)).text
                        .compareToIgnoreCase("YYYY-MM-DD HH24:MI:SS") == 0)) {
                    buffer.append("TO_CHAR(");
                    formatExpr((SqlExpr) expr.parameters.get(0));
                    buffer.append(", 'YYYY-MM-DD HH24:MI:SS')");
                } else if ((expr.parameters.size() == 2)
                        && (((SqlCharExpr) expr.parameters.get(1)).text
                        .compareToIgnoreCase("YYYY-MM-DD HH24:MI:SS.FF9") == 0)) {
                    buffer.append("TO_CHAR(");
                    formatExpr((SqlExpr) expr.parameters.get(0));
                    buffer.append(", 'YYYY-MM-DD HH24:MI:SS.FF9')");
                } else if ((expr.parameters.size() == 3)
                        && (((SqlCharExpr) expr.parameters.get(1)).text
                        .compareToIgnoreCase("NUMBER") == 0)) {
                    if (expr.parameters.get(2).getClass() == SqlCharExpr.class) {
                        buffer.append("TO_CHAR(");
                        formatExpr((SqlExpr) expr.parameters.get(0));
                        buffer.append(", ");
                        formatExpr((SqlExpr) expr.parameters.get(2));
                        buffer.append(")");
                    } else if (expr.parameters.get(2).getClass() == SqlIntExpr.class) {
                        // An integer precision builds a numeric mask: many integer 9s ending in
                        // 0D, then one 9 per decimal place. Precision 2 ends the mask with "0D99".
                        // Trim strips the padding around the formatted number.
                        buffer.append("Trim(TO_CHAR(");
                        formatExpr((SqlExpr) expr.parameters.get(0));
                        buffer.append(", '999999999999999999999999999990D");
                        int precision = ((SqlIntExpr) expr.parameters.get(2)).value;
                        for (int i = 0; i < precision; ++i) {
                            buffer.append("9");
                        }
                        buffer.append("'))");
                    } else {
                        throw new FormaterException(
                                "unexcept parameters size: " + expr.parameters.size());
                    }
                } else {
                    throw new FormaterException("not support function "
                            + methodNameI);
                }
                return;
            }
            // ISNULL(a, b) becomes a CASE expression, and a is written twice. Any side effects or
            // cost in a therefore appear twice in the output.
            if (methodNameI.compareTo("ISNULL") == 0) {
                if (expr.parameters.size() == 2) {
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
                return;
            }
            if (methodNameI.compareTo("NULLIF") == 0) {
                if (expr.parameters.size() == 2) {
                    buffer.append("NULLIF(");
                    formatExpr((SqlExpr) expr.parameters.get(0));
                    buffer.append(", ");
                    formatExpr((SqlExpr) expr.parameters.get(1));
                    buffer.append(")");
                } else {
                    throw new FormaterException("ERROR");
                }
                return;
            }
            if (methodNameI.compareTo("TO_NUMBER") == 0) {
                if (expr.parameters.size() == 1) {
                    buffer.append("CAST(");
                    formatExpr((SqlExpr) expr.parameters.get(0));
                    buffer.append(" AS FLOAT)");
                } else {
                    throw new FormaterException("ERROR");
                }
                return;
            }
            // TO_INT and TO_INTEGER cast to FLOAT before INTEGER, so text such as '12.0' converts
            // as well as '12'.
            if ((methodNameI.compareTo("TO_INT") == 0) || (methodNameI.compareTo("TO_INTEGER") == 0)) {
                if (expr.parameters.size() == 1) {
                    buffer.append("CAST(CAST(");
                    formatExpr((SqlExpr) expr.parameters.get(0));
                    buffer.append(" AS FLOAT) AS INTEGER)");
                } else {
                    throw new FormaterException("ERROR");
                }
                return;
            }
            // TO_DECIMAL, DECIMAL and DEC take one argument for a plain DECIMAL, or three to give
            // precision and scale. For example, (x, 18, 4) gives CAST(x AS DECIMAL(18, 4)). Two
            // arguments throw.
            if ((methodNameI.compareTo("TO_DECIMAL") == 0) || (methodNameI.compareTo("DECIMAL") == 0) || (methodNameI.compareTo("DEC") == 0)) {
                if (expr.parameters.size() == 1) {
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
                return;
            }

            // The single argument must be a character literal naming a type. It is mapped through
            // DataType.getDataType(5).nativeType and written back out as a quoted literal.
            if (methodNameI.compareTo("NATIVE_TYPE") == 0) {
                if (expr.parameters.size() == 1) {
                    SqlCharExpr cexpr = (SqlCharExpr) expr.parameters.get(0);
                    String type = cexpr.text;
                    type = DataType.getDataType(5).nativeType(type);
                    formatExpr(new SqlCharExpr(type));
                    return;
                }
                throw new FormaterException("ERROR parameter" +
                        "NATIVE_TYPE");

            }
            // The second argument is not written. A ? placeholder stands in its place, so "col
            // =any(?)" is emitted and the set must be supplied as a bound parameter.
            // NOT_FIND_IN_SET uses !=any in the same way. The first argument is appended through
            // its toString text.
            if ((methodNameI.compareTo("FIND_IN_SET") == 0)) {
                if (expr.parameters.size() == 2) {
                    buffer.append(expr.parameters.get(0));
                    buffer.append(" =any(?) ");
                } else {
                    throw new FormaterException("Unrecognized parameters");

                }
                return;
            }
            if ((methodNameI.compareTo("NOT_FIND_IN_SET") == 0)) {
                if (expr.parameters.size() == 2) {
                    buffer.append(expr.parameters.get(0));
                    buffer.append(" !=any(?) ");
                } else {
                    throw new FormaterException("Unrecognized parameters");

                }
                return;
            }
            // The ST_ spatial functions keep their names. Where arguments are appended directly
            // rather than through formatExpr, their toString text is used as is.
            if ((methodNameI.compareTo("ST_ASTEXT") == 0)) {
                if (expr.parameters.size() == 1) {
                    buffer.append("ST_ASTEXT");
                    buffer.append("(").append(expr.parameters.get(0));
                    buffer.append(")");
                } else {
                    throw new FormaterException("Unrecognized parameters");

                }
                return;
            }

            if ((methodNameI.compareTo("ST_DISTANCE") == 0)) {
                if (expr.parameters.size() == 2) {
                    buffer.append("ST_DISTANCE");
                    buffer.append("(");
                    formatExpr((SqlExpr) expr.parameters.get(0));
                    buffer.append(",");
                    formatExpr((SqlExpr) expr.parameters.get(1));
                    buffer.append(")");
                } else {
                    throw new FormaterException("Unrecognized parameters");

                }
                return;
            }

            if ((methodNameI.compareTo("ST_POINT") == 0)) {
                if (expr.parameters.size() == 2) {
                    buffer.append("ST_POINT");
                    buffer.append("(").append(expr.parameters.get(0));
                    buffer.append(",").append(expr.parameters.get(1));
                    buffer.append(")");
                } else {
                    throw new FormaterException("Unrecognized parameters");

                }
                return;
            }
            if ((methodNameI.compareTo("ST_SETSRID") == 0)) {
                if (expr.parameters.size() == 2) {
                    buffer.append("ST_SETSRID");
                    buffer.append("(");
                    formatExpr((SqlExpr) expr.parameters.get(0));
                    buffer.append(",").append(expr.parameters.get(1));
                    buffer.append(")");
                } else {
                    throw new FormaterException("Unrecognized parameters");

                }
                return;
            }

            // Any name not matched above, including user-defined functions, is handed to
            // formeatUnkownMethodInvokeExpr.
            formeatUnkownMethodInvokeExpr(expr);

        }
    }

    /**
     * Writes a binary expression. IS, IS NOT, dot, ESCAPE, equality, addition and AS are handled
     * first, then a switch maps the remaining operators. appendBrace controls only the outer
     * parentheses of the generic and addition forms.
     */
    protected void formatBinaryOpExpr(SqlBinaryOpExpr expr,
                                      boolean appendBrace)
            throws FormaterException {
        // The right side of Is and IsNot is ignored. The output is always a parenthesized IS NULL
        // or IS NOT NULL test on the left side.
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

        if (expr.operator == SqlBinaryOpExpr.Dot) {
            formatExpr(expr.left);
            buffer.append(".");
            formatExpr(expr.right);
            return;
        }

        // Both sides of ESCAPE are written without braces, so "x LIKE 'a!%' ESCAPE '!'" stays in
        // one piece.
        if (expr.operator == SqlBinaryOpExpr.Escape) {
            formatExpr(expr.left, false);
            buffer.append(" ESCAPE ");
            formatExpr(expr.right, false);
            return;
        }

        // When a catalog column token such as TABNAME is compared with a character literal, the
        // literal is lowercased and constraint-type tokens are mapped to letters. For example,
        // TABNAME = 'T_BD' gives ... = 't_bd'.
        if (expr.operator == SqlBinaryOpExpr.Equality) {
            formatExpr(expr.left);
            buffer.append(" = ");
            if (((expr.right instanceof SqlCharExpr)) && ((expr.left instanceof SqlIdentifierExpr))) {
                String ident = ((SqlIdentifierExpr) expr.left).value.toUpperCase(Locale.ENGLISH);
                if ((Token.KSQL_COL_NAME.value.equals(ident)) || (Token.KSQL_COL_DEFAULT.value.equals(ident)) || (Token.KSQL_COL_TABNAME.value.equals(ident)) || (Token.INDNAME.value.equals(ident)) || (Token.TABNAME.value.equals(ident)) || (Token.KSQL_CONS_NAME.value.equals(ident)) || (Token.KSQL_CONS_TABNAME.value.equals(ident)) || (Token.KSQL_CONS_TYPE.value.equals(ident))) {
                    formatChar((SqlCharExpr) expr.right, true);
                } else {
                    formatExpr(expr.right);
                }
            } else {
                formatExpr(expr.right);
            }

            return;
        }

        // Nested additions are flattened, so Add(Add(a, b), c) with braces writes "(a + b + c)"
        // instead of "((a + b) + c)". Operands that use another operator keep their braces.
        if (expr.operator == SqlBinaryOpExpr.Add) {
            if (appendBrace) {
                buffer.append("(");
            }
            if ((expr.left instanceof SqlBinaryOpExpr)) {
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
            if ((expr.right instanceof SqlBinaryOpExpr)) {
                SqlBinaryOpExpr binaryOpRight = (SqlBinaryOpExpr) expr.right;
                if (binaryOpRight.operator == SqlBinaryOpExpr.Add) {
                    formatExpr((SqlBinaryOpExpr) expr.right, false);
                } else {
                    formatExpr((SqlBinaryOpExpr) expr.right);
                }
            } else {
                formatExpr(expr.right);
            }

            if (appendBrace) {
                buffer.append(")");
            }
            return;
        }

        // An alias given as an identifier or a string literal is written bare and lowercased.
        // 'Total' becomes total, not a quoted string.
        if (expr.operator == SqlBinaryOpExpr.As) {
            formatExpr(expr.left);
            buffer.append(" AS ");
            if ((expr.right instanceof SqlIdentifierExpr)) {
                String alias = ((SqlIdentifierExpr) expr.right).value
                        .toLowerCase();
                buffer.append(alias);
            } else if ((expr.right instanceof SqlCharExpr)) {
                String alias = ((SqlCharExpr) expr.right).text.toLowerCase();
                buffer.append(alias);
            } else if ((expr.right instanceof SqlNCharExpr)) {
                String alias = ((SqlNCharExpr) expr.right).text.toLowerCase();
                buffer.append(alias);
            } else {
                formatExpr(expr.right);
            }

            return;
        }

        // For the remaining operators the form is "(left op right)" when appendBrace is set. An
        // unknown operator throws after the left side has been appended.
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
            // Bitwise operators and Modulus throw, while Mod writes %.
            case SqlBinaryOpExpr.BitwiseAnd:
            case SqlBinaryOpExpr.BitwiseOr:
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
            // NotLike and NotILike both emit NOT LIKE, so a case-insensitive negation is written
            // as a case-sensitive one.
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
            case SqlBinaryOpExpr.ILike:
                buffer.append(" ILIKE ");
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
     * Writes CREATE [TEMPORARY] TABLE name (columns, constraints), after validateCreateTableStmt
     * has checked the statement. Temporary tables get an ON COMMIT clause chosen by their prefix.
     */
    protected void formatCreateTableStmt(SqlCreateTableStmt stmt)
            throws FormaterException {
        validateCreateTableStmt(stmt);
        buffer.append("CREATE");
        int temporary_table_type = 0;
        // A global temporary name loses its first two characters and a local one loses its first.
        // stmt.name is changed in place, so the statement keeps the shortened name afterwards.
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
        Iterator iterator = stmt.columnList.iterator();
        while (iterator.hasNext()) {
            if (flag) {
                buffer.append(", ");
            }
            SqlColumnDef column = (SqlColumnDef) iterator.next();
            formatColumnDef(column);
            flag = true;
        }

        // Constraints follow the column list. Each one is prefixed with ", ", which assumes at
        // least one column was written.
        formatTableConstraintList(stmt.constraintList);

        buffer.append(")");
        // Global temporary tables are emptied at each commit, while local ones keep their rows
        // until the session ends.
        if (temporary_table_type == 1) {
            buffer.append(" ON COMMIT DELETE ROWS ");
        } else if (temporary_table_type == 2) {
            buffer.append(" ON COMMIT PRESERVE ROWS ");
        }
    }

    /**
     * Writes the FROM source. Plain tables are lowercased, catalog pseudo-tables are mapped, joins
     * are written recursively, and derived tables go in parentheses. A null source writes nothing.
     */
    protected void formatTableSource(SqlTableSourceBase tableSource)
            throws FormaterException {
        if (tableSource == null) {
            return;
        }
        if ((tableSource instanceof SqlTableSource)) {
            SqlTableSource simpleTableSource = (SqlTableSource) tableSource;
            // USERTABLES, USERCOLUMNS and SYSCONSTRAINTS map to information_schema views, and
            // SYSINDEXES maps to pg_indexes. formatSelect relies on these same four names when
            // adding the shard schema predicate.
            if (simpleTableSource.name.equalsIgnoreCase(Token.USERTABLES.value)) {
                buffer.append("information_schema.tables");
            } else if (simpleTableSource.name.equalsIgnoreCase(Token.USERCOLUMNS.value)) {
                buffer.append("information_schema.columns");
            } else if (simpleTableSource.name.equalsIgnoreCase(Token.SYSINDEXES.value)) {
                buffer.append("pg_indexes");
            } else if (simpleTableSource.name.equalsIgnoreCase(Token.SYSCONSTRAINTS.value)) {
                buffer.append("information_schema.table_constraints");
            } else {
                buffer.append(simpleTableSource.name.toLowerCase());
            }

            if ((simpleTableSource.alias != null) && (simpleTableSource.alias.length() != 0)) {
                buffer.append(" ");
                buffer.append(simpleTableSource.alias.toLowerCase());
            }
        } else if ((tableSource instanceof SqlJoinedTableSource)) {
            SqlJoinedTableSource joinedTable = (SqlJoinedTableSource) tableSource;
            formatTableSource(joinedTable.left);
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

            formatTableSource(joinedTable.right);
            if (joinedTable.condition != null) {
                buffer.append(" ON ");
                formatExpr(joinedTable.condition);
            }
        } else if ((tableSource instanceof SqlSubQueryTableSource)) {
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

    protected void formatPriorIdentifierExpr(SqlPriorIdentifierExpr expr)
            throws FormaterException {
        throw new FormaterException("Not Support. PriorIdentifierExpr");
    }

    /**
     * Writes CREATE [UNIQUE] INDEX name ON table (cols). A column with mode 1 gets DESC, and all
     * other modes use the default order.
     */
    protected void formatCreateIndexStmt(SqlCreateIndexStmt stmt)
            throws FormaterException {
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
        Iterator iterator = stmt.itemList.iterator();
        while (iterator.hasNext()) {
            if (flag) {
                buffer.append(", ");
            }
            SqlOrderByItem orderByIterm = (SqlOrderByItem) iterator.next();
            formatExpr(orderByIterm.expr);
            if (orderByIterm.mode == 1) {
                buffer.append(" DESC");
            }
            flag = true;
        }

        buffer.append(")");
    }

    /**
     * Literals written through the default path keep their case.
     */
    protected void formatChar(SqlCharExpr expr) {
        formatChar(expr, false);
    }

    /**
     * Writes a quoted literal, optionally lowercased first. Lowercasing happens before the token
     * checks, and the checks ignore case, so the constraint-type mapping works either way. Quote
     * characters inside the text are not doubled.
     */
    private void formatChar(SqlCharExpr expr, boolean toLower) {
        String text;
        if (toLower) {
           text=expr.text.toLowerCase();
        }else {
            text = expr.text;
        }
        // The KSQL constraint-type tokens become single letters. The F token is written as R, not
        // F.
        if (text.equalsIgnoreCase(Token.KSQL_CT_P.value)) {
            text = "P";
        } else if (text.equalsIgnoreCase(Token.KSQL_CT_F.value)) {
            text = "R";
        } else if (text.equalsIgnoreCase(Token.KSQL_CT_U.value)) {
            text = "U";
        } else if (text.equalsIgnoreCase(Token.KSQL_CT_C.value)) {
            text = "C";
        }

        buffer.append("'");
        buffer.append(text);
        buffer.append("'");
    }

    /**
     * Maps KSQL catalog column tokens to information_schema column names. KSQL_SEQ is written
     * through formatIdentity. Other identifiers are written unchanged unless they start with a
     * double quote.
     */
    protected void formatIdentifierExpr(SqlExpr expr) {
        String ident = ((SqlIdentifierExpr) expr).value;
        if (ident.equalsIgnoreCase(Token.KSQL_COL_NAME.value)) {
            ident = "column_name";
        } else if (ident.equalsIgnoreCase(Token.KSQL_COL_TABNAME.value)) {
            ident = "table_name";
        } else if (ident.equalsIgnoreCase(Token.INDNAME.value)) {
            ident = "indexname";
        } else if (ident.equalsIgnoreCase(Token.TABNAME.value)) {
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
            ident = "is_nullable";
        } else if (ident.equalsIgnoreCase(Token.KSQL_CONS_TYPE.value)) {
            ident = "constraint_type";
        } else if (ident.equalsIgnoreCase(Token.KSQL_COL_LENGTH.value)) {
            ident = "character_maximum_length";
        }

        // An identifier starting with a double quote is lowercased. Unquoted names are appended as
        // written.
        if ((ident.isEmpty()) || (!ident.startsWith("\""))) {
            if (ident.equalsIgnoreCase("KSQL_SEQ")){
                formatIdentity(expr);
            }else {
                buffer.append(ident);
            }

        } else {
            buffer.append(ident.toLowerCase());
        }
    }

    /**
     * Writes INSERT INTO table (cols) followed by either a VALUES list or a subquery. A KSQL_SEQ
     * column is left out of the column list.
     */
    public void formatInsertStmt(SqlInsertStmt stmt)
            throws FormaterException {
        buffer.append("INSERT INTO ");

        SqlInsert insert = stmt.insert;

        String tableName = formatTableName(insert.tableName);

        this.buffer.append(tableName);

        if (!insert.columnList.isEmpty()) {
            this.buffer.append(" (");
            boolean flag = false;
            Iterator it = insert.columnList.iterator();
            // hasRowNum marks the current column as KSQL_SEQ and is reset after each item. The
            // flag only turns true once a column has actually been written.
            boolean hasRowNum = false;
            while (it.hasNext()) {
                Object colItem = it.next();
                if ((colItem instanceof SqlIdentifierExpr)) {
                    SqlIdentifierExpr identExpr = (SqlIdentifierExpr) colItem;
                    if (identExpr.value.equalsIgnoreCase("KSQL_SEQ")) {
                        hasRowNum = true;
                    }
                    if (!hasRowNum) {
                        if (flag) {
                            this.buffer.append(", ");
                        }
                        this.buffer.append(identExpr.value);
                    }
                } else if ((colItem instanceof String)) {
                    if (flag) {
                        this.buffer.append(", ");
                    }
                    this.buffer.append((String) colItem);
                } else {
                    throw new FormaterException("unexpect expression: '" + colItem + "'");
                }
                // For columns (a, KSQL_SEQ, b): a is written and the flag becomes true. KSQL_SEQ
                // is skipped and the flag stays true. b then gets its comma, giving "(a, b)". If
                // KSQL_SEQ comes first, no leading comma appears.
                flag = (!hasRowNum) || (flag);
                hasRowNum = false;
            }
            this.buffer.append(")");
        }

        // With no values the statement's subquery is written instead, as in INSERT INTO t (cols)
        // SELECT ....
        if (insert.valueList.size() != 0) {
            buffer.append(" VALUES (");
            boolean flag = false;
            Iterator iterator = insert.valueList.iterator();
            while (iterator.hasNext()) {
                if (flag) {
                    buffer.append(", ");
                }
                SqlExpr valueExpr = (SqlExpr) iterator.next();
                formatExpr(valueExpr);
                flag = true;
            }
            buffer.append(")");
        } else {
            buffer.append(" ");
            formatSelectBase(stmt.insert.subQuery);
        }
    }

    /**
     * Writes UPDATE table [alias] SET items WHERE condition. A FROM-style source throws.
     */
    protected void formatUpdateStmt(SqlUpdateStmt stmt)
            throws FormaterException {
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

        // For each item set from a subquery, EXISTS(subquery) is appended to the condition. Only
        // rows with a match are updated, instead of being set to null. The NOT_GEN_EXISTS hint
        // turns this off, and each such item adds its own EXISTS joined with AND.
        if (!KHints.containHint(update.getHints(), "NOT_GEN_EXISTS")) {
            Iterator iterator1 = update.updateList.iterator();
            while (iterator1.hasNext()) {
                AbstractUpdateItem abstract_item = (AbstractUpdateItem) iterator1.next();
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
    }

    /**
     * Only binary expressions are searched. Any other expression is returned untouched.
     */
    private SqlExpr replaceLiteral(SqlExpr expr, Map literalMap) {
        if ((expr instanceof SqlBinaryOpExpr)) {
            expr = replaceLiteral((SqlBinaryOpExpr) expr, literalMap);
        }
        return expr;
    }

    /**
     * Replaces qualified references found in literalMap, keyed as "alias.column" in lowercase.
     * With key "t.fid", T.FID becomes the mapped literal. Other binary nodes are rewritten in
     * place, recursing into both sides. A qualified name with no entry in the map is kept.
     */
    private SqlExpr replaceLiteral(SqlBinaryOpExpr expr, Map literalMap) {
        if (((expr.left instanceof SqlIdentifierExpr))
                && ((expr.right instanceof SqlIdentifierExpr))
                && (expr.operator == SqlBinaryOpExpr.Dot)) {
            SqlIdentifierExpr leftIdentExpr = (SqlIdentifierExpr) expr.left;
            SqlIdentifierExpr rightIdentExpr = (SqlIdentifierExpr) expr.right;
            String name = leftIdentExpr.value.toLowerCase() + "."
                    + rightIdentExpr.value.toLowerCase();
            SqlExpr literalExpr = (SqlExpr) literalMap.get(name);
            if (literalExpr != null) {
                return literalExpr;
            }
        } else {
            expr.left = replaceLiteral(expr.left, literalMap);
            expr.right = replaceLiteral(expr.right, literalMap);
        }
        return expr;
    }

    /**
     * Writes DELETE in one of three shapes: a named table with a using source, a named table
     * alone, or a source with no table name, which is formatted through FormatDeleteUsing.
     */
    protected void formatDeleteStmt(SqlDeleteStmt stmt)
            throws FormaterException {
        SqlDelete delete = stmt.delete;
        buffer.append("DELETE ");
        if ((delete.tableName != null) && (delete.tableName.length() > 0)) {
            // With both a target table and a source, the output is "DELETE  FROM t using src". The
            // condition is added with WHERE after the source text.
            if (delete.tableSource != null) {
                buffer.append(" FROM ");
                buffer.append(delete.tableName);
                buffer.append(" using ");
                formatTableSource(delete.tableSource);
                if (delete.condition != null) {
                    buffer.append(" WHERE ");
                    formatExpr(delete.condition);
                }
            } else {
                // A named table without a source gives "DELETE FROM name WHERE ...". The name goes
                // through formatTableName.
                buffer.append("FROM ");
                buffer.append(formatTableName(delete.tableName));
                if (delete.condition != null) {
                    buffer.append(" WHERE ");
                    formatExpr(delete.condition);
                }
            }
        } else {
            // With no table name, the target comes from the source. For a join, FormatDeleteUsing
            // already writes "left using right where cond", so the statement's condition is
            // attached with AND rather than a second WHERE.
            buffer.append("FROM ");
            if (delete.tableSource != null) {
                if (delete.tableSource.getClass() == SqlJoinedTableSource.class) {
                    FormatDeleteUsing(delete.tableSource);
                    if (delete.condition != null) {
                        buffer.append(" AND ");
                        formatExpr(delete.condition);
                    }
                } else {
                    FormatDeleteUsing(delete.tableSource);
                    if (delete.condition != null) {
                        buffer.append(" WHERE ");
                        formatExpr(delete.condition);
                    }
                }
            }
        }
    }

    /**
     * Block statements and local variable assignment are rejected with FormaterException.
     */
    protected void formatBlockStmt(SqlBlockStmt stmt)
            throws FormaterException {
        throw new FormaterException("TODO");
    }

    protected void formatSetLocalVariantStmt(SqlSetLocalVariantStmt stmt)
            throws FormaterException {
        throw new FormaterException("TODO");
    }

    /**
     * Wraps the condition and branches in an anonymous DO block quoted with $do$. Each nested
     * statement is written through formatStmt and ends with ";\n", as the block body requires.
     */
    protected void formatIfStmt(SqlIfStmt stmt)
            throws FormaterException {
        buffer.append("DO $do$ BEGIN ");

        buffer.append("IF ");
        formatExpr(stmt.condition);
        buffer.append(" THEN\n");

        for (int i = 0; i < stmt.trueStmtList.size(); i++) {
            SqlStmt itemStmt = (SqlStmt) stmt.trueStmtList.get(i);
            formatStmt(itemStmt);
            buffer.append(";\n");
        }

        if ((stmt.falseStmtList != null) && (stmt.falseStmtList.size() > 0)) {
            buffer.append("ELSE\n");
            for (int i = 0; i < stmt.falseStmtList.size(); i++) {
                SqlStmt itemStmt = (SqlStmt) stmt.falseStmtList.get(i);
                formatStmt(itemStmt);
                buffer.append(";\n");
            }
        }

        // END IF closes the conditional. The $do$ marker closes the quoted body opened at the
        // start, so both markers must match exactly.
        buffer.append("END IF; END $do$;");
    }

    /**
     * Loops, cursor operations, BREAK, CONTINUE, GOTO and labels all throw FormaterException.
     */
    protected void formatWhileStmt(SqlWhileStmt stmt)
            throws FormaterException {
        throw new FormaterException("TODO");
    }

    protected void formatDeallocateStmt(SqlDeallocateStmt stmt)
            throws FormaterException {
        throw new FormaterException("TODO");
    }

    protected void formatCloseStmt(SqlCloseStmt stmt)
            throws FormaterException {
        throw new FormaterException("TODO");
    }

    protected void formatOpenStmt(SqlOpenStmt stmt)
            throws FormaterException {
        throw new FormaterException("TODO");
    }

    protected void formatCursorLoopStmt(SqlCursorLoopStmt stmt)
            throws FormaterException {
        throw new FormaterException("TODO");
    }

    protected void formatFetchStmt(SqlFetchStmt stmt)
            throws FormaterException {
        throw new FormaterException("TODO");
    }

    protected void formatBreakStmt(SqlBreakStmt stmt)
            throws FormaterException {
        throw new FormaterException("TODO");
    }

    protected void formatContinueStmt(SqlContinueStmt stmt)
            throws FormaterException {
        throw new FormaterException("TODO");
    }

    protected void formatGotoStmt(SqlGotoStmt stmt)
            throws FormaterException {
        throw new FormaterException("TODO");
    }

    protected void formatLabelStmt(SqlLabelStmt stmt)
            throws FormaterException {
        throw new FormaterException("TODO");
    }

    /**
     * Every constraint is written with a leading ", ", because this list always follows column
     * definitions inside CREATE TABLE.
     */
    protected final void formatTableConstraintList(Collection constraintList)
            throws FormaterException {
        Iterator constraintIterator = constraintList.iterator();
        while (constraintIterator.hasNext()) {
            SqlTableConstraint constraint = (SqlTableConstraint) constraintIterator
                    .next();
            this.buffer.append(", ");

            formatTableConstraint(constraint);
        }
    }

    /**
     * Writes an optional CONSTRAINT name, then the constraint body, which starts with a space.
     * validConstraintName runs even when the name is empty. An unknown constraint type throws.
     */
    protected void formatTableConstraint(SqlTableConstraint constraint)
            throws FormaterException {
        validConstraintName(constraint.name);
        if ((constraint.name != null) && (constraint.name.length() != 0)) {
            buffer.append("CONSTRAINT ");
            buffer.append(constraint.name);
        }

        if ((constraint instanceof SqlTablePrimaryKey)) {
            SqlTablePrimaryKey primaryKey = (SqlTablePrimaryKey) constraint;
            buffer.append(" PRIMARY KEY (");

            boolean flag = false;
            Iterator iterator = primaryKey.columnList.iterator();
            while (iterator.hasNext()) {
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
            // A clustered unique constraint keeps the CLUSTERED keyword in the output.
            if (unique.clustered) {
                buffer.append(" UNIQUE CLUSTERED (");
            } else {
                buffer.append(" UNIQUE (");
            }

            boolean flag = false;
            Iterator iterator = unique.columnList.iterator();
            while (iterator.hasNext()) {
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
            Iterator iterator = foreignKey.columnList.iterator();
            while (iterator.hasNext()) {
                if (flag) {
                    buffer.append(", ");
                }
                String columnName = (String) iterator.next();
                buffer.append(columnName);
                flag = true;
            }
            buffer.append(")");

            buffer.append(" REFERENCES ");
            buffer.append(foreignKey.refTableName);
            buffer.append(" (");

            flag = false;
            iterator = foreignKey.refColumnList.iterator();
            while (iterator.hasNext()) {
                if (flag) {
                    buffer.append(", ");
                }
                String refColumnName = (String) iterator.next();
                buffer.append(refColumnName);
                flag = true;
            }
            buffer.append(")");
        } else if ((constraint instanceof SqlTableCheck)) {
            // The check expression is written without its own braces, because the CHECK clause
            // already supplies the parentheses.
            SqlTableCheck check = (SqlTableCheck) constraint;
            buffer.append(" CHECK (");
            formatExpr(check.expr, false);
            buffer.append(")");
        } else {
            throw new FormaterException("TODO");
        }
    }

    /**
     * An identity reference, such as KSQL_SEQ, is written as the Serial type name, with spaces on
     * both sides.
     */
    @Override
    protected void formatIdentity(SqlExpr stmt) {
        buffer.append(" Serial ");
    }

    /**
     * Appends a second statement, separated by ";", that sets NOT NULL. This happens only when
     * allowNull is FALSE and the buffer does not already contain " INTEGER" anywhere. A null or
     * TRUE allowNull adds nothing.
     */
    protected void formatColumnDefForAlterColumnNotNull(SqlAlterTableStmt stmt, SqlColumnDef column)
            throws FormaterException {
        if (((column.allowNull == null) || (column.allowNull != Boolean.TRUE))
                && (column.allowNull != null) && (column.allowNull == Boolean.FALSE)
                && (this.buffer.indexOf(" INTEGER") < 0)) {
            this.buffer.append(";ALTER TABLE ").append(stmt.tableName.toLowerCase());
            this.buffer.append(" ALTER COLUMN ");
            this.buffer.append(column.name.toLowerCase());
            this.buffer.append(" set NOT NULL");
        }
    }

    /**
     * Writes "name type T" for ALTER COLUMN, then any default and column constraints. Unlike
     * formatColumnDef it writes no NULL or NOT NULL, which is left to the follow-up statement.
     */
    protected void formatColumnDefForAlterColumn(SqlColumnDef column)
            throws FormaterException {
        if (column.name == null) {
            throw new FormaterException("column name is null");
        }
        if ((max_length_of_constraint_name != -1) && (column.name != null)) {
            if (column.name.length() > max_length_of_constraint_name) {
                throw new FormaterException("column name greate than " + max_length_of_column_name + ", column name is '" + column.name + "'");
            }
        }
        buffer.append(column.name.toLowerCase());
        buffer.append(" type ");
        addColumnDataType(column);

        if (column.defaultValueExpr != null) {
            buffer.append(" DEFAULT ");
            formatExpr(column.defaultValueExpr);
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
            formatExpr(column.checkExpr);
            buffer.append(")");
        }
    }

    /**
     * Maps a KSQL or SQL type name to the dialect's type, ignoring case. Length, precision and
     * scale are spliced in where the type needs them, so NUMERIC with precision 18 and scale 4
     * gives "NUMERIC (18, 4)". Unknown types throw with the column name.
     */
    private void addColumnDataType(SqlColumnDef column)
            throws FormaterException {
        if ((column.dataType.equalsIgnoreCase("BIGINT")) || (column.dataType.equalsIgnoreCase("INT8"))) {
            buffer.append("BIGINT");
        } else if ((column.dataType.equalsIgnoreCase("BIGSERIAL")) || (column.dataType.equalsIgnoreCase("SERIAL8"))) {
            buffer.append("BIGSERIAL");
        } else if (column.dataType.equalsIgnoreCase("BIT")) {
            buffer.append("BIT (");
            buffer.append(column.length);
            buffer.append(")");
        } else if ((column.dataType.equalsIgnoreCase("BIT VARYING")) || (column.dataType
                .equalsIgnoreCase("VARBIT"))) {
            buffer.append("BIT VARYING (");
            buffer.append(column.length);
            buffer.append(")");
        } else if ((column.dataType.equalsIgnoreCase("BOOLEAN")) || (column.dataType.equalsIgnoreCase("BOOL"))) {
            buffer.append("BOOLEAN");
        } else if (column.dataType.equalsIgnoreCase("BOX")) {
            buffer.append("BOX");
        } else if (column.dataType.equalsIgnoreCase("BYTEA")) {
            buffer.append("BYTEA");
        } else if ((column.dataType.equalsIgnoreCase("CHARACTER")) || (column.dataType.equalsIgnoreCase("CHAR"))) {
            buffer.append("CHAR (");
            buffer.append(column.length);
            buffer.append(")");
        } else if ((column.dataType.equalsIgnoreCase("CHARACTER VARYING")) || (column.dataType.equalsIgnoreCase("VARCHAR"))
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
            // An auto-increment integer column is written as SERIAL, so the database generates its
            // values.
            if (column.autoIncrement) {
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
        } else if ((column.dataType.equalsIgnoreCase("TIME")) || (column.dataType.equalsIgnoreCase("TIME WITHOUT TIME ZONE"))) {
            // A precision of -1 means none was given, so the plain form is written. Precision 3
            // gives "TIME (3) WITHOUT TIME ZONE".
            if (column.precision == -1) {
                buffer.append("TIME WITHOUT TIME ZONE");
            } else {
                buffer.append("TIME (");
                buffer.append(column.precision);
                buffer.append(")");
                buffer.append(" WITHOUT TIME ZONE");
            }
        } else if ((column.dataType.equalsIgnoreCase("TIMETZ")) || (column.dataType.equalsIgnoreCase("TIME WITH TIME ZONE"))) {
            if (column.precision == -1) {
                buffer.append("TIME WITH TIME ZONE");
            } else {
                buffer.append("TIME (");
                buffer.append(column.precision);
                buffer.append(")");
                buffer.append(" WITH TIME ZONE");
            }
        } else if ((column.dataType.equalsIgnoreCase("TIMESTAMP")) || (column.dataType.equalsIgnoreCase("TIMESTAMP WITHOUT TIME ZONE"))) {
            if (column.precision == -1) {
                buffer.append("TIMESTAMP WITHOUT TIME ZONE");
            } else {
                buffer.append("TIMESTAMP (");
                buffer.append(column.precision);
                buffer.append(")");
                buffer.append(" WITHOUT TIME ZONE");
            }
        } else if ((column.dataType.equalsIgnoreCase("TIMESTAMPZ")) || (column.dataType.equalsIgnoreCase("TIMESTAMP WITH TIME ZONE"))) {
            if (column.precision == -1) {
                buffer.append("TIMESTAMP WITH TIME ZONE");
            } else {
                buffer.append("TIMESTAMP (");
                buffer.append(column.precision);
                buffer.append(")");
                buffer.append(" WITH TIME ZONE");
            }
        } else if (column.dataType.equalsIgnoreCase("BLOB")) {
            buffer.append("BYTEA");
        } else if (column.dataType.equalsIgnoreCase("CLOB")) {
            buffer.append("TEXT");
        } else if (column.dataType.equalsIgnoreCase("DATETIME")) {
            buffer.append("TIMESTAMP WITHOUT TIME ZONE");
        } else if (column.dataType.equalsIgnoreCase("DECIMAL")) {
            buffer.append("DECIMAL (");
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
        } else if ((column.dataType.equalsIgnoreCase("NVARCHAR")) || (column.dataType.equalsIgnoreCase("NVARCHAR2"))) {
            buffer.append("NVARCHAR2 (");
            buffer.append(column.length);
            buffer.append(")");
        } else if (column.dataType.equalsIgnoreCase("VARBINARY")) {
            buffer.append("BIT VARYING (");
            buffer.append(column.length);
            buffer.append(")");
        } else if (column.dataType.equalsIgnoreCase("BINARY")) {
            buffer.append("BYTEA");
        } else if ((column.dataType.equalsIgnoreCase("XMLTYPE")) || (column.dataType.equalsIgnoreCase("XML"))) {
            buffer.append("xml");
        } else if ((column.dataType.equalsIgnoreCase("GEOMETRY")) || (column.dataType.equalsIgnoreCase("GEOGRAPHY"))) {
            // Spatial types are written exactly as given, keeping the caller's case.
            buffer.append(column.dataType);
        } else {
            throw new FormaterException("not support datatype, column name is '" + column.name + "' datatype is '" + column.dataType + "'");
        }
    }

    /**
     * Translates a KSQL nullable flag to the YES or NO text that
     * information_schema.columns.is_nullable holds: 'Y' becomes 'YES' and 'N' becomes 'NO'. The
     * right side must be a character literal. Any other text throws NotSupportedException.
     */
    protected void formatValueKSQL_COL_NULLABLE(SqlBinaryOpExpr expr) {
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
     * Writes the target of a DELETE that has no table name. Catalog pseudo-tables become derived
     * tables with KSQL_* aliases. A joined source is written as "left using right where cond".
     * Only the exact classes are matched, so subclasses fall through to the final throw.
     */
    private void FormatDeleteUsing(SqlTableSourceBase tableSource) throws FormaterException {
        if (tableSource == null) {
            return;
        }
        if (tableSource.getClass() == SqlTableSource.class) {
            String name;
            SqlTableSource simpleTableSource = (SqlTableSource) tableSource;
            String sAlias = "";

            // Each catalog pseudo-table is replaced by a subquery that exposes KSQL-style column
            // names. The SYSINDEXES subquery is limited to the 'public' namespace and is not
            // adjusted for shard schemas.
            if (simpleTableSource.name.equalsIgnoreCase(Token.USERTABLES.value)) {
                buffer.append("(select table_name, case when table_type = 'BASE TABLE' then 'U' else 'V' "
                        + "end table_xtype from information_schema.tables)");
                sAlias = " AS KSQL_USERTABLES";
            } else if (simpleTableSource.name.equalsIgnoreCase(Token.USERCOLUMNS.value)) {
                buffer.append("(SELECT table_name, column_name, ordinal_position AS column_id, data_type, "
                        + "0 data_length, NUMERIC_PRECISION DATA_PRECISION, NUMERIC_SCALE DATA_SCALE, "
                        + "IS_NULLABLE AS NULLABLE, COLUMN_DEFAULT AS DATA_DEFAULT"
                        + " FROM information_schema.columns)");
                sAlias = " AS KSQL_USERCOLUMNS";
            } else if (simpleTableSource.name.equalsIgnoreCase(Token.SYSINDEXES.value)) {
                buffer.append("(SELECT bc.relname AS table_name, ic.relname AS index_name"
                        + " FROM pg_namespace n, pg_class bc, pg_class ic, pg_index i"
                        + " WHERE bc.relnamespace = n.oid and i.indrelid = bc.oid and i.indexrelid = ic.oid"
                        + " and n.nspname = 'public')");
                sAlias = " AS KSQL_INDEXES";
            } else if (simpleTableSource.name
                    .equalsIgnoreCase(Token.SYSCONSTRAINTS.value)) {
                buffer.append("(SELECT table_name, CONSTRAINT_NAME, CONSTRAINT_TYPE, NULL AS COLUMN_ID"
                        + " FROM information_schema.table_constraints)");
                sAlias = " AS KSQL_CONSTRAINTS";
            } else {
                name = simpleTableSource.name.toLowerCase();

                buffer.append(name);
            }

            // An explicit alias replaces the default KSQL_* alias. For ordinary tables the default
            // is empty, so no alias is written.
            if ((simpleTableSource.alias != null) && (simpleTableSource.alias.length() != 0)) {
                buffer.append(" ");
                buffer.append(simpleTableSource.alias.toLowerCase());
            } else {
                buffer.append(sAlias);
            }
        } else if (tableSource.getClass() == SqlJoinedTableSource.class) {
            SqlJoinedTableSource joinedTable = (SqlJoinedTableSource) tableSource;
            formatTableSource(joinedTable.left);
            switch (joinedTable.joinType) {
                case SqlJoinedTableSource.InnerJoin:
                    buffer.append(" using ");
                    break;
                default:
                    throw new FormaterException("error");
            }

            formatTableSource(joinedTable.right);
            if (joinedTable.condition != null) {
                buffer.append(" where ");
                formatExpr(joinedTable.condition);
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
     * Writes "expr [NOT] IN (items)". Items are formatted one by one and separated by commas.
     */
    @Override
    protected void formatInListExpr(SqlInListExpr expr) throws FormaterException {
        formatExpr(expr.expr);

        if (expr.not) {
            buffer.append(" NOT IN (");
        } else {
            buffer.append(" IN (");
        }

        boolean flag = false;
        Iterator iterator = expr.targetList.iterator();
        while (iterator.hasNext()) {
            if (flag) {
                buffer.append(", ");
            }
            SqlExpr exprItem = (SqlExpr) iterator.next();
            // When the tested expression is a catalog column token, character items are lowercased
            // like equality comparisons. For example, KSQL_CONS_TABNAME IN ('T_A', 'T_B') compares
            // against 't_a' and 't_b'. Non-literal items are formatted normally.
            if (expr.expr instanceof SqlIdentifierExpr) {
                String ident = ((SqlIdentifierExpr) expr.expr).value.toUpperCase(Locale.ENGLISH);
                if ((Token.KSQL_COL_NAME.value.equals(ident)) || (Token.KSQL_COL_DEFAULT.value.equals(ident)) || (Token.KSQL_COL_TABNAME.value.equals(ident)) || (Token.INDNAME.value.equals(ident)) || (Token.TABNAME.value.equals(ident)) || (Token.KSQL_CONS_NAME.value.equals(ident)) || (Token.KSQL_CONS_TABNAME.value.equals(ident)) || (Token.KSQL_CONS_TYPE.value.equals(ident))) {
                    if (exprItem instanceof SqlCharExpr) {
                        formatChar((SqlCharExpr) exprItem, true);
                    } else {
                        formatExpr(exprItem);
                    }

                } else {
                    formatExpr(exprItem);
                }
            } else {
                formatExpr(exprItem);
            }

            flag = true;
        }
        buffer.append(")");
    }
}
