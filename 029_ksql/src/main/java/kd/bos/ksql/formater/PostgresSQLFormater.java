/*
 * Turns a parsed KSQL statement tree into PostgreSQL text by overriding the format hooks of
 * SQLFormater, writing into the inherited buffer as it walks each node, so output order follows
 * call order. Statement formatting hands expressions to formatExpr, which reaches the
 * method-invocation, binary-operator, identifier, character and IN-list overrides here and
 * recurses through nested nodes. Metadata pseudo-table and column tokens are rewritten to
 * information_schema and pg_indexes names with lower-cased literals, and in shard mode a schema
 * from KSQLSchemaContext replaces or filters on the schema. KSQL functions and column types are
 * mapped to PostgreSQL forms, and select-list column names can be published in the formater
 * context under realColumnNames.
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

public class PostgresSQLFormater extends SQLFormater {
    /**
     * Whether select-list column names are recorded into the formater context. formatSelect ANDs
     * it with the options flag on every call and clears it when a recorded name starts with the
     * multiply token, so once false it stays false for every later select formatted by this
     * instance. It is also switched off briefly, and then restored, while a single select item's
     * expression is being formatted.
     */
    private boolean saveColumnName2Context = true;

    public PostgresSQLFormater() {
        this(null);
    }

    public PostgresSQLFormater(StringBuilder out) {
        super(out);
    }
    
    /**
     * 获取当前数据库所有的表名
     */
    @Override
    protected void formatShowTablesStmt(SqlShowTablesStmt stmt) {
    	// Lists the base tables of the public schema by name in name order; the table_type filter
    	// leaves views out. The query is assembled first and appended to the buffer only after any
    	// schema swap below has been applied.
    	StringBuilder sb = new StringBuilder();
    	sb.append("select table_name as name from information_schema.tables where table_schema ='public' ");
    	sb.append("and table_type = 'BASE TABLE' order by table_name");
    	String sql = sb.toString();
    	// In shard mode with a schema bound to the current context, every occurrence of the word
    	// public in the text, which here is only the schema literal, becomes the context schema;
    	// without shard mode or without a context the public schema stays.
    	if (CONSTANT.CONNECTION_SHARD) {
    		KSQLSchemaContext schemaContext = KSQLSchemaContext.get();
            if (schemaContext != null) {
            	sql = sql.replace("public", schemaContext.getSchema());
            }
		}
    	buffer.append(sql);
    }
    
    /**
     * 获取指定表的所有列信息
     */
    @Override
    protected void formatShowColumnsStmt(SqlShowColumnsStmt stmt) {
    	// Builds an information_schema.columns query that renames length, precision, scale and
    	// nullability through aliases and is restricted to one schema, public unless the shard
    	// swap below replaces it.
    	StringBuilder sb = new StringBuilder();
    	sb.append("select column_name, data_type, character_maximum_length default_length, ");
    	sb.append("numeric_precision as data_precision,numeric_scale data_scale, is_nullable nullable, ");
    	sb.append("table_name  from information_schema.columns where table_schema ='public' ");
    	
    	String sql = sb.toString();
    	if (CONSTANT.CONNECTION_SHARD) {
    		KSQLSchemaContext schemaContext = KSQLSchemaContext.get();
            if (schemaContext != null) {
            	sql = sql.replace("public", schemaContext.getSchema());
            }
		}
    	
    	// The table filter is added after the schema swap, so a table name containing the word
    	// public is not rewritten. PostgreSQL keeps unquoted names in lower case, so the name is
    	// lower-cased, e.g. T_BD_Unit gives and table_name = 't_bd_unit'; a null or empty name
    	// adds no filter and lists the columns of every table in the schema.
    	if (stmt.tableName != null && stmt.tableName.length() != 0) {
    		sql += "and table_name = '" + stmt.tableName.toLowerCase() + "' ";
    	}
    	buffer.append(sql);
    }

    @Override
    protected void formatExecStmt(SqlExecStmt stmt) throws FormaterException {
        // Calls a stored procedure with CALL; parameters are formatted through formatExpr in order
        // and separated by commas, e.g. CALL p (1, 'a') for two parameters. With no parameters the
        // parentheses are still written, giving CALL p ().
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

    @Override
    protected void formatDropViewStmt(SqlDropViewStmt stmt) throws FormaterException {
        // Drops the view with CASCADE, so objects in the database that depend on the view are
        // dropped with it; the view name is written as given, without lower-casing.
        buffer.append("DROP VIEW ");
        buffer.append(stmt.viewName);
        buffer.append(" CASCADE ");
    }

    /**
     * Writes one column definition in the order name, type, nullability, default, named
     * constraint, primary key, unique, check. A null name fails before anything is written, and so
     * does a name longer than max_length_of_column_name unless that limit is -1. Example: name
     * FID, type BIGINT, allowNull FALSE and default 0 give fid BIGINT NOT NULL DEFAULT 0.
     */
    protected void formatColumnDef(SqlColumnDef column) throws FormaterException {
        if (column.name == null) {
            throw new FormaterException("column name is null");
        }

        if (max_length_of_column_name != -1 && column.name != null && column.name.length() > max_length_of_column_name) {
            throw new FormaterException("column name greate than " + max_length_of_column_name + ", column name is '" + column.name + "'");
        }
        
        buffer.append(column.name.toLowerCase()); // 支持大小写问题，查询时均使用全小写

        buffer.append(" ");

        addColumnDataType(column);

        // Nullability has three states: TRUE writes NULL except on a primary key column, where it
        // is left out, FALSE writes NOT NULL, and null writes nothing, so the database default
        // applies.
        if (column.allowNull != null && column.allowNull == Boolean.TRUE) {
        	if(!column.isPrimaryKey) {
        		buffer.append(" NULL");
        	}
        } else if (column.allowNull != null && column.allowNull == Boolean.FALSE) {
            buffer.append(" NOT NULL");
        } else {
            DisCardUtil.discard();
        }

        // The default goes through formatExpr, so mapped functions are translated, e.g. a
        // GETDATE() default is written as DEFAULT LOCALTIMESTAMP.
        if (column.defaultValueExpr != null) {
            buffer.append(" DEFAULT ");
            formatExpr(column.defaultValueExpr);
        }

        // A non-empty constraint name is checked by validConstraintName before it is written; a
        // null or empty name writes no CONSTRAINT clause.
        if (column.containtName != null && column.containtName.length() != 0) {
            validConstraintName(column.containtName);

            buffer.append(" CONSTRAINT ");

            buffer.append(column.containtName);
        }

        // PRIMARY KEY and UNIQUE follow the constraint name, so a named key column reads, for
        // example, fid BIGINT NOT NULL CONSTRAINT pk_t PRIMARY KEY.
        if (column.isPrimaryKey) {
            buffer.append(" PRIMARY KEY");
        }

        if (column.isUnique) {
            buffer.append(" UNIQUE");
        }

        // The check expression is written inside CHECK (...) through formatExpr, so any mapped
        // functions and metadata names inside it are translated too.
        if (column.checkExpr != null) {
            buffer.append(" CHECK (");
            formatExpr(column.checkExpr);
            buffer.append(")");
        }
    }

    /**
     * Writes ALTER TABLE with the table name lower-cased, followed by one action chosen by the
     * class of stmt.item: add columns and constraints, drop columns and constraints, change a
     * column type, or set or drop a column default.
     */
    protected final void formatAlterTableStmt(SqlAlterTableStmt stmt) throws FormaterException {
        buffer.append("ALTER TABLE ");
        buffer.append(stmt.tableName.toLowerCase());

        if (stmt.item instanceof SqlAlterTableAddItem) {
            SqlAlterTableAddItem addColumnDefItem = (SqlAlterTableAddItem) stmt.item;

            buffer.append(" ADD ");

            Iterator iterator = addColumnDefItem.columnDefItemList.iterator();
            // The flag is shared with the constraint loop below, so every item after the first,
            // column or constraint, is prefixed by , ADD, e.g. two columns and one key give ADD a
            // ..., ADD b ..., ADD CONSTRAINT pk ....
            boolean flag = false;
            while (iterator.hasNext()) { // format column def
                if (flag) {
                    buffer.append(", ADD ");
                }
                SqlColumnDef columnDef = (SqlColumnDef) iterator.next();

                formatColumnDef(columnDef);
                flag = true;
            }

            // format constaint list
            iterator = addColumnDefItem.constraintItemList.iterator();
            while (iterator.hasNext()) {
                if (flag) {
                    buffer.append(", ADD ");
                }
                SqlTableConstraint constraint = (SqlTableConstraint) iterator.next();

                // A constraint failure is rethrown with the table name prepended to its message,
                // keeping the original exception as the cause.
                try {
                    formatTableConstraint(constraint);
                } catch (FormaterException ex) {
                    throw new FormaterException("alter table statement invalid. table name is '" + stmt.tableName + "', " + ex.getMessage(), ex);
                }
                flag = true;
            }
        } else if (stmt.item instanceof SqlAlterTableDropItem) {
            SqlAlterTableDropItem dropColumnDefItem = (SqlAlterTableDropItem) stmt.item;

            // Dropping writes the column names after a single COLUMN keyword and the constraint
            // names after a single CONSTRAINT keyword, comma-separated and as given, e.g. DROP
            // COLUMN a, b.
            buffer.append(" DROP ");

            Iterator iterator = dropColumnDefItem.columnDefItemList.iterator();
            boolean flag = false;
            while (iterator.hasNext()) { // format column def
                if (flag) {
                    buffer.append(", ");
                } else {
                    buffer.append("COLUMN ");
                }
                String columnDef = (String) iterator.next();
                buffer.append(columnDef);
                flag = true;
            }

            // format constaint list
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
        } else if (stmt.item instanceof SqlAlterTableAlterColumnItem) {
            SqlAlterTableAlterColumnItem alterColumnDefItem = (SqlAlterTableAlterColumnItem) stmt.item;
            // Changing a column writes name type datatype plus any default and constraints;
            // nullability is not part of that text, so formatColumnDefForAlterColumnNotNull may
            // append a separate ALTER TABLE statement after a semicolon to set NOT NULL.
            buffer.append(" ALTER COLUMN ");
            formatColumnDefForAlterColumn(alterColumnDefItem.columnDef);
            formatColumnDefForAlterColumnNotNull(stmt, alterColumnDefItem.columnDef);
        } else if (stmt.item instanceof SqlAlterTableAddDefaultItem) {
            SqlAlterTableAddDefaultItem addDefaultItem = (SqlAlterTableAddDefaultItem) stmt.item;
            // Setting or dropping a default writes the column name exactly as given, without the
            // lower-casing the column definitions use.
            buffer.append(" ALTER COLUMN ");
            buffer.append(addDefaultItem.columnName);
            buffer.append(" SET DEFAULT ");
            formatExpr(addDefaultItem.value);
        } else if (stmt.item instanceof SqlAlterTableDropDefaultItem) {
            SqlAlterTableDropDefaultItem dropDefaultItem = (SqlAlterTableDropDefaultItem) stmt.item;
            buffer.append(" ALTER COLUMN ");
            buffer.append(dropDefaultItem.columnName);
            buffer.append(" DROP DEFAULT");
        } else {
            throw new FormaterException("TODO");
        }
    }

    /**
     * Writes a quoted timestamp literal, padding every part below 10 with one leading zero.
     * Example: year 2024, month 3, day 5, 7:30:09 gives '2024-03-05 07:30:09'. The year gets at
     * most one zero, so year 5 gives '05'.
     */
    protected void formatDateTimeExpr(SqlDateTimeExpr expr) throws FormaterException {
        if (expr.getYear() < 10)
            buffer.append("'0");
        else
            buffer.append("'");
        buffer.append(expr.getYear());

        if (expr.getMonth() < 10)
            buffer.append("-0");
        else
            buffer.append("-");
        buffer.append(expr.getMonth());

        if (expr.getDate() < 10)
            buffer.append("-0");
        else
            buffer.append("-");
        buffer.append(expr.getDate());

        if (expr.getHour() < 10)
            buffer.append(" 0");
        else
            buffer.append(" ");
        buffer.append(expr.getHour());

        if (expr.getMinute() < 10)
            buffer.append(":0");
        else
            buffer.append(":");
        buffer.append(expr.getMinute());

        if (expr.getSecond() < 10)
            buffer.append(":0");
        else
            buffer.append(":");
        buffer.append(expr.getSecond());

        buffer.append("'");
    }

    /**
     * Builds a SELECT in clause order: optional CREATE TABLE AS, DISTINCT, the select list, FROM,
     * WHERE, the shard schema filter, GROUP BY, HAVING, ORDER BY, then LIMIT and OFFSET. Column
     * names from the select list may be published to the formater context before FROM is written.
     */
    protected void formatSelect(SqlSelect select) throws FormaterException {
        // SELECT ... INTO new_table is written as CREATE TABLE new_table AS SELECT ..., which
        // creates and fills the table in one statement.
        if (select.into != null) {
            buffer.append("CREATE TABLE ");

            buffer.append(select.into.new_table);

            buffer.append(" AS ");
        }

        buffer.append("SELECT ");
        // distinct is 1 for DISTINCT and 0 for none; any other value fails after SELECT has been
        // written.
        if (select.distinct == 1) {
            buffer.append("DISTINCT ");
        } else if (select.distinct == 0) {
            DisCardUtil.discard();
        } else {
            throw new FormaterException("distinct option not support.");
        }

        //处理别名
        saveColumnName2Context = saveColumnName2Context && options != null && options.isSaveColumnName2Context();
        // Collects one name per select item: aliases are stored upper-cased and other names as
        // written. The list is published only if saving is still enabled after the whole select
        // list has been formatted.
        ArrayList<String> realColumnNames = new ArrayList<>();

        Iterator iterator = select.selectList.iterator();
        boolean flag = false;
        while (iterator.hasNext()) {
            if (flag) {
                buffer.append(", ");
            }

            SqlSelectItem item = (SqlSelectItem) iterator.next();

            // An aliased string literal is wrapped in a VARCHAR cast, so 'x' AS k becomes CAST('x'
            // AS VARCHAR) AS k and the output column has a character type.
            if (item.alias != null && item.alias.length() != 0) {
                if (item.expr instanceof SqlCharExpr || item.expr instanceof SqlNCharExpr) {
                    buffer.append("CAST(");
                    formatExpr(item.expr);
                    buffer.append(" AS VARCHAR)");
                } else {
                    // Saving is suspended while the item's expression is formatted, so a subquery
                    // inside it cannot publish its own column list first; the earlier value is put
                    // back afterwards.
                    boolean currentSaveColumnName2Context = saveColumnName2Context;
                    // 不保存别名表达式中的字段
                    if (currentSaveColumnName2Context) {
                        saveColumnName2Context = false;
                    }

                    formatExpr(item.expr);

                    // 恢复
                    if (currentSaveColumnName2Context) {
                        saveColumnName2Context = true;
                    }

                }

                buffer.append(" AS ");
                // The alias is written lower-cased while the recorded name has one pair of quotes
                // or brackets removed and is upper-cased, e.g. alias "Name" is written as "name"
                // and recorded as NAME.
                buffer.append(item.alias.toLowerCase());

                if (saveColumnName2Context) {
                    realColumnNames.add(parseRealNameOrAlias(item.alias).toUpperCase());
                }
            } else {
                // Unaliased items get the same suspend-and-restore of saving and are formatted
                // without outer parentheses.
                boolean currentSaveColumnName2Context = saveColumnName2Context;
                if (currentSaveColumnName2Context) {
                    saveColumnName2Context = false;
                }

                formatExpr(item.expr, false);

                if (currentSaveColumnName2Context) {
                    saveColumnName2Context = true;
                }

                // The recorded name is the identifier text, or the right side of a binary
                // expression such as t.fid, which gives fid, both with one pair of quotes or
                // brackets stripped; any other expression is recorded as its whole text.
                if (saveColumnName2Context) {
                    String columnName;
                    if (item.expr.type == SqlExpr.IDENTIFIER) {
                        columnName = parseRealNameOrAlias(item.expr.toString());
                    } else if (item.expr.type == SqlExpr.BINARY_OP) {
                        columnName = parseRealNameOrAlias(((SqlBinaryOpExpr) item.expr).right.toString());
                    } else {
                        columnName = item.expr.toString();
                    }
                    // A name starting with the multiply token, such as *, cannot be listed as real
                    // columns, so saving is switched off and the list is not published for this
                    // select.
                    if (columnName.startsWith(Token.MulToken.value)) {
                        saveColumnName2Context = false;
                    }

                    realColumnNames.add(columnName);
                }
            }

            flag = true;
        }

        // The first select to publish wins, because the property is set only when absent.
        // Publishing before FROM is formatted means a derived table in FROM finds the property
        // already set and cannot replace the outer list.
        if (formaterContext.getProperty("realColumnNames") == null && saveColumnName2Context) {
            formaterContext.setProperty("realColumnNames", realColumnNames);
        }
        // FROM is written only when a table source exists, so a select of constants such as SELECT
        // 1 has no FROM clause.
        if (select.tableSource != null) {
            buffer.append(" FROM ");
            formatTableSource(select.tableSource);
        }

        if (select.condition != null) {
            buffer.append(" WHERE ");
            formatExpr(select.condition);
        }
        // In shard mode the metadata views get a schema filter. It is written with " and " after
        // the WHERE condition, or opens the WHERE clause when there is none; without a schema
        // context none is added. pg_indexes names its schema column schemaname, while the
        // information_schema views use table_schema.
        KSQLSchemaContext shardSchemaContext = KSQLSchemaContext.get();
        if (CONSTANT.CONNECTION_SHARD && select.tableSource!=null && select.tableSource instanceof SqlTableSource && shardSchemaContext != null) {
            SqlTableSource simpleTableSource = (SqlTableSource)select.tableSource;
            String schemaJoiner = select.condition != null ? " and " : " WHERE ";
            if (simpleTableSource.name.equalsIgnoreCase(Token.USERTABLES.value)|| 
                simpleTableSource.name.equalsIgnoreCase(Token.USERCOLUMNS.value) ||
                simpleTableSource.name.equalsIgnoreCase(Token.SYSCONSTRAINTS.value)) {
                buffer.append(schemaJoiner).append("table_schema = '" ).append(shardSchemaContext.getSchema()).append("'");
            } else if (simpleTableSource.name.equalsIgnoreCase(Token.SYSINDEXES.value)) {
                buffer.append(schemaJoiner).append("schemaname = '" ).append(shardSchemaContext.getSchema()).append("'");
            }
        }
        // A hierarchical query clause fails here, after the select list, FROM and WHERE have
        // already been written to the buffer.
        if (select.hierarchicalQueryClause != null) {
            throw new FormaterException("NOT SUPPORT hierarchicalQueryClause");
        }

        // Grouping expressions are written comma-separated in their original order through
        // formatExpr.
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

                // mode 0 writes ASC and any other mode writes DESC, so the direction is always
                // explicit in the output.
                if (orderByIterm.mode == 0) {
                    buffer.append(" ASC");
                } else {
                    buffer.append(" DESC");
                }

                flag = true;
            }
        }

        // rowCount -1 means no row limit and an offset of 0 is left out, e.g. rowCount 10 with
        // offset 20 gives LIMIT 10 OFFSET 20. A percent limit fails after LIMIT has been written.
        if (select.limit != null && select.limit.rowCount != -1) {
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
     * Removes one enclosing pair of double quotes or square brackets, e.g. [FName] gives FName and
     * "a" gives a; other text is returned unchanged. The string must not be empty, since its first
     * character is read unconditionally.
     */
    private String parseRealNameOrAlias(String columnName) {
        boolean removeFirstAndLast = columnName.charAt(0) == '"' && columnName.charAt(columnName.length() - 1) == '"';

        removeFirstAndLast = removeFirstAndLast || (columnName.charAt(0) == '[' && columnName.charAt(columnName.length() - 1) == ']');

        if (removeFirstAndLast) {
            // "alias"
            columnName = columnName.substring(1, columnName.length() - 1);
        }

        return columnName;
    }

    /**
     * @param select
     * @return 是否有字段输出
     * @throws FormaterException
     */
    private boolean formatSelectColumnList(SqlSelect select) throws FormaterException {
        boolean flag = false;
        // 记录SELECT的字段名
        ArrayList<String> realColumnNames = new ArrayList<String>();
        boolean hasStar = false;
        for (Iterator it = select.selectList.iterator(); it.hasNext(); ) {
            if (flag) {
                buffer.append(", ");
            }

            SqlSelectItem item = (SqlSelectItem) it.next();

            if (item.alias != null && item.alias.length() != 0) {
                if (item.expr instanceof SqlCharExpr || item.expr instanceof SqlNCharExpr) {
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
        if (formaterContext.getProperty("realColumnNames") != null) {
            formaterContext.setProperty("realColumnNames", realColumnNames);
        }
        return flag;
    }


    /**
     * Maps a function call to PostgreSQL by the upper-cased method name, checking the argument
     * count of each known function and throwing on a mismatch. Arguments go through formatExpr, so
     * nested calls and identifiers are mapped recursively, and each matched branch returns as soon
     * as it has written its output.
     */
    protected void formatMethodInvokeExpr(SqlMethodInvokeExpr expr) throws FormaterException {
        // An owner is written as a prefix before any mapping, so it also precedes translated
        // names, e.g. owner s with CURDATE gives s.current_date.
        if (expr.owner != null) {
            formatExpr(expr.owner);

            buffer.append('.');
        }

        // Locale.ENGLISH keeps upper-casing independent of the default locale, whose rules, such
        // as the Turkish dotted i, would otherwise change names like sin and break the matching
        // below.
        String methodNameI = expr.methodName.toUpperCase(Locale.ENGLISH);

        // Single-argument maths functions keep their names and their one argument; the branch
        // returns right after writing so no later name test runs.
        if (methodNameI.compareTo("ABS") == 0) {
            if (expr.parameters.size() == 1) {
                buffer.append("ABS(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");
                return;
            } else {
                throw new FormaterException("ERROR");
            }
        }

        if (methodNameI.compareTo("ACOS") == 0) {
            if (expr.parameters.size() == 1) {
                buffer.append("ACOS(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");
                return;
            } else {
                throw new FormaterException("ERROR");
            }
        }

        if (methodNameI.compareTo("ASIN") == 0) {
            if (expr.parameters.size() == 1) {
                buffer.append("ASIN(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");
                return;
            } else {
                throw new FormaterException("ERROR");
            }
        }

        if (methodNameI.compareTo("ATAN") == 0) {
            if (expr.parameters.size() == 1) {
                buffer.append("ATAN(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");
                return;
            } else {
                throw new FormaterException("ERROR");
            }
        }

        if (methodNameI.compareTo("ATN2") == 0) {
            if (expr.parameters.size() == 2) {
                buffer.append("ATN2(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(", ");
                formatExpr((SqlExpr) expr.parameters.get(1));
                buffer.append(")");
                return;
            } else {
                throw new FormaterException("ERROR");
            }
        }

        if (methodNameI.compareTo("CEILING") == 0) {
            if (expr.parameters.size() == 1) {
                buffer.append("CEILING(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");
                return;
            } else {
                throw new FormaterException("ERROR");
            }
        }

        if (methodNameI.compareTo("COS") == 0) {
            if (expr.parameters.size() == 1) {
                buffer.append("COS(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");
                return;
            } else {
                throw new FormaterException("ERROR");
            }
        }

        if (methodNameI.compareTo("EXP") == 0) {
            if (expr.parameters.size() == 1) {
                buffer.append("EXP(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");
                return;
            } else {
                throw new FormaterException("ERROR");
            }
        }

        if (methodNameI.compareTo("FLOOR") == 0) {
            if (expr.parameters.size() == 1) {
                buffer.append("FLOOR(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");
                return;
            } else {
                throw new FormaterException("ERROR");
            }
        }

        // MOD(a, b) becomes the operator form wrapped in parentheses so it binds as one operand,
        // e.g. MOD(7, 3) gives (7 % 3).
        if (methodNameI.compareTo("MOD") == 0) {
            if (expr.parameters.size() == 2) {
                buffer.append("(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(" % ");
                formatExpr((SqlExpr) expr.parameters.get(1));
                buffer.append(")");
                return;
            } else {
                throw new FormaterException("ERROR");
            }
        }

        // LOG with one argument is written as LN, the natural logarithm, e.g. LOG(x) gives LN(x).
        if (methodNameI.compareTo("LOG") == 0) {
            if (expr.parameters.size() == 1) {
                buffer.append("LN(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");
                return;
            } else {
                throw new FormaterException("ERROR");
            }
        }

        if (methodNameI.compareTo("POWER") == 0) {
            if (expr.parameters.size() == 2) {
                buffer.append("POWER(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(", ");
                formatExpr((SqlExpr) expr.parameters.get(1));
                buffer.append(")");
                return;
            } else {
                throw new FormaterException("ERROR");
            }
        }

        // ROUND takes 2 or 3 arguments. A third integer argument of 0 keeps ROUND(a, b) and any
        // other integer turns the call into TRUNC(a, b), e.g. ROUND(2.57, 1, 1) gives TRUNC(2.57,
        // 1). A third argument that is not an integer literal fails, and Integer.parseInt fails on
        // text outside the int range.
        if (methodNameI.compareTo("ROUND") == 0) {
            if (expr.parameters.size() == 2) {
                buffer.append("ROUND(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(", ");
                formatExpr((SqlExpr) expr.parameters.get(1));
                buffer.append(")");

                return;
            } else if (expr.parameters.size() == 3) {
                SqlExpr thirdExpr = (SqlExpr) expr.parameters.get(2);
                if (thirdExpr instanceof SqlIntExpr) {
                    int val = Integer.parseInt(((SqlIntExpr) thirdExpr).text);

                    if (val == 0) {
                        buffer.append("ROUND(");
                        formatExpr((SqlExpr) expr.parameters.get(0));
                        buffer.append(", ");
                        formatExpr((SqlExpr) expr.parameters.get(1));
                        buffer.append(")");
                        return;
                    } else {
                        buffer.append("TRUNC(");
                        formatExpr((SqlExpr) expr.parameters.get(0));
                        buffer.append(", ");
                        formatExpr((SqlExpr) expr.parameters.get(1));
                        buffer.append(")");

                        return;
                    }
                } else {
                    throw new FormaterException("ERROR");
                }
            } else {
                throw new FormaterException("ERROR");
            }
        }

        if (methodNameI.compareToIgnoreCase("SIGN") == 0) {
            if (expr.parameters.size() == 1) {
                buffer.append("SIGN(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");
                return;
            } else {
                throw new FormaterException("ERROR");
            }
        }

        if (methodNameI.compareTo("SIN") == 0) {
            if (expr.parameters.size() == 1) {
                buffer.append("SIN(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");
                return;
            } else {
                throw new FormaterException("ERROR");
            }
        }

        if (methodNameI.compareTo("SQRT") == 0) {
            if (expr.parameters.size() == 1) {
                buffer.append("SQRT(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");
                return;
            } else {
                throw new FormaterException("ERROR");
            }
        }

        if (methodNameI.compareTo("TAN") == 0) {
            if (expr.parameters.size() == 1) {
                buffer.append("TAN(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");
                return;
            } else {
                throw new FormaterException("ERROR");
            }
        }

        // CONVERT reads the target type from an identifier first argument. DATETIME parses the
        // value with TO_TIMESTAMP and the pattern 'YYYY-MM-DD HH24:MI:SS', the four character
        // types write the value with no cast, other types fail, and a non-identifier first
        // argument fails too.
        if (methodNameI.compareTo("CONVERT") == 0) {
            if (expr.parameters.get(0) instanceof SqlIdentifierExpr) {
                SqlIdentifierExpr identExpr = (SqlIdentifierExpr) expr.parameters.get(0);
                if (identExpr.value.compareToIgnoreCase("DATETIME") == 0) {
                    buffer.append("TO_TIMESTAMP(");
                    formatExpr((SqlExpr) expr.parameters.get(1));
                    buffer.append(", 'YYYY-MM-DD HH24:MI:SS')");
                } else if (identExpr.value.compareToIgnoreCase("VARCHAR") == 0
                        || identExpr.value.compareToIgnoreCase("NVARCHAR") == 0
                        || identExpr.value.compareToIgnoreCase("CHAR") == 0
                        || identExpr.value.compareToIgnoreCase("NCHAR") == 0) {
                    formatExpr((SqlExpr) expr.parameters.get(1));
                } else {
                    throw new FormaterException("TODO");
                }
                return;
            }
            throw new FormaterException("ERROR");
        } else {
            // CURDATE gives current_date and CURTIME gives now(), both only with no arguments.
            if (methodNameI.compareTo("CURDATE") == 0) {
                if (expr.parameters.size() == 0) {
                    buffer.append("current_date");
                    return;
                } else {
                    throw new FormaterException("ERROR");
                }
            }

            if (methodNameI.compareTo("CURTIME") == 0) {
                if (expr.parameters.size() == 0) {
                    buffer.append("now()");
                    return;
                } else {
                    throw new FormaterException("ERROR");
                }
            }

            // DATEADD with two arguments adds seconds: DATEADD(d, 30) gives d + 30 * interval '1
            // second'. With three the first is the unit, written inside the interval literal:
            // DATEADD(day, 3, d) gives d + 3 * interval '1 day'. Other argument counts write
            // nothing for the call.
            if (methodNameI.compareTo("DATEADD") == 0) {
                if (expr.parameters.size() == 2) {
                    formatExpr((SqlExpr) expr.parameters.get(0));

                    buffer.append(" + ");

                    formatExpr((SqlExpr) expr.parameters.get(1));
                    buffer.append(" * ").append("interval ");
                    buffer.append("'1 second'");
                    return;
                } else if (expr.parameters.size() == 3) {
                    formatExpr((SqlExpr) expr.parameters.get(2));
                    buffer.append(" + ");
                    formatExpr((SqlExpr) expr.parameters.get(1));
                    buffer.append(" * interval '1 ");
                    formatExpr((SqlExpr) expr.parameters.get(0));
                    buffer.append("'");
                    return;
                }
            } else {
                // DATEDIFF with two arguments gives whole seconds from the first to the second,
                // the epoch of second minus first truncated, e.g. a 90.5-second gap gives 90.
                if (methodNameI.compareTo("DATEDIFF") == 0) {
                    if (expr.parameters.size() == 2) {
                        buffer.append("trunc(date_part('epoch',(");
                        formatExpr((SqlExpr) expr.parameters.get(1));
                        buffer.append(" - ");
                        formatExpr((SqlExpr) expr.parameters.get(0));
                        buffer.append(")))");
                        return;
                    } else if (expr.parameters.size() == 3) {
                        SqlExpr datepartExpr = (SqlExpr) expr.parameters.get(0);
                        if (datepartExpr instanceof SqlIdentifierExpr) {
                            String datepart = ((SqlIdentifierExpr) datepartExpr).value;
                            if (datepart == null || datepart.length() == 0) {
                                throw new FormaterException("illegal datepart.");
                            }

                            datepart = datepart.toUpperCase(Locale.ENGLISH);
                            // Years use age(end, start), which splits the gap into calendar
                            // fields, so 2020-05-01 to 2023-04-30 gives 2 years, not 3.
                            if ("YEAR".equals(datepart) || "YY".equals(datepart) || "YYYY".equals(datepart)) {
                                buffer.append("date_part('year',age(");
                                formatExpr((SqlExpr) expr.parameters.get(2));
                                buffer.append(",");
                                formatExpr((SqlExpr) expr.parameters.get(1));
                                buffer.append("))");
                                return;
                            } else if ("MONTH".equals(datepart) || "MM".equals(datepart) || "M".equals(datepart)) {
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
                            } else if ("DAY".equals(datepart) || "DD".equals(datepart) || "D".equals(datepart)) {
                                buffer.append("date_part('day',(");
                                formatExpr((SqlExpr) expr.parameters.get(2));
                                buffer.append(" - ");
                                formatExpr((SqlExpr) expr.parameters.get(1));
                                buffer.append("))");
                                return;
                            } else if ("HOUR".equals(datepart) || "HH".equals(datepart)) {
                                // HOUR, MINUTE and SECOND divide the epoch of the difference: 2
                                // days gives 48 hours, 2880 minutes or 172800 seconds.
                                buffer.append("trunc(date_part('epoch',(");
                                formatExpr((SqlExpr) expr.parameters.get(2));
                                buffer.append(" - ");
                                formatExpr((SqlExpr) expr.parameters.get(1));
                                buffer.append(")) / 3600)");
                                return;
                            } else if ("MINUTE".equals(datepart) || "MI".equals(datepart) || "N".equals(datepart)) {
                                buffer.append("trunc(date_part('epoch',(");
                                formatExpr((SqlExpr) expr.parameters.get(2));
                                buffer.append(" - ");
                                formatExpr((SqlExpr) expr.parameters.get(1));
                                buffer.append(")) / 60)");
                                return;
                            } else if ("SECOND".equals(datepart) || "SS".equals(datepart) || "S".equals(datepart)) {
                                buffer.append("trunc(date_part('epoch',(");
                                formatExpr((SqlExpr) expr.parameters.get(2));
                                buffer.append(" - ");
                                formatExpr((SqlExpr) expr.parameters.get(1));
                                buffer.append(")))");
                                return;
                            } else {
                                throw new FormaterException("not support datepart:" + datepart);
                            }
                        } else {
                            throw new FormaterException("illegal datepart.");
                        }
                    } else {
                        throw new FormaterException("ERROR");
                    }
                }

                // DATENAME takes a unit identifier and a date and maps each unit to one DATE_PART
                // field; unit aliases are matched after upper-casing, and an empty or unknown unit
                // fails.
                if (methodNameI.compareTo("DATENAME") == 0) {
                    if (expr.parameters.size() == 2) {
                        SqlExpr datepartExpr = (SqlExpr) expr.parameters.get(0);
                        if (datepartExpr instanceof SqlIdentifierExpr) {
                            String datepart = ((SqlIdentifierExpr) datepartExpr).value;
                            if (datepart == null || datepart.length() == 0) {
                                throw new FormaterException("illegal datepart.");
                            }

                            datepart = datepart.toUpperCase(Locale.ENGLISH);
                            if ("YEAR".equals(datepart) || "YY".equals(datepart) || "YYYY".equals(datepart)) { //当前年
                                buffer.append("DATE_PART('year', ");
                                formatExpr((SqlExpr) expr.parameters.get(1));
                                buffer.append(")");
                                return;
                            } else if ("MONTH".equals(datepart) || "MM".equals(datepart) || "M".equals(datepart)) { //月份
                                buffer.append("DATE_PART('month', ");
                                formatExpr((SqlExpr) expr.parameters.get(1));
                                buffer.append(")");
                                return;
                            } else if ("QUARTER".equals(datepart) || "QQ".equals(datepart) || "Q".equals(datepart)) { //季度
                                buffer.append("DATE_PART('quarter', ");
                                formatExpr((SqlExpr) expr.parameters.get(1));
                                buffer.append(")");
                                return;
                            } else if ("DAYOFYEAR".equals(datepart) || "DY".equals(datepart) || "Y".equals(datepart)) { //年中第几日
                                buffer.append("DATE_PART('doy', ");
                                formatExpr((SqlExpr) expr.parameters.get(1));
                                buffer.append(")");
                                return;
                            } else if ("DAY".equals(datepart) || "DD".equals(datepart) || "D".equals(datepart)) { //月中第几日
                                buffer.append("DATE_PART('day', ");
                                formatExpr((SqlExpr) expr.parameters.get(1));
                                buffer.append(")");
                                return;
                            } else if ("WEEK".equals(datepart) || "WK".equals(datepart) || "WW".equals(datepart)) { //当前周
                                buffer.append("DATE_PART('week', ");
                                formatExpr((SqlExpr) expr.parameters.get(1));
                                buffer.append(") + 1");
                                return;
                            } else if ("HOUR".equals(datepart) || "HH".equals(datepart)) { //小时
                                buffer.append("DATE_PART('hour', ");
                                formatExpr((SqlExpr) expr.parameters.get(1));
                                buffer.append(")");
                                return;
                            } else if ("MINUTE".equals(datepart) || "MI".equals(datepart) || "N".equals(datepart)) { //分钟
                                buffer.append("DATE_PART('minute', ");
                                formatExpr((SqlExpr) expr.parameters.get(1));
                                buffer.append(")");
                                return;
                            } else if ("SECOND".equals(datepart) || "SS".equals(datepart) || "S".equals(datepart)) { //秒
                                buffer.append("DATE_PART('second', ");
                                formatExpr((SqlExpr) expr.parameters.get(1));
                                buffer.append(")");
                                return;
                            } else {
                                throw new FormaterException("not support datepart:" + datepart);
                            }
                        }
                        // 日期部分不是标识符时不输出内容
                        return;
                    } else {
                        throw new FormaterException("ERROR");
                    }
                }

                // DAYNAME and MONTHNAME go through TO_CHAR with the Day and Month patterns, which
                // return names blank-padded to nine characters rather than numbers.
                if (methodNameI.compareTo("DAYNAME") == 0) {
                    if (expr.parameters.size() == 1) {
                        buffer.append("TO_CHAR(");
                        formatExpr((SqlExpr) expr.parameters.get(0));
                        buffer.append(", 'Day')");
                        return;
                    } else {
                        throw new FormaterException("ERROR");
                    }
                }

                // DAYOFMONTH, DAYOFYEAR, HOUR, MINUTE, MONTH, QUARTER, SECOND and YEAR each take
                // one argument and become DATE_PART with the matching field.
                if (methodNameI.compareTo("DAYOFMONTH") == 0) {
                    if (expr.parameters.size() == 1) {
                        buffer.append("DATE_PART('day', ");
                        formatExpr((SqlExpr) expr.parameters.get(0));
                        buffer.append(")");
                        return;
                    } else {
                        throw new FormaterException("ERROR");
                    }
                }

                // DAYOFWEEK uses isodow, which counts Monday as 1 through Sunday as 7.
                if (methodNameI.compareTo("DAYOFWEEK") == 0) {
                    if (expr.parameters.size() == 1) {
                        buffer.append("DATE_PART('isodow', ");
                        formatExpr((SqlExpr) expr.parameters.get(0));
                        buffer.append(")");
                        return;
                    } else {
                        throw new FormaterException("ERROR");
                    }
                }

                if (methodNameI.compareTo("DAYOFYEAR") == 0) {
                    if (expr.parameters.size() == 1) {
                        buffer.append("DATE_PART('doy', ");
                        formatExpr((SqlExpr) expr.parameters.get(0));
                        buffer.append(")");
                        return;
                    } else {
                        throw new FormaterException("ERROR");
                    }
                }

                // GETDATE and NOW both give LOCALTIMESTAMP, the current time without a time zone,
                // and take no arguments.
                if (methodNameI.compareTo("GETDATE") == 0) {
                    if (expr.parameters.size() == 0) {
                        buffer.append("LOCALTIMESTAMP");
                        return;
                    } else {
                        throw new FormaterException("ERROR");
                    }
                }

                if (methodNameI.compareTo("HOUR") == 0) {
                    if (expr.parameters.size() == 1) {
                        buffer.append("DATE_PART('hour', ");
                        formatExpr((SqlExpr) expr.parameters.get(0));
                        buffer.append(")");
                        return;
                    } else {
                        throw new FormaterException("ERROR");
                    }
                }

                if (methodNameI.compareTo("MINUTE") == 0) {
                    if (expr.parameters.size() == 1) {
                        buffer.append("DATE_PART('minute', ");
                        formatExpr((SqlExpr) expr.parameters.get(0));
                        buffer.append(")");
                        return;
                    } else {
                        throw new FormaterException("ERROR");
                    }
                }

                if (methodNameI.compareTo("MONTH") == 0) {
                    if (expr.parameters.size() == 1) {
                        buffer.append("DATE_PART('month', ");
                        formatExpr((SqlExpr) expr.parameters.get(0));
                        buffer.append(")");
                        return;
                    } else {
                        throw new FormaterException("ERROR");
                    }
                }

                if (methodNameI.compareTo("MONTHNAME") == 0) {
                    if (expr.parameters.size() == 1) {
                        buffer.append("to_char(");
                        formatExpr((SqlExpr) expr.parameters.get(0));
                        buffer.append(",'Month')");
                        return;
                    } else {
                        throw new FormaterException("ERROR");
                    }
                }

                if (methodNameI.compareTo("NOW") == 0) {
                    if (expr.parameters.size() == 0) {
                        buffer.append("LOCALTIMESTAMP"); //CURRENT_TIMESTAMP(返回服务器的日期和时间作为带时区offset的值)
                        return;
                    } else {
                        throw new FormaterException("ERROR");
                    }
                }

                if (methodNameI.compareTo("QUARTER") == 0) {
                    if (expr.parameters.size() == 1) {
                        buffer.append("DATE_PART('quarter', ");
                        formatExpr((SqlExpr) expr.parameters.get(0));
                        buffer.append(")");
                        return;
                    } else {
                        throw new FormaterException("ERROR");
                    }
                }

                if (methodNameI.compareTo("SECOND") == 0) {
                    if (expr.parameters.size() == 1) {
                        buffer.append("DATE_PART('second', ");
                        formatExpr((SqlExpr) expr.parameters.get(0));
                        buffer.append(")");
                        return;
                    } else {
                        throw new FormaterException("ERROR");
                    }
                }

                // The standalone WEEK function writes DATE_PART('week', ...) with no offset,
                // unlike the WEEK unit of DATENAME, which adds 1.
                if (methodNameI.compareTo("WEEK") == 0) {
                    if (expr.parameters.size() == 1) {
                        buffer.append("DATE_PART('week', ");
                        formatExpr((SqlExpr) expr.parameters.get(0));
                        buffer.append(")");
                        return;
                    } else {
                        throw new FormaterException("ERROR");
                    }
                }

                if (methodNameI.compareTo("YEAR") == 0) {
                    if (expr.parameters.size() == 1) {
                        buffer.append("DATE_PART('year', ");
                        formatExpr((SqlExpr) expr.parameters.get(0));
                        buffer.append(")");
                        return;
                    } else {
                        throw new FormaterException("ERROR");
                    }
                }

                if (methodNameI.compareTo("TO_DATE") == 0) {
                    if (expr.parameters.size() == 1) { //相当于cast(str as timestamp)
                        buffer.append("CAST(");
                        formatExpr((SqlExpr) expr.parameters.get(0));
                        buffer.append(" AS TIMESTAMP)");
                        return;
                    } else {
                        throw new FormaterException("ERROR");
                    }
                }

                // MONTHS_BETWEEN(a, b) is written as the text DATEDIFF(MM, b, a), with the two
                // arguments swapped.
                if (methodNameI.compareTo("MONTHS_BETWEEN") == 0) {
                    if (expr.parameters.size() == 2) {
                        buffer.append("DATEDIFF(MM, ");
                        formatExpr((SqlExpr) expr.parameters.get(1));
                        buffer.append(", ");
                        formatExpr((SqlExpr) expr.parameters.get(0));
                        buffer.append(")");
                        return;
                    } else {
                        throw new FormaterException("ERROR");
                    }
                }

                // ADD_MONTHS truncates the date to whole seconds and adds an interval whose
                // literal holds the month count, e.g. ADD_MONTHS(d, 3) gives
                // (date_trunc('second',d) + interval '3 month'). The count is formatted inside the
                // quotes, so it has to render as a bare number.
                if (methodNameI.compareTo("ADD_MONTHS") == 0) {
                    if (expr.parameters.size() == 2) { //ADD_MONTHS将月份添加到日期中
                        buffer.append("(date_trunc('second',");
                        formatExpr((SqlExpr) expr.parameters.get(0));
                        buffer.append(") + interval '");
                        formatExpr((SqlExpr) expr.parameters.get(1));//取第二个参数，该参数是正数代表将来，负数代表过去
                        buffer.append(" month')");
                        return;
                    } else {
                        throw new FormaterException("ERROR");
                    }
                }

                // ADD_YEARS, ADD_DAYS, ADD_HOURS, ADD_MINUTES and ADD_SECONDS accept only a column
                // or a binary expression as the date and write it plus a quoted unit literal, e.g.
                // ADD_DAYS(fdate, 2) gives fdate + '2 day'. Any other first argument fails with a
                // message naming the function.
                if (methodNameI.compareTo("ADD_YEARS") == 0) {
                    if (expr.parameters.size() == 2) { // 只支持字段+常数  的生成
                        if ((expr.parameters.get(0) instanceof SqlBinaryOpExpr)
                                || (expr.parameters.get(0) instanceof SqlIdentifierExpr)) {
                            // 字段+常数(no info or var+0)
                            formatExpr((SqlExpr) expr.parameters.get(0));
                            buffer.append(" + '");
                            formatExpr((SqlExpr) expr.parameters.get(1));//取第二个参数
                            buffer.append(" year'");
                            return;
                        } else {
                            throw new FormaterException("ADD_YEARS parameter(0) error");
                        }
                    } else {
                        throw new FormaterException("ERROR");
                    }
                }


                if (methodNameI.compareTo("ADD_DAYS") == 0) {
                    if (expr.parameters.size() == 2) { // 只支持字段+常数  的生成
                        if ((expr.parameters.get(0) instanceof SqlBinaryOpExpr)
                                || (expr.parameters.get(0) instanceof SqlIdentifierExpr)) {
                            // 字段+常数(no info or var+0)
                            formatExpr((SqlExpr) expr.parameters.get(0));
                            buffer.append(" + '");
                            formatExpr((SqlExpr) expr.parameters.get(1));//取第二个参数
                            buffer.append(" day'");
                            return;
                        } else {
                            throw new FormaterException("ADD_DAYS parameter(0) error");
                        }
                    } else {
                        throw new FormaterException("ERROR");
                    }
                }


                if (methodNameI.compareTo("ADD_HOURS") == 0) {
                    if (expr.parameters.size() == 2) { // 只支持字段+常数  的生成
                        if ((expr.parameters.get(0) instanceof SqlBinaryOpExpr)
                                || (expr.parameters.get(0) instanceof SqlIdentifierExpr)) {
                            // 字段+常数(no info or var+0)
                            formatExpr((SqlExpr) expr.parameters.get(0));
                            buffer.append(" + '");
                            formatExpr((SqlExpr) expr.parameters.get(1));//取第二个参数
                            buffer.append(" hour'");
                            return;
                        } else {
                            throw new FormaterException("ADD_HOURS parameter(0) error");
                        }
                    } else {
                        throw new FormaterException("ERROR");
                    }
                }


                if (methodNameI.compareTo("ADD_MINUTES") == 0) {
                    if (expr.parameters.size() == 2) { // 只支持字段+常数  的生成
                        if ((expr.parameters.get(0) instanceof SqlBinaryOpExpr)
                                || (expr.parameters.get(0) instanceof SqlIdentifierExpr)) {
                            // 字段+常数(no info or var+0)
                            formatExpr((SqlExpr) expr.parameters.get(0));
                            buffer.append(" + '");
                            formatExpr((SqlExpr) expr.parameters.get(1));//取第二个参数
                            buffer.append(" minute'");
                            return;
                        } else {
                            throw new FormaterException("ADD_MINUTES parameter(0) error");
                        }
                    } else {
                        throw new FormaterException("ERROR");
                    }
                }


                if (methodNameI.compareTo("ADD_SECONDS") == 0) {
                    if (expr.parameters.size() == 2) { // 只支持字段+常数  的生成
                        if ((expr.parameters.get(0) instanceof SqlBinaryOpExpr)
                                || (expr.parameters.get(0) instanceof SqlIdentifierExpr)) {
                            // 字段+常数(no info or var+0)
                            formatExpr((SqlExpr) expr.parameters.get(0));
                            buffer.append(" + '");
                            formatExpr((SqlExpr) expr.parameters.get(1));//取第二个参数
                            buffer.append(" second'");
                            return;
                        } else {
                            throw new FormaterException("ADD_SECONDS parameter(0) error");
                        }
                    } else {
                        throw new FormaterException("ERROR");
                    }
                }



                if (methodNameI.compareTo("ASCII") == 0) {
                    if (expr.parameters.size() == 1) {
                        buffer.append("ASCII(");
                        formatExpr((SqlExpr) expr.parameters.get(0));
                        buffer.append(")");
                        return;
                    } else {
                        throw new FormaterException("ERROR");
                    }
                }

                // CHAR(n) becomes CHR(n), which returns the character for a code.
                if (methodNameI.compareTo("CHAR") == 0) {
                	if (expr.parameters.size() == 1) {
                		buffer.append("CHR(");
                 		formatExpr((SqlExpr) expr.parameters.get(0));
                 		buffer.append(")");
                 		return;
                    } else {
                        throw new FormaterException("ERROR");
                    }
                }
                
                // CHARINDEX(find, text) becomes POSITION(find IN text) with the argument order
                // kept, e.g. CHARINDEX('b', 'abc') gives POSITION('b' IN 'abc').
                if (methodNameI.compareToIgnoreCase("CHARINDEX") == 0) {
                    if (expr.parameters.size() == 2) {
                    	buffer.append("POSITION(");
                    	formatExpr((SqlExpr) expr.parameters.get(0));
                    	buffer.append(" IN ");
                    	formatExpr((SqlExpr) expr.parameters.get(1));
                    	buffer.append(")");
                    	
                        return;
                    } else if (expr.parameters.size() == 3) {
                        buffer.append("POSITION(");
                    	formatExpr((SqlExpr) expr.parameters.get(0));
                    	buffer.append(" IN ");
                    	buffer.append("SUBSTRING(");
                    	formatExpr((SqlExpr) expr.parameters.get(1));
                    	buffer.append(" from ");
                    	buffer.append((SqlExpr) expr.parameters.get(2));
                    	buffer.append("))");
                        return;
                    } else {
                        throw new FormaterException("ERROR");
                    }
                }

                // NEWID takes no arguments and is written as a NEWID() call wrapped in LOWER, so
                // the generated text is lower case.
                if (methodNameI.compareTo("NEWID") == 0) {
                    if (expr.parameters.size() == 0) {
                        buffer.append("LOWER(NEWID())");
                        return;
                    } else {
                        throw new FormaterException("ERROR");
                    }
                }

                // NEWBOSID takes one argument and is written under its own name; any other count
                // fails with Unrecognized parameters.
                if (methodNameI.compareTo("NEWBOSID") == 0) {
                    if (expr.parameters.size() == 1) { // 嵌入式函数
                        buffer.append("NEWBOSID(");
                        formatExpr((SqlExpr) expr.parameters.get(0));
                        buffer.append(")");
                        return;
                    } else {
                        throw new FormaterException("Unrecognized parameters");
                    }
                }

                // CONCAT is limited to exactly two arguments; other counts fail with the count in
                // the message.
                if (methodNameI.compareTo("CONCAT") == 0) {
                    if (expr.parameters.size() == 2) {// 只拼接两个字符串
                        buffer.append("CONCAT(");
                        formatExpr((SqlExpr) expr.parameters.get(0));
                        buffer.append(", ");
                        formatExpr((SqlExpr) expr.parameters.get(1));
                        buffer.append(")");
                        return;
                    } else {
                        throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
                    }
                }
                
                // LEFT(s, n) becomes SUBSTR(s, 1, n), the first n characters, e.g. LEFT('abcd', 2)
                // gives SUBSTR('abcd', 1, 2).
                if(methodNameI.compareToIgnoreCase("LEFT") == 0){
                	if (expr.parameters.size() == 2) {
                		//SUBSTR(exp1,start,length)
                		buffer.append("SUBSTR(");                    
                        formatExpr((SqlExpr) expr.parameters.get(0));
                        buffer.append(", 1, ");
                        formatExpr((SqlExpr) expr.parameters.get(1));
                        buffer.append(")");
                        return;
                    }else{
                    	throw new FormaterException("ERROR");
                    }
                }

                if (methodNameI.compareTo("LEN") == 0) {
                    if (expr.parameters.size() == 1) {
                        buffer.append("CHAR_LENGTH("); // LEN是SQLSERVER的，获取长度 ； CHAR_LENGTH（SQL标准），LENGTH：PG
                        formatExpr((SqlExpr) expr.parameters.get(0));
                        buffer.append(")");
                        return;
                    } else {
                        throw new FormaterException("ERROR");
                    }
                }

                // LENGTH maps to CHAR_LENGTH as LEN does, so both count characters.
                if (methodNameI.compareTo("LENGTH") == 0) {
                    if (expr.parameters.size() == 1) {
                        buffer.append("CHAR_LENGTH(");
                        formatExpr((SqlExpr) expr.parameters.get(0));
                        buffer.append(")");
                        return;
                    } else {
                        throw new FormaterException("ERROR");
                    }
                }

                if (methodNameI.compareTo("LOWER") == 0) {
                    if (expr.parameters.size() == 1) {
                        buffer.append("LOWER(");
                        formatExpr((SqlExpr) expr.parameters.get(0));
                        buffer.append(")");
                        return;
                    } else {
                        throw new FormaterException("ERROR");
                    }
                }


                // LCASE is an alias written as LOWER.
                if (methodNameI.compareTo("LCASE") == 0) {
                    if (expr.parameters.size() == 1) {
                        buffer.append("LOWER(");
                        formatExpr((SqlExpr) expr.parameters.get(0));
                        buffer.append(")");
                        return;
                    } else {
                        throw new FormaterException("ERROR");
                    }
                }


                // LTRIM, REPLACE, RIGHT, RTRIM, SOUNDEX and SUBSTRING keep their names and
                // argument order, each with a fixed argument count.
                if (methodNameI.compareTo("LTRIM") == 0) {
                    if (expr.parameters.size() == 1) {
                        buffer.append("LTRIM(");
                        formatExpr((SqlExpr) expr.parameters.get(0));
                        buffer.append(")");
                        return;
                    } else {
                        throw new FormaterException("ERROR");
                    }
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
                        return;
                    } else {
                        throw new FormaterException("ERROR");
                    }
                }

                if (methodNameI.compareTo("RIGHT") == 0) {
                    if (expr.parameters.size() == 2) {
                        buffer.append("RIGHT(");
                        formatExpr((SqlExpr) expr.parameters.get(0));
                        buffer.append(", ");
                        formatExpr((SqlExpr) expr.parameters.get(1));
                        buffer.append(")");
                        return;
                    } else {
                        throw new FormaterException("ERROR");
                    }
                }

                if (methodNameI.compareTo("RTRIM") == 0) {
                    if (expr.parameters.size() == 1) {
                        buffer.append("RTRIM(");
                        formatExpr((SqlExpr) expr.parameters.get(0));
                        buffer.append(")");
                        return;
                    } else {
                        throw new FormaterException("ERROR");
                    }
                }

                if (methodNameI.compareTo("SOUNDEX") == 0) {
                    if (expr.parameters.size() == 1) {
                        buffer.append("SOUNDEX(");
                        formatExpr((SqlExpr) expr.parameters.get(0));
                        buffer.append(")");
                        return;
                    } else {
                        throw new FormaterException("ERROR");
                    }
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
                        return;
                    } else {
                        throw new FormaterException("ERROR");
                    }
                }

                // TRIM(s) becomes LTRIM(RTRIM(s)), removing spaces on both sides in two steps.
                if (methodNameI.compareTo("TRIM") == 0) {
                    if (expr.parameters.size() == 1) {
                        buffer.append("LTRIM(RTRIM(");
                        formatExpr((SqlExpr) expr.parameters.get(0));
                        buffer.append("))");
                        return;
                    } else {
                        throw new FormaterException("ERROR");
                    }
                }


                // UCASE is an alias written as UPPER.
                if (methodNameI.compareTo("UCASE") == 0) {
                    if (expr.parameters.size() == 1) {
                        buffer.append("UPPER(");
                        formatExpr((SqlExpr) expr.parameters.get(0));
                        buffer.append(")");
                        return;
                    } else {
                        throw new FormaterException("ERROR");
                    }
                }

                if (methodNameI.compareTo("UPPER") == 0) {
                    if (expr.parameters.size() == 1) {
                        buffer.append("UPPER(");
                        formatExpr((SqlExpr) expr.parameters.get(0));
                        buffer.append(")");
                        return;
                    } else {
                        throw new FormaterException("ERROR");
                    }
                }

                // TOCHAR and TO_CHAR with one argument cast to VARCHAR. With two, the second must
                // be a character literal equal, ignoring case, to one of three date patterns,
                // which is written back upper-cased; other patterns fail, and a second argument
                // that is not a SqlCharExpr fails the cast with ClassCastException.
                if (methodNameI.compareTo("TOCHAR") == 0
                        || methodNameI.compareTo("TO_CHAR") == 0) {

                    if (expr.parameters.size() == 1) {
                        buffer.append("CAST(");
                        formatExpr((SqlExpr) expr.parameters.get(0));
                        buffer.append(" AS VARCHAR)");
                        return;
                    } else if (expr.parameters.size() == 2) {
                        if (((SqlCharExpr) expr.parameters.get(1)).text.compareToIgnoreCase("YYYY-MM-DD") == 0) {
                            buffer.append("TO_CHAR(");
                            formatExpr((SqlExpr) expr.parameters.get(0));
                            buffer.append(", 'YYYY-MM-DD')");
                            return;
                        } else if (((SqlCharExpr) expr.parameters.get(1)).text.compareToIgnoreCase("YYYY-MM-DD HH24:MI:SS") == 0) {
                            buffer.append("TO_CHAR(");
                            formatExpr((SqlExpr) expr.parameters.get(0));
                            buffer.append(", 'YYYY-MM-DD HH24:MI:SS')");
                            return;
                        } else if (((SqlCharExpr) expr.parameters.get(1)).text.compareToIgnoreCase("YYYY-MM-DD HH24:MI:SS.FF9") == 0) {
                            buffer.append("TO_CHAR(");
                            formatExpr((SqlExpr) expr.parameters.get(0));
                            buffer.append(", 'YYYY-MM-DD HH24:MI:SS.FF9')");
                            return;
                        } else {
                            throw new FormaterException("not support function " + methodNameI);
                        }
                    } else if (expr.parameters.size() == 3) {
                        // The three-argument form needs NUMBER as its second argument. A character
                        // third argument is passed as the TO_CHAR pattern; an integer builds a
                        // mask ending in D plus that many 9 digits, e.g. 2 gives ...0D99, so
                        // 3.14159 gives 3.14, with Trim removing TO_CHAR's padding. Precision 0
                        // leaves no digits after D.
                        if (((SqlCharExpr) expr.parameters.get(1)).text.compareToIgnoreCase("NUMBER") == 0) {
                            Class<?> paramClass = expr.parameters.get(2).getClass();
                            if (paramClass == SqlCharExpr.class) {
                                buffer.append("TO_CHAR(");
                                formatExpr((SqlExpr) expr.parameters.get(0));
                                buffer.append(", ");
                                formatExpr((SqlExpr) expr.parameters.get(2));
                                buffer.append(")");
                            } else if (paramClass == SqlIntExpr.class) {
                                buffer.append("Trim(TO_CHAR(");
                                formatExpr((SqlExpr) expr.parameters.get(0));
                                buffer.append(", '999999999999999999999999999990D");
                                int precision = ((SqlIntExpr) expr.parameters.get(2)).value;
                                for (int i = 0; i < precision; i++) {
                                    buffer.append("9");
                                }
                                buffer.append("'))");
                            } else {
                                throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
                            }
                            return;
                        } else {
                            throw new FormaterException("not support function " + methodNameI);
                        }
                    } else {
                        throw new FormaterException("not support function " + methodNameI);
                    }
                }

                // ISNULL(a, b) becomes CASE WHEN a IS NULL THEN b ELSE a END, so a is written and
                // evaluated twice, e.g. ISNULL(fqty, 0) gives CASE WHEN fqty IS NULL THEN 0 ELSE
                // fqty END.
                if(methodNameI.compareTo("ISNULL") == 0) {
                	if(expr.parameters.size() == 2) {
                		buffer.append("CASE WHEN ");
                		formatExpr((SqlExpr) expr.parameters.get(0));
                		buffer.append(" IS NULL THEN ");
                		formatExpr((SqlExpr) expr.parameters.get(1));
                		buffer.append(" ELSE ");
                		formatExpr((SqlExpr) expr.parameters.get(0));
                		buffer.append(" END");
                	}else {
                		throw new FormaterException("ERROR");
                	}
                	
                	return;
                }
                
                if(methodNameI.compareTo("NULLIF") == 0) {
                	if(expr.parameters.size() == 2) {
              		  buffer.append("NULLIF(");
              		  formatExpr((SqlExpr)expr.parameters.get(0));
              		  buffer.append(", ");
              		  formatExpr((SqlExpr)expr.parameters.get(1));
              		  buffer.append(")");
		              return;
                	}else {
	              		throw new FormaterException("ERROR");
                	}
                
                }
                
                
                // TO_NUMBER casts to FLOAT, so fractional text keeps its fraction.
                if (methodNameI.compareTo("TO_NUMBER") == 0) {
                    if (expr.parameters.size() == 1) {
                        buffer.append("CAST(");
                        formatExpr((SqlExpr) expr.parameters.get(0));
                        buffer.append(" AS FLOAT)");
                        return;
                    } else {
                        throw new FormaterException("ERROR");
                    }
                }


                // TO_INT and TO_INTEGER cast through FLOAT first, so a decimal string such as
                // '12.7' converts instead of failing a direct integer parse, and the FLOAT to
                // INTEGER step rounds it to 13.
                if (methodNameI.compareTo("TO_INT") == 0
                        || methodNameI.compareTo("TO_INTEGER") == 0) {
                    if (expr.parameters.size() == 1) {
                        buffer.append("CAST(CAST(");
                        formatExpr((SqlExpr) expr.parameters.get(0));
                        buffer.append(" AS FLOAT) AS INTEGER)");
                        return;
                    } else {
                        throw new FormaterException("ERROR");
                    }
                }

                // TO_DECIMAL, DECIMAL and DEC take one argument for a plain DECIMAL cast or three
                // for precision and scale, e.g. TO_DECIMAL(x, 18, 4) gives CAST(x AS DECIMAL(18,
                // 4)); other counts fail with the count in the message.
                if (methodNameI.compareTo("TO_DECIMAL") == 0
                        || methodNameI.compareTo("DECIMAL") == 0
                        || methodNameI.compareTo("DEC") == 0) {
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
                    } else
                        throw new FormaterException("TO_DECIMAL's parameters num: " + expr.parameters.size());
                    return;
                }

                // NATIVE_TYPE takes a character literal naming a type, converts it through
                // DataType's nativeType and writes the result as a new character literal; a
                // non-character argument fails the cast.
                if (methodNameI.compareTo("NATIVE_TYPE") == 0) {
                    if (expr.parameters.size() == 1) {
                        SqlCharExpr cexpr = (SqlCharExpr) expr.parameters.get(0);
                        String type = cexpr.text;
                        type = DataType.getDataType(5).nativeType(type);
                        formatExpr(new SqlCharExpr(type));
                        return;
                    } else {
                        throw new FormaterException("ERROR parameterNATIVE_TYPE");
                    }
                }

                // 嵌入式函数 FIND_IN_SET
                if (methodNameI.compareTo("FIND_IN_SET") == 0) {
                    // FIND_IN_SET writes the first argument's text form and a ? placeholder
                    // compared with =any; the second argument is not written, so its value has to
                    // be bound to that placeholder. NOT_FIND_IN_SET has the same shape with !=any.
                    if (expr.parameters.size() == 2) {
                        buffer.append(expr.parameters.get(0));
                        buffer.append(" =any(?) ");
                    } else {
                        throw new FormaterException("Unrecognized parameters");
                    }
                } else if (methodNameI.compareTo("NOT_FIND_IN_SET") == 0) {  //LogicSymbol占位符转化
                    if (expr.parameters.size() == 2) {
                        buffer.append(expr.parameters.get(0));
                        buffer.append(" !=any(?) ");
                    } else {
                        throw new FormaterException("Unrecognized parameters");
                    }
                } else if (methodNameI.compareTo("ST_ASTEXT") == 0) {
                    // ST_ASTEXT and ST_POINT append their arguments' text form directly, while
                    // ST_DISTANCE formats both arguments and ST_SETSRID its first through
                    // formatExpr.
                    if (expr.parameters.size() == 1) {
                        buffer.append("ST_ASTEXT");
                        buffer.append("(").append(expr.parameters.get(0));
                        buffer.append(")");
                    } else {
                        throw new FormaterException("Unrecognized parameters");
                    }
                } else if (methodNameI.compareTo("ST_DISTANCE") == 0) {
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
                } else if (methodNameI.compareTo("ST_POINT") == 0) {
                    if (expr.parameters.size() == 2) {
                        buffer.append("ST_POINT");
                        buffer.append("(").append(expr.parameters.get(0));
                        buffer.append(",").append(expr.parameters.get(1));
                        buffer.append(")");
                    } else {
                        throw new FormaterException("Unrecognized parameters");
                    }
                } else if (methodNameI.compareTo("ST_SETSRID") == 0) {
                    if (expr.parameters.size() == 2) {
                        buffer.append("ST_SETSRID");
                        buffer.append("(");
                        formatExpr((SqlExpr) expr.parameters.get(0));
                        buffer.append(",").append(expr.parameters.get(1));
                        buffer.append(")");
                    } else {
                        throw new FormaterException("Unrecognized parameters");
                    }
                } else {
                    // Names with no mapping here are handled by formeatUnkownMethodInvokeExpr from
                    // the base class.
                    formeatUnkownMethodInvokeExpr(expr);
                }
            }
        }
    }



    /**
     * Writes a binary expression. IS, IS NOT, dot, ESCAPE, equality, addition and alias are
     * handled first; the remaining operators share a path that wraps left, operator and right in
     * parentheses when appendBrace is set and fails on operators it does not support.
     */
    protected void formatBinaryOpExpr(SqlBinaryOpExpr expr, boolean appendBrace) throws FormaterException {
        // IS NULL
        if (expr.operator == SqlBinaryOpExpr.Is) {
            // IS and IS NOT are parenthesised regardless of appendBrace and write only the left
            // side, e.g. (fname IS NULL).
            buffer.append("(");

            formatExpr(expr.left);
            buffer.append(" IS NULL)");
            return;
        }

        // IS NOT NULL
        if (expr.operator == SqlBinaryOpExpr.IsNot) {
            buffer.append("(");

            formatExpr(expr.left);
            buffer.append(" IS NOT NULL)");
            return;
        }

        // A dot joins qualifier and name with no spaces or parentheses, e.g. t.fid.
        if (expr.operator == SqlBinaryOpExpr.Dot) {
            formatExpr(expr.left);
            buffer.append(".");
            formatExpr(expr.right);
            return;
        }

        if (expr.operator == SqlBinaryOpExpr.Escape) {
            // ESCAPE formats both sides without outer parentheses, so a LIKE on the left stays in
            // one clause, e.g. fname LIKE 'a!%' ESCAPE '!'.
            formatExpr(expr.left, false);
            buffer.append(" ESCAPE ");
            formatExpr(expr.right, false);
            return;
        }

        // Equality is never parenthesised. When the left side is one of the metadata column tokens
        // and the right a character literal, the literal is lower-cased and constraint-type codes
        // mapped through formatChar, because PostgreSQL keeps unquoted names in lower case, e.g. a
        // table-name token = 'T_A' gives table_name = 't_a'.
        if (expr.operator == SqlBinaryOpExpr.Equality) {
        	
            formatExpr(expr.left);
            buffer.append(" = ");
           
            if (expr.right instanceof SqlCharExpr
                    && expr.left instanceof SqlIdentifierExpr) {
            	
                String ident = ((SqlIdentifierExpr) expr.left).value.toUpperCase(Locale.ENGLISH);
                
                if (Token.KSQL_COL_NAME.value.equals(ident) //
                        || Token.KSQL_COL_DEFAULT.value.equals(ident)//
                        || Token.KSQL_COL_TABNAME.value.equals(ident)//
                        || Token.INDNAME.value.equals(ident)//
                        || Token.TABNAME.value.equals(ident)//
                        || Token.KSQL_CONS_NAME.value.equals(ident)//
                        || Token.KSQL_CONS_TABNAME.value.equals(ident)//
                        || Token.KSQL_CONS_TYPE.value.equals(ident)
                ) {
                    formatChar((SqlCharExpr) expr.right, true);
                	
                } else {
                    formatExpr(expr.right);
                }
            } else {
                formatExpr(expr.right);
            }

            return;
        }

        // 加法
        if (expr.operator == SqlBinaryOpExpr.Add) {
            // Addition flattens chains: an operand that is itself an Add is written without its
            // own parentheses, so (a + b) + c with appendBrace gives (a + b + c) rather than ((a +
            // b) + c); other operands keep their default formatting.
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

        // 别名
        if (expr.operator == SqlBinaryOpExpr.As) {
            // AS writes the alias lower-cased; a character or national-character alias is written
            // from its text without quotes, e.g. x AS 'Amt' gives x AS amt.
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

        // Shared path: optional opening parenthesis, left side, the operator text from the switch,
        // right side, closing parenthesis.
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
                buffer.append(" NOT LIKE ");
                break;

            case SqlBinaryOpExpr.Concat: // 字符串拼接
                buffer.append(" || ");
                break;

            case 44:
                buffer.append(" LIKE ");
                break;
                
            //pg支持的运算符
            case SqlBinaryOpExpr.ILike:
                buffer.append(" ILIKE ");
                break;

            case SqlBinaryOpExpr.NotILike:
                buffer.append(" NOT ILIKE ");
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
     * Writes CREATE [TEMPORARY] TABLE once validateCreateTableStmt accepts the statement. A name
     * UUTN marks as a global temporary table loses its first two characters, a local one its first
     * character, and the shortened name is stored back into stmt.name, so it stays shortened after
     * the call.
     */
    @Override
    protected void formatCreateTableStmt(SqlCreateTableStmt stmt) throws FormaterException {
        validateCreateTableStmt(stmt);

        buffer.append("CREATE");

        // 1: 全局临时表, 2: 临时表
        int temporary_table_type = 0;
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

        // Table constraints follow the columns, each prefixed with a comma by
        // formatTableConstraintList, so the column list must not be empty.
        formatTableConstraintList(stmt.constraintList);

        buffer.append(")");

        // DELETE ROWS empties the global temporary table at each commit, while PRESERVE ROWS keeps
        // rows until the session ends.
        if (temporary_table_type == 1) {
            buffer.append(" ON COMMIT DELETE ROWS ");
        } else if (temporary_table_type == 2) {
            buffer.append(" ON COMMIT PRESERVE ROWS ");
        }
    }

    /**
     * Writes a FROM source: a named table, a join tree or a subquery. A null source writes
     * nothing.
     */
    protected void formatTableSource(SqlTableSourceBase tableSource) throws FormaterException {
        if (tableSource == null) {
            return;
        }

        if (tableSource instanceof SqlTableSource) {
            SqlTableSource simpleTableSource = (SqlTableSource) tableSource;
            
        	// The four metadata pseudo-table tokens, matched ignoring case, become PostgreSQL
        	// catalog views; other table names are lower-cased, as are aliases, e.g. T_BD_Unit U
        	// gives t_bd_unit u.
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
           
            if (simpleTableSource.alias != null && simpleTableSource.alias.length() != 0) {
                buffer.append(" ");
                buffer.append(simpleTableSource.alias.toLowerCase());
            }

            return;
        } else if (tableSource instanceof SqlJoinedTableSource) {
            // A join is written recursively as left, join keyword, right and an optional ON
            // condition, so nested joins print left to right; an unknown join type fails.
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
        } else if (tableSource instanceof SqlSubQueryTableSource) {
            // A subquery is wrapped in parentheses and followed by its alias lower-cased; a null
            // alias writes none.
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

    protected void formatPriorIdentifierExpr(SqlPriorIdentifierExpr expr) throws FormaterException {
        throw new FormaterException("Not Support. PriorIdentifierExpr");
    }

    /**
     * Writes CREATE [UNIQUE] INDEX name ON table (items) with the index and table names as given.
     * mode 1 adds DESC; any other mode writes nothing, leaving the default ascending order.
     */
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
     * Character literals outside metadata comparisons keep their case.
     */
    protected void formatChar(SqlCharExpr expr) {
        formatChar(expr, false);
    }

    /**
     * Writes a quoted literal, lower-cased first when asked. Text equal, ignoring case, to a
     * constraint-type token becomes one letter: KSQL_CT_P gives P, KSQL_CT_F gives R, KSQL_CT_U
     * gives U and KSQL_CT_C gives C.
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

        buffer.append("'");
        buffer.append(text);
        buffer.append("'");
    }
    
    /**
     * Maps metadata column tokens, compared ignoring case, to PostgreSQL catalog column names,
     * e.g. the constraint-name token becomes constraint_name; identifiers that match no token pass
     * through unchanged.
     */
    protected void formatIdentifierExpr(SqlExpr expr) {
        String ident = ((SqlIdentifierExpr) expr).value;
        if(ident.equalsIgnoreCase(Token.KSQL_COL_NAME.value)){
        	ident = "column_name";
        }else if(ident.equalsIgnoreCase(Token.KSQL_COL_TABNAME.value)){
    		ident = "table_name";
    	}else if(ident.equalsIgnoreCase(Token.INDNAME.value)){
    		ident = "indexname";
    	}else if(ident.equalsIgnoreCase(Token.TABNAME.value)){
        	// The pg_indexes view names its table column tablename, while the information_schema
        	// views use table_name. The choice depends on whether pg_indexes already appears
        	// anywhere in the buffer, which formatTableSource writes for the SYSINDEXES token, so
        	// it relies on that text having been written earlier in the same buffer.
        	if(buffer.toString().toLowerCase().contains("pg_indexes")){
        		ident = "tablename";
        	}else{
        		ident = "table_name";
        	}
    	}else if(ident.equalsIgnoreCase(Token.KSQL_CONS_NAME.value)){
        	ident = "constraint_name";
    	}else if(ident.equalsIgnoreCase(Token.KSQL_CONS_TABNAME.value)){
    		ident = "table_name";
    	}else if(ident.equalsIgnoreCase(Token.KSQL_COL_DEFAULT.value)){
    		ident = "data_default";
    	}else if(ident.equalsIgnoreCase(Token.KSQL_COL_NULLABLE.value)){
    		ident = "is_nullable";
    	}else if(ident.equalsIgnoreCase(Token.KSQL_CONS_TYPE.value)){
    		ident = "constraint_type";
    	}else if(ident.equalsIgnoreCase(Token.KSQL_COL_LENGTH.value)){
    		ident = "character_maximum_length";
        }
        
    	// Quoted identifiers are lower-cased with their quotes kept, so "FName" becomes "fname"
    	// and matches columns formatColumnDef created in lower case; KSQL_SEQ is written through
    	// formatIdentity.
    	if(!ident.isEmpty() && ident.startsWith("\"")) {
    		buffer.append(ident.toLowerCase());
    	}else if (ident.equalsIgnoreCase("KSQL_SEQ")) {
            formatIdentity(expr);
        } else {
            buffer.append(ident);
        }
    }
    
    /**
     * Writes INSERT INTO with the name returned by formatTableName, an optional column list, then
     * either a VALUES list or, when the value list is empty, the subquery.
     */
    public void formatInsertStmt(SqlInsertStmt stmt) throws FormaterException {
        buffer.append("INSERT INTO ");

        SqlInsert insert = stmt.insert;

        String tableName = formatTableName(insert.tableName);
        buffer.append(tableName);
        
        if (!insert.columnList.isEmpty()) {
            buffer.append(" (");
            
            Iterator iterator = insert.columnList.iterator();
            
        	boolean flag = false;
            boolean hasRowNum = false;
        	
            // Column items are identifiers or plain strings. An identifier named KSQL_SEQ, matched
            // ignoring case, is left out together with its separator, e.g. (KSQL_SEQ, a, b) gives
            // (a, b). Any other item type fails with its text in the message.
            while (iterator.hasNext()) {// format column def
                Object colItem = iterator.next();
                
                if (colItem instanceof SqlIdentifierExpr) {
                    SqlIdentifierExpr identExpr = (SqlIdentifierExpr) colItem;
                    
                    if(identExpr.value.equalsIgnoreCase("KSQL_SEQ")) {
                    	hasRowNum = true;
            		}
                    
                    if (!hasRowNum) {
                    	if (flag) {
                            buffer.append(", ");
                        }
                 	   
                 	   buffer.append(identExpr.value);
                    }
                    
                } else if (colItem instanceof String) {
                	
                	if (flag) {
                        buffer.append(", ");
                    }
               	   buffer.append((String) colItem);
                    
                } else {
                    throw new FormaterException("unexpect expression: '" + colItem + "'");
                }
                
                // 跳过的 KSQL_SEQ 列不改变 flag，其余列输出后 flag 置为 true
                flag = !hasRowNum || flag;
                hasRowNum = false;
          }
            
           
            buffer.append(")");
        }

        // An empty value list means the rows come from a query, written after a space, e.g. INSERT
        // INTO t (a) SELECT ....
        if (insert.valueList.size() != 0) {
        	
            buffer.append(" VALUES (");
            Iterator iterator = insert.valueList.iterator();
     	   boolean flag = false;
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
     * Writes UPDATE name [alias] SET items with names as given, each item formatted by
     * formateUpdateItem. A separate table source fails after SET and its items have already been
     * written.
     */
    @Override
    protected void formatUpdateStmt(SqlUpdateStmt stmt) throws FormaterException {
        SqlUpdate update = stmt.update;

        buffer.append("UPDATE ");

        buffer.append(update.updateTable.name);

        // The alias is written as given, without the lower-casing that FROM aliases get.
        if (update.updateTable.alias != null) {
            buffer.append(" ");
            buffer.append(update.updateTable.alias);
        }

        buffer.append(" SET ");

        boolean flag = false;

        Iterator iterator = update.updateList.iterator();
        while (iterator.hasNext()) {
            AbstractUpdateItem abstract_item = (AbstractUpdateItem) iterator
                    .next();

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
        
        // Unless the NOT_GEN_EXISTS hint is present, every subquery assignment adds EXISTS
        // (subquery), joined by AND after any condition. For example, SET a = (select x from b
        // where b.k = t.k) WHERE c gives ... WHERE c AND EXISTS (select x from b where b.k = t.k),
        // so rows whose subquery finds no row are not set to NULL.
        if (!KHints.containHint(update.getHints(), "NOT_GEN_EXISTS")) {
        	// update id = (select id from tableb where tableb.b = tablea.a)
        	// (select id from tableb where tableb.b = tablea.a) 可能不存在 要生成exists
        	iterator = update.updateList.iterator();
        	while (iterator.hasNext()) {
        		AbstractUpdateItem abstract_item = (AbstractUpdateItem) iterator
        				.next();
        		
        		if (abstract_item instanceof SubQueryUpdateItem) {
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


    private SqlExpr replaceLiteral(SqlExpr expr, Map literalMap) {
        if (expr instanceof SqlBinaryOpExpr) {
            expr = replaceLiteral((SqlBinaryOpExpr) expr, literalMap);
        }

        return expr;
    }

    private SqlExpr replaceLiteral(SqlBinaryOpExpr expr, Map literalMap) {
        if (expr.left instanceof SqlIdentifierExpr
                && expr.right instanceof SqlIdentifierExpr
                && expr.operator == SqlBinaryOpExpr.Dot) {

            SqlIdentifierExpr leftIdentExpr = (SqlIdentifierExpr) expr.left;
            SqlIdentifierExpr rightIdentExpr = (SqlIdentifierExpr) expr.right;

            String name = leftIdentExpr.value.toLowerCase()//
                    + "."//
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
     * Writes DELETE in three forms: a target name with a source, a target name alone as DELETE
     * FROM name WHERE condition, and a source alone through FormatDeleteUsing.
     */
    @Override
    protected void formatDeleteStmt(SqlDeleteStmt stmt) throws FormaterException {
        SqlDelete delete = stmt.delete;

        buffer.append("DELETE ");

        if (delete.tableName != null && delete.tableName.length() > 0) {
            // With both a target name and a source, the source follows USING, and the condition
            // follows in its own WHERE clause.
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
                // Without a source, the target goes through formatTableName like the insert
                // target.
                buffer.append("FROM ");
                buffer.append(formatTableName(delete.tableName));

                if (delete.condition != null) {
                    buffer.append(" WHERE ");
                    formatExpr(delete.condition);
                }
            }
        } else {
            buffer.append("FROM ");

            if (delete.tableSource != null) {
                // With no target name, a join source from FormatDeleteUsing already ends in its
                // own where clause, so an extra condition is joined with AND, e.g. a INNER JOIN b
                // ON a.id = b.id plus x gives DELETE FROM a using b where a.id = b.id AND x. The
                // test is on the exact class, so a subclass takes the WHERE path.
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

    protected void formatBlockStmt(SqlBlockStmt stmt) throws FormaterException {
        throw new FormaterException("TODO");
    }

    protected void formatSetLocalVariantStmt(SqlSetLocalVariantStmt stmt) throws FormaterException {
        throw new FormaterException("TODO");
    }

    /**
     * Wraps the branch in an anonymous DO $do$ block so the conditional runs as one statement: IF
     * condition THEN, each true statement followed by a semicolon and newline, then ELSE and the
     * false statements only when that list is non-empty.
     */
    @Override
    protected void formatIfStmt(SqlIfStmt stmt) throws FormaterException {
        ////////////////////////////////////////////////////////////demo
        //DO
        //$do$
        //BEGIN
        //IF (select c as count from akd where id = 1) > (select jw as count from akd where id = 2) THEN
        //select c as count from akd where id = 1;insert into xxx values (1, 2);
        //update xxx set ary_a = 1;
        //ELSE
        //select * from akd;
        //END IF;
        //END
        //$do$
        ////////////////////////////////////////////////////////////demo

        buffer.append("DO $do$ BEGIN ");
        buffer.append("IF ");

        formatExpr(stmt.condition);

        buffer.append(" THEN\n");

        for (int i = 0; i < stmt.trueStmtList.size(); ++i) {
            SqlStmt itemStmt = (SqlStmt) stmt.trueStmtList.get(i);
            formatStmt(itemStmt);
            buffer.append(";\n");
        }

        if (stmt.falseStmtList != null && stmt.falseStmtList.size() > 0) {
            buffer.append("ELSE\n");
            for (int i = 0; i < stmt.falseStmtList.size(); ++i) {
                SqlStmt itemStmt = (SqlStmt) stmt.falseStmtList.get(i);
                formatStmt(itemStmt);
                buffer.append(";\n");
            }
        }
        buffer.append("END IF; END $do$;");
    }

    protected void formatWhileStmt(SqlWhileStmt stmt) throws FormaterException {
        throw new FormaterException("TODO");
    }

    protected void formatDeallocateStmt(SqlDeallocateStmt stmt) throws FormaterException {
        throw new FormaterException("TODO");
    }

    protected void formatCloseStmt(SqlCloseStmt stmt) throws FormaterException {
        throw new FormaterException("TODO");
    }

    protected void formatOpenStmt(SqlOpenStmt stmt) throws FormaterException {
        throw new FormaterException("TODO");
    }

    protected void formatCursorLoopStmt(SqlCursorLoopStmt stmt) throws FormaterException {
        throw new FormaterException("TODO");
    }

    protected void formatFetchStmt(SqlFetchStmt stmt) throws FormaterException {
        throw new FormaterException("TODO");
    }

    protected void formatBreakStmt(SqlBreakStmt stmt) throws FormaterException {
        throw new FormaterException("TODO");
    }

    protected void formatContinueStmt(SqlContinueStmt stmt) throws FormaterException {
        throw new FormaterException("TODO");
    }

    protected void formatGotoStmt(SqlGotoStmt stmt) throws FormaterException {
        throw new FormaterException("TODO");
    }

    protected void formatLabelStmt(SqlLabelStmt stmt) throws FormaterException {
        throw new FormaterException("TODO");
    }

    /**
     * Each constraint is preceded by a comma and space, so this list must follow at least one
     * column; an empty collection writes nothing.
     */
    protected final void formatTableConstraintList(Collection constraintList) throws FormaterException {
        Iterator constraintIterator = constraintList.iterator();
        while (constraintIterator.hasNext()) {
            SqlTableConstraint constraint = (SqlTableConstraint) constraintIterator.next();

            buffer.append(", ");
            formatTableConstraint(constraint);
        }
    }

    /**
     * Writes one table constraint: an optional CONSTRAINT name, then PRIMARY KEY, UNIQUE, FOREIGN
     * KEY ... REFERENCES or CHECK, with column names as given. An unnamed constraint begins with
     * the keyword's leading space, e.g. " PRIMARY KEY (fid)".
     */
    protected void formatTableConstraint(SqlTableConstraint constraint) throws FormaterException {
        validConstraintName(constraint.name);

        if (constraint.name != null && constraint.name.length() != 0) {
            buffer.append("CONSTRAINT ");
            buffer.append(constraint.name);
        }

        if (constraint instanceof SqlTablePrimaryKey) {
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
        } else if (constraint instanceof SqlTableUnique) {
            SqlTableUnique unique = (SqlTableUnique) constraint;
            // A clustered unique constraint writes UNIQUE CLUSTERED before its column list.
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
        } else if (constraint instanceof SqlTableForeignKey) {
            // A foreign key pairs the local column list with the referenced table and its columns,
            // e.g. FOREIGN KEY (forgid) REFERENCES t_org (fid).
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

        } else if (constraint instanceof SqlTableCheck) {
            SqlTableCheck check = (SqlTableCheck) constraint;

            buffer.append(" CHECK (");

            // The check expression is formatted without outer parentheses because CHECK already
            // supplies them.
            formatExpr(check.expr, false);

            buffer.append(")");
        } else {
            throw new FormaterException("TODO");
        }
    }

    /**
     * Identity placeholders such as KSQL_SEQ become the Serial type name surrounded by spaces.
     */
    protected void formatIdentity(SqlExpr stmt) {
        buffer.append(" Serial ");
    }

    /**
     * Appends a second statement after a semicolon that sets NOT NULL, only when allowNull is
     * Boolean.FALSE and no INTEGER text appears anywhere in the buffer; TRUE or null writes
     * nothing. Example: table T_A, column FQty gives ;ALTER TABLE t_a ALTER COLUMN fqty set NOT
     * NULL.
     */
    protected void formatColumnDefForAlterColumnNotNull(SqlAlterTableStmt stmt, SqlColumnDef column) throws FormaterException {
        if ((column.allowNull == null || column.allowNull != Boolean.TRUE) && column.allowNull != null
                && column.allowNull == Boolean.FALSE && buffer.indexOf(" INTEGER") < 0) {
            // 使用"alter table [tableName] alter column [columnName] set not null" 语句为字段添加非空约束
            buffer.append(";ALTER TABLE ").append(stmt.tableName.toLowerCase()).append(" ALTER COLUMN ").//
                    append(column.name.toLowerCase()).append(" set NOT NULL");
        }
    }

    /**
     * Writes the column part of ALTER COLUMN as name type datatype, then default, named
     * constraint, primary key, unique and check; nullability is left to
     * formatColumnDefForAlterColumnNotNull. The null-name and name-length checks match
     * formatColumnDef.
     */
    protected void formatColumnDefForAlterColumn(SqlColumnDef column) throws FormaterException {
        if (column.name == null) {
            throw new FormaterException("column name is null");
        }

        if (max_length_of_column_name != -1 && column.name != null && column.name.length() > max_length_of_column_name) {
            throw new FormaterException("column name greate than " + max_length_of_column_name + ", column name is '" + column.name + "'");
        }

        buffer.append(column.name.toLowerCase());
        buffer.append(" type ");

        addColumnDataType(column);

        if (column.defaultValueExpr != null) {
            buffer.append(" DEFAULT ");
            formatExpr(column.defaultValueExpr);
        }

        if (column.containtName != null && column.containtName.length() != 0) {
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
     * Maps a column type name, compared ignoring case, to a PostgreSQL type, taking length for
     * character and bit types and precision and scale for numeric ones; unknown types fail with
     * the column name and type in the message. Examples: VARCHAR2 with length 50 gives CHARACTER
     * VARYING (50), and DECIMAL with precision 23 and scale 10 gives NUMERIC (23, 10).
     */
    private void addColumnDataType(SqlColumnDef column) throws FormaterException {
        if (column.dataType.equalsIgnoreCase("BIGINT") || column.dataType.equalsIgnoreCase("INT8")) {
            buffer.append("BIGINT");
        } else if (column.dataType.equalsIgnoreCase("BIGSERIAL") || column.dataType.equalsIgnoreCase("SERIAL8")) {
            buffer.append("BIGSERIAL");
        } else if (column.dataType.equalsIgnoreCase("BIT")) {
            buffer.append("BIT (");
            buffer.append(column.length);
            buffer.append(")");
        } else if (column.dataType.equalsIgnoreCase("BIT VARYING") || column.dataType.equalsIgnoreCase("VARBIT")) {
            buffer.append("BIT VARYING (");
            buffer.append(column.length);
            buffer.append(")");
        } else if (column.dataType.equalsIgnoreCase("BOOLEAN") || column.dataType.equalsIgnoreCase("BOOL")) {
            buffer.append("BOOLEAN");
        } else if (column.dataType.equalsIgnoreCase("BOX")) {
            buffer.append("BOX");
        } else if (column.dataType.equalsIgnoreCase("BYTEA")) {
            buffer.append("BYTEA");
        } else if (column.dataType.equalsIgnoreCase("CHARACTER") || column.dataType.equalsIgnoreCase("CHAR")) {
            buffer.append("CHARACTER (");
            buffer.append(column.length);
            buffer.append(")");
        } else if (column.dataType.equalsIgnoreCase("CHARACTER VARYING") || column.dataType.equalsIgnoreCase("VARCHAR") || column.dataType.equalsIgnoreCase("VARCHAR2")) {
            buffer.append("CHARACTER VARYING (");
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
        } else if (column.dataType.equalsIgnoreCase("INTEGER") || column.dataType.equalsIgnoreCase("INT") || column.dataType.equalsIgnoreCase("INT4")) {
            // An auto-increment INTEGER becomes SERIAL, which draws values from a sequence;
            // otherwise the column is a plain INTEGER.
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
        } else if (column.dataType.equalsIgnoreCase("REAL") || column.dataType.equalsIgnoreCase("FLOAT4")) {
            buffer.append("REAL");
        } else if (column.dataType.equalsIgnoreCase("SMALLINT") || column.dataType.equalsIgnoreCase("INT2")) {
            buffer.append("SMALLINT");
        } else if (column.dataType.equalsIgnoreCase("SERIAL") || column.dataType.equalsIgnoreCase("SERIAL4")) {
            buffer.append("SERIAL");
        } else if (column.dataType.equalsIgnoreCase("TEXT")) {
            buffer.append("TEXT");
        } else if (column.dataType.equalsIgnoreCase("TIME") || column.dataType.equalsIgnoreCase("TIME WITHOUT TIME ZONE")) {
            // A precision of -1 means none, e.g. TIME gives TIME WITHOUT TIME ZONE while precision
            // 3 gives TIME (3) WITHOUT TIME ZONE; the other time and timestamp types below follow
            // the same rule.
            if (column.precision == -1)
                buffer.append("TIME WITHOUT TIME ZONE");
            else {
                buffer.append("TIME (");
                buffer.append(column.precision);
                buffer.append(") WITHOUT TIME ZONE");
            }
        } else if (column.dataType.equalsIgnoreCase("TIMETZ") || column.dataType.equalsIgnoreCase("TIME WITH TIME ZONE")) {
            if (column.precision == -1)
                buffer.append("TIME WITH TIME ZONE");
            else {
                buffer.append("TIME (");
                buffer.append(column.precision);
                buffer.append(") WITH TIME ZONE");
            }
        } else if (column.dataType.equalsIgnoreCase("TIMESTAMP") || column.dataType.equalsIgnoreCase("TIMESTAMP WITHOUT TIME ZONE")) {
            if (column.precision == -1)
                buffer.append("TIMESTAMP WITHOUT TIME ZONE");
            else {
                buffer.append("TIMESTAMP (");
                buffer.append(column.precision);
                buffer.append(") WITHOUT TIME ZONE");
            }
        } else if (column.dataType.equalsIgnoreCase("TIMESTAMPZ") || column.dataType.equalsIgnoreCase("TIMESTAMP WITH TIME ZONE")) {
            if (column.precision == -1)
                buffer.append("TIMESTAMP WITH TIME ZONE");
            else {
                buffer.append("TIMESTAMP (");
                buffer.append(column.precision);
                buffer.append(") WITH TIME ZONE");
            }
        } else if (column.dataType.equalsIgnoreCase("BLOB")) {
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
            buffer.append("CHARACTER (");
            buffer.append(column.length);
            buffer.append(")");
        } else if (column.dataType.equalsIgnoreCase("NCLOB")) {
            buffer.append("TEXT");
        } else if (column.dataType.equalsIgnoreCase("NVARCHAR") || column.dataType.equalsIgnoreCase("NVARCHAR2")) {
            buffer.append("VARCHAR (");
            buffer.append(column.length);
            buffer.append(")");
        } else if (column.dataType.equalsIgnoreCase("VARBINARY")) {
            buffer.append("BIT VARYING (");
            buffer.append(column.length);
            buffer.append(")");
        } else if (column.dataType.equalsIgnoreCase("BINARY")) {
            buffer.append("BYTEA");
        } else if (column.dataType.equalsIgnoreCase("XMLTYPE") || column.dataType.equalsIgnoreCase("XML")) {
            buffer.append("xml");
        } else if (column.dataType.equalsIgnoreCase("GEOMETRY") || column.dataType.equalsIgnoreCase("GEOGRAPHY")) {
            buffer.append(column.dataType);
        } else {
            throw new FormaterException("not support datatype, column name is '" + column.name + "' datatype is '" + column.dataType + "'");
        }
    }

    /**
     * Writes the right side of a nullability comparison as the values information_schema uses: Y
     * gives 'YES' and N gives 'NO', ignoring case; other text throws NotSupportedException, and a
     * right side that is not a SqlCharExpr fails the cast.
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
     * Writes the source of a DELETE that has no target name. Metadata tokens become derived tables
     * over the catalog with fixed column aliases and, when the source has no alias, a default
     * alias such as AS KSQL_USERTABLES; other names are lower-cased. A null source writes nothing.
     */
    private void FormatDeleteUsing(SqlTableSourceBase tableSource) throws FormaterException {
        if (tableSource == null) {
            return;
        }

        if (tableSource.getClass() == SqlTableSource.class) {

            SqlTableSource simpleTableSource = (SqlTableSource) tableSource;
            String sAlias = "";
            if (simpleTableSource.name.equalsIgnoreCase(Token.USERTABLES.value)) {
                // The user-tables derived table reports table_xtype U for a base table and V for
                // anything else.
                buffer.append("(select table_name, case when table_type = 'BASE TABLE' then 'U' else 'V' end table_xtype from information_schema.tables)");
                sAlias = " AS KSQL_USERTABLES";
            } else if (simpleTableSource.name.equalsIgnoreCase(Token.USERCOLUMNS.value)) {
                buffer.append("(SELECT table_name, column_name, ordinal_position AS column_id, data_type, 0 data_length, NUMERIC_PRECISION DATA_PRECISION, NUMERIC_SCALE DATA_SCALE, IS_NULLABLE AS NULLABLE, COLUMN_DEFAULT AS DATA_DEFAULT FROM information_schema.columns)");
                sAlias = " AS KSQL_USERCOLUMNS";
            } else if (simpleTableSource.name.equalsIgnoreCase(Token.SYSINDEXES.value)) {
                // Indexes come from joining pg_namespace, pg_class and pg_index, limited to the
                // public schema.
                buffer.append("(SELECT bc.relname AS table_name, ic.relname AS index_name FROM pg_namespace n, pg_class bc, pg_class ic, pg_index i WHERE bc.relnamespace = n.oid and i.indrelid = bc.oid and i.indexrelid = ic.oid and n.nspname = 'public')");
                sAlias = " AS KSQL_INDEXES";
            } else if (simpleTableSource.name.equalsIgnoreCase(Token.SYSCONSTRAINTS.value)) {
                buffer.append("(SELECT table_name, CONSTRAINT_NAME, CONSTRAINT_TYPE, NULL AS COLUMN_ID FROM information_schema.table_constraints)");
                sAlias = " AS KSQL_CONSTRAINTS";
            } else {
                String name = simpleTableSource.name.toLowerCase(); // 支持大小写问题，查询时均使用全小写
                buffer.append(name);
            }

            if (simpleTableSource.alias != null && simpleTableSource.alias.length() != 0) {
                buffer.append(" ");
                buffer.append(simpleTableSource.alias.toLowerCase());
            } else {
                buffer.append(sAlias);
            }

            return;
        } else if (tableSource.getClass() == SqlJoinedTableSource.class) {
            // Only an inner join is accepted, written as left using right where condition; any
            // other join type fails. Both sides go through formatTableSource rather than this
            // method.
            SqlJoinedTableSource joinedTable = (SqlJoinedTableSource) tableSource;

            formatTableSource(joinedTable.left);

            switch (joinedTable.joinType) {
                case SqlJoinedTableSource.InnerJoin:
                    buffer.append(" using ");
                    formatTableSource(joinedTable.right);

                    if (joinedTable.condition != null) {
                        buffer.append(" where ");
                        formatExpr(joinedTable.condition);
                    }
                    break;
                default:
                    throw new FormaterException("error");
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
     * Writes expr [NOT] IN (items). When the left side is a metadata column identifier, each
     * character-literal item is lower-cased and mapped through formatChar as in equality, e.g. a
     * table-name token IN ('T_A', 'T_B') gives table_name IN ('t_a', 't_b'); other items are
     * formatted normally.
     */
    @Override
    protected void formatInListExpr(SqlInListExpr expr) throws FormaterException {

        formatExpr(expr.expr);

        if (expr.not) {
            buffer.append(" NOT IN (");
        } else {
            buffer.append(" IN (");
        }

        Iterator iterator = expr.targetList.iterator();
        boolean flag = false;
        while (iterator.hasNext()) {
            if (flag) {
                buffer.append(", ");
            }

            SqlExpr exprItem = (SqlExpr) iterator.next();

            if (expr.expr instanceof SqlIdentifierExpr) {
                String ident = ((SqlIdentifierExpr) expr.expr).value.toUpperCase(Locale.ENGLISH);

                if ((Token.KSQL_COL_NAME.value.equals(ident) //
                        || Token.KSQL_COL_DEFAULT.value.equals(ident)//
                        || Token.KSQL_COL_TABNAME.value.equals(ident)//
                        || Token.INDNAME.value.equals(ident)//
                        || Token.TABNAME.value.equals(ident)//
                        || Token.KSQL_CONS_NAME.value.equals(ident)//
                        || Token.KSQL_CONS_TABNAME.value.equals(ident)//
                        || Token.KSQL_CONS_TYPE.value.equals(ident)//
                )//
                        && exprItem instanceof SqlCharExpr) {

                    formatChar((SqlCharExpr) exprItem, true);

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
