/*
 * Translates parsed KSQL statement and expression trees into SQL Server T-SQL text, appending the
 * output to the inherited buffer field. The format methods share that buffer and write to it in
 * call order. formatSelect rewrites catalog pseudo-columns into system-table columns and adds TOP,
 * hints and collations. For paged queries it inserts a ROW_NUMBER wrapper at the position where
 * the SELECT began. formatMethodInvokeExpr maps function calls name by name, DDL gets SQL Server
 * types, constraints and filegroups, and procedural blocks become DECLARE, cursor and EXEC text.
 * Some steps also change the tree they format, such as select aliases, aggregate arguments and
 * SUBSTRING start indexes.
 */
package kd.bos.ksql.formater;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.ksql.datatype.DataType;
import kd.bos.ksql.dom.AbstractUpdateItem;
import kd.bos.ksql.dom.SqlBlockStmt;
import kd.bos.ksql.dom.SqlColumnDef;
import kd.bos.ksql.dom.SqlDelete;
import kd.bos.ksql.dom.SqlInsert;
import kd.bos.ksql.dom.SqlJoinedTableSource;
import kd.bos.ksql.dom.SqlOrderByItem;
import kd.bos.ksql.dom.SqlSelect;
import kd.bos.ksql.dom.SqlSelectItem;
import kd.bos.ksql.dom.SqlSelectLimit;
import kd.bos.ksql.dom.SqlTableCheck;
import kd.bos.ksql.dom.SqlTableConstraint;
import kd.bos.ksql.dom.SqlTableForeignKey;
import kd.bos.ksql.dom.SqlTablePrimaryKey;
import kd.bos.ksql.dom.SqlTableSource;
import kd.bos.ksql.dom.SqlTableSourceBase;
import kd.bos.ksql.dom.SqlTableUnique;
import kd.bos.ksql.dom.SqlUpdate;
import kd.bos.ksql.dom.SqlUpdateItem;
import kd.bos.ksql.dom.SubQueryUpdateItem;
import kd.bos.ksql.dom.expr.SqlAggregateExpr;
import kd.bos.ksql.dom.expr.SqlBinaryOpExpr;
import kd.bos.ksql.dom.expr.SqlCharExpr;
import kd.bos.ksql.dom.expr.SqlConvertTypeExpr;
import kd.bos.ksql.dom.expr.SqlExpr;
import kd.bos.ksql.dom.expr.SqlIdentifierExpr;
import kd.bos.ksql.dom.expr.SqlInListExpr;
import kd.bos.ksql.dom.expr.SqlIntExpr;
import kd.bos.ksql.dom.expr.SqlMethodInvokeExpr;
import kd.bos.ksql.dom.expr.SqlNCharExpr;
import kd.bos.ksql.dom.expr.SqlNullExpr;
import kd.bos.ksql.dom.stmt.SqlBreakStmt;
import kd.bos.ksql.dom.stmt.SqlCloseStmt;
import kd.bos.ksql.dom.stmt.SqlCommentStmt;
import kd.bos.ksql.dom.stmt.SqlContinueStmt;
import kd.bos.ksql.dom.stmt.SqlCreateIndexStmt;
import kd.bos.ksql.dom.stmt.SqlCreateTableStmt;
import kd.bos.ksql.dom.stmt.SqlCursorLoopStmt;
import kd.bos.ksql.dom.stmt.SqlDeallocateStmt;
import kd.bos.ksql.dom.stmt.SqlDeleteStmt;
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
import kd.bos.ksql.parser.Lexer;
import kd.bos.ksql.parser.Token;
import kd.bos.ksql.util.UUTN;
import kd.bos.util.DisCardUtil;

/**
 * SqlServer 数据库的SQL语句格式化类。
 */
public class MSTransactSQLFormater
        extends TSQLFormater {

    /**
     * Delegates to the one-argument constructor with a null buffer, so the same name and size
     * limits apply; how a null buffer is handled is left to the superclass constructor.
     */
    public MSTransactSQLFormater() {
        this(null);
    }

    /**
     * Sets the per-database limits kept in inherited fields after super(buffer) has stored the
     * buffer: 128 for index, table, constraint and column names, 1023 for the column count and
     * 8000 for the row size. Each assignment replaces whatever value the parent constructor left
     * in that field.
     */
    public MSTransactSQLFormater(StringBuilder buffer) {
        super(buffer);
        this.max_length_of_index_name = 128;
        this.max_length_of_table_name = 128;
        this.max_length_of_constraint_name = 128;
        this.max_length_of_column_name = 128;
        this.max_length_of_column_count = 1023;
        this.max_length_of_row_size = 8000;
    }

    /**
     * Ignores the statement's contents and always emits a fixed catalog query that returns the
     * name column of sys.tables in name order.
     */
    @Override
    protected void formatShowTablesStmt(SqlShowTablesStmt stmt) {

        String sql = "select name FROM sys.tables order by name";

        buffer.append(sql);
    }

    /**
     * Writes the left expression and its IN list in groups of at most 999 values. Groups are
     * joined with OR, or with AND for NOT IN, and the whole predicate is wrapped in parentheses so
     * the joined groups stay one condition. Example: 2500 values give (x IN (v1..v999) OR x IN
     * (v1000..v1998) OR x IN (v1999..v2500)). The left expression is formatted again at the start
     * of every later group.
     */
    protected void formatInListExpr(SqlInListExpr expr)
            throws FormaterException {
        buffer.append("(");

        formatExpr(expr.expr);
        if (expr.not) {
            buffer.append(" NOT IN (");
        } else {
            buffer.append(" IN (");
        }

        Iterator iterator = expr.targetList.iterator();
        boolean flag = false;

        // subCount is the position the current item would take in its group. It starts at 1 and is
        // incremented after each item, so the 1000th item is seen with subCount 1000. That item
        // opens a new group and resets subCount to 1, which the increment then makes 2. As a
        // result, every full group holds 999 values.
        int subCount = 1;
        while (iterator.hasNext()) {
            SqlExpr exprItem = (SqlExpr) iterator.next();
            if (subCount < 1000) {
                if (flag) {
                    buffer.append(", ");
                }

                formatExpr(exprItem);

                flag = true;
            } else {
                // Closes the current group and repeats the left expression with the same operator.
                // NOT IN groups are joined by AND because a value must lie outside every group. IN
                // groups are joined by OR because matching any one group is enough.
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
                subCount = 1;
            }
            subCount++;

        }
        // The first parenthesis closes the value list of the last group and the second closes the
        // one opened at the start. An empty target list still yields (x IN ()).
        buffer.append(")");
        buffer.append(")");
    }


    /**
     * Emits INSERT INTO with the formatted table name, an optional column list, and then either a
     * VALUES list or, when valueList is empty, the subquery written by formatSelectBase. Columns
     * may be identifier expressions or plain strings; any other column object throws
     * FormaterException.
     */
    public void formatInsertStmt(SqlInsertStmt stmt)
            throws FormaterException {
        buffer.append("INSERT INTO ");

        SqlInsert insert = stmt.insert;

        String tableName = formatTableName(insert.tableName);
        buffer.append(tableName);

        if (insert.columnList.isEmpty() == false) {
            buffer.append(" (");

            Iterator iterator = insert.columnList.iterator();
            boolean flag = false;
            // flagKSQL_SEQ marks the current column as a KSQL_SEQ column, compared ignoring case,
            // so that column is left out of the written column list. The flag is reset after every
            // column.
            boolean flagKSQL_SEQ = false;

            while (iterator.hasNext()) {
                Object column = iterator.next();
                if (column instanceof SqlIdentifierExpr) {

                    SqlIdentifierExpr exprColumn = (SqlIdentifierExpr) column;
                    if (exprColumn.value.equalsIgnoreCase("KSQL_SEQ")) {
                        flagKSQL_SEQ = true;
                    }
                    if (!flagKSQL_SEQ) {
                        if (flag) {
                            buffer.append(", ");
                        }
                        buffer.append(exprColumn.value);
                    }

                } else if (column instanceof String) {
                    if (flag) {
                        buffer.append(", ");
                    }

                    String value = (String) column;
                    buffer.append(value);
                } else {
                    throw new FormaterException("unexpect expression: '" + column + "'");
                }

                // flag tells whether a column has already been written, so the next one needs a
                // leading comma. It stays false when a skipped KSQL_SEQ column comes first:
                // columns (KSQL_SEQ, FID, FNAME) are written as (FID, FNAME), with no stray comma.
                flag = (flagKSQL_SEQ == false || flag) ? true : false;

                flagKSQL_SEQ = false;
            }

            buffer.append(")");
        }

        // A non-empty valueList selects the VALUES form; each value goes through formatExpr and
        // the values are comma-separated.
        if (insert.valueList.size() != 0) {
            buffer.append(" VALUES (");

            Iterator iterator = insert.valueList.iterator();
            boolean flag = false;

            while (iterator.hasNext()) {
                if (flag) {
                    buffer.append(", ");
                }

                SqlExpr expr = (SqlExpr) iterator.next();
                formatExpr(expr);

                flag = true;
            }

            buffer.append(")");
        } else {
            // INSERT ... SELECT ...
            buffer.append(" ");
            formatSelectBase(stmt.insert.subQuery);
        }
    }

    /**
     * Builds one SELECT in this order: prefix, DISTINCT, TOP, the select list with pseudo-columns
     * mapped, INTO, the paging ROW_NUMBER column, FROM, WHERE with catalog filters, GROUP BY,
     * HAVING, ORDER BY and OPTION hints. Two cases reshape the text. A DISTINCT with a Chinese
     * ORDER BY wraps the list in a derived table. A limit with a non-zero offset wraps the whole
     * query in an outer SELECT filtered on row_num. The tree is changed along the way: null
     * aliases are filled in and aggregate arguments are renamed.
     */
    @Override
    protected void formatSelect(SqlSelect select)
            throws FormaterException {

        Map optionMap = select.getOptionMapDirect();

        String select_prefix = "SELECT ";
        // selectStart records where this SELECT begins in a buffer that may already hold earlier
        // text, such as an enclosing statement. The paging code uses it both to read the select
        // list back and to insert the outer wrapper in front of the query, leaving that earlier
        // text outside.
        int selectStart = buffer.length();
        buffer.append(select_prefix);

        // chineseDistinct is true only for a DISTINCT query whose non-empty ORDER BY is accepted
        // by checkHaveChineseOrderBy. In that case DISTINCT applies to an outer SELECT *, and the
        // ordered query moves into a derived table.
        boolean chineseDistinct = false;
        if (select.distinct == 1) {
            if (select.orderBy.size() != 0) {
                chineseDistinct = this.checkHaveChineseOrderBy(select.orderBy);
            }
        }
        // selectItemAliasMap is cleared on every call and rebuilt only when
        // checkHaveChineseOrderBy accepts the ORDER BY. It maps each upper-cased non-empty alias
        // to its select expression, so that formatSelectOrderBy can order by the expression
        // itself. formatSelectOrderBy reads this map, so it has to run after this step.
        select.selectItemAliasMap = null;
        if (this.checkHaveChineseOrderBy(select.orderBy)) {
            select.selectItemAliasMap = new HashMap<String, SqlExpr>();
            Iterator iter = select.selectList.iterator();
            while (iter.hasNext()) {
                SqlSelectItem selectItem = (SqlSelectItem) iter.next();
                if (selectItem.alias != null && selectItem.alias.length() > 0) {
                    select.selectItemAliasMap.put(selectItem.alias.toUpperCase(), selectItem.expr);
                }
            }
        }

        formatSelectDistinct(select);
        // TOP is written only for a limit without an offset, right after DISTINCT. With a non-zero
        // offset, the rows are picked through the row_num range instead.
        if (select.limit != null && select.limit.offset == 0) {
            formatSelectLimit(select);
        }

        // In the Chinese DISTINCT case, the DISTINCT and TOP already written belong to the outer
        // SELECT *, and so does INTO. The real list follows inside FROM ( SELECT TOP 2147483647
        // ...). SQL Server rejects ORDER BY in a derived table that has no TOP, so
        // Integer.MAX_VALUE serves as a row count that does not restrict the result.
        if (chineseDistinct) {
            buffer.append("* ");
            formatSelectInto(select);
            buffer.append("FROM ( SELECT TOP ").append(Integer.MAX_VALUE).append(" ");
        }


        Iterator iterator = select.selectList.iterator();
        boolean flag = false;
        // These flags record which kinds of catalog pseudo-columns appear in the list: table,
        // index or constraint ones. formatSelectCondition turns the table and index flags into
        // extra WHERE filters.
        boolean sysTableFlag = false;
        boolean sysIndexFlag = false;
        boolean sysConstraintFlag = false;
        while (iterator.hasNext()) {
            if (flag) {
                buffer.append(", ");
            }

            SqlSelectItem item = (SqlSelectItem) iterator.next();
            //Token.KSQL_COL_NAME.value     alias
            //Token.KSQL_COL_DEFAULT.value  alias
            //Token.KSQL_COL_NULLABLE.value alias
            //Token.KSQL_COL_TABNAME.value  alias
            if (item.expr instanceof SqlIdentifierExpr) {
                // First pass over an identifier item: a known pseudo-column with a null alias gets
                // the token's own value as its alias, so the generated system-table column still
                // appears under the KSQL name. This writes into the item, so the tree keeps the
                // alias afterwards. An item whose alias is empty but non-null keeps that alias and
                // is printed by the unaliased branch below.
                if (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.KSQL_COL_NAME.value)) {
                    if (item.alias == null) {
                        item.alias = Token.KSQL_COL_NAME.value;
                    }
                } else if (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.KSQL_COL_DEFAULT.value)) {
                    if (item.alias == null) {
                        item.alias = Token.KSQL_COL_DEFAULT.value;
                    }
                } else if (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.KSQL_COL_NULLABLE.value)) {
                    if (item.alias == null) {
                        item.alias = Token.KSQL_COL_NULLABLE.value;
                    }
                } else if (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.KSQL_COL_TABNAME.value)) {
                    if (item.alias == null) {
                        item.alias = Token.KSQL_COL_TABNAME.value;
                    }
                } else if (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.KSQL_COL_LENGTH.value)) {
                    if (item.alias == null) {
                        item.alias = Token.KSQL_COL_LENGTH.value;
                    }
                } else if (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.KSQL_COL_TYPE.value)) {
                    if (item.alias == null) {
                        item.alias = Token.KSQL_COL_TYPE.value;
                    }
                } else if (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.TABNAME.value)) {
                    // Only the table, index and constraint pseudo-columns set a flag here, and
                    // only when the alias was null; an explicit alias sets the same flags in the
                    // aliased branch further down.
                    if (item.alias == null) {
                        sysTableFlag = true;
                        item.alias = Token.TABNAME.value;
                    }
                } else if (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.KSQL_CREATETIME.value)) {
                    if (item.alias == null) {
                        sysTableFlag = true;
                        item.alias = Token.KSQL_CREATETIME.value;
                    }
                } else if (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.INDNAME.value)) {
                    if (item.alias == null) {
                        sysIndexFlag = true;
                        item.alias = Token.INDNAME.value;
                    }
                } else if (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.KSQL_CONS_NAME.value)) {
                    if (item.alias == null) {
                        sysConstraintFlag = true;
                        item.alias = Token.KSQL_CONS_NAME.value;
                    }
                } else if (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.KSQL_CONS_TABNAME.value)) {
                    if (item.alias == null) {
                        sysConstraintFlag = true;
                        item.alias = Token.KSQL_CONS_TABNAME.value;
                    }
                } else if (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.KSQL_CONS_TYPE.value)) {
                    if (item.alias == null) {
                        sysConstraintFlag = true;
                        item.alias = Token.KSQL_CONS_TYPE.value;
                    }
                }
            } else if (item.expr instanceof SqlAggregateExpr) {
                // Arguments of an aggregate such as COUNT over a pseudo-column are renamed in
                // place to the system-table column, setting the same flags. Aggregate arguments
                // never pass through the alias branches below, so this is the only place where
                // they are mapped. KSQL_COL_LENGTH and KSQL_COL_TYPE arguments are not renamed
                // here.
                List TparamList = ((SqlAggregateExpr) item.expr).paramList;
                Iterator paramListItor = TparamList.iterator();
                while (paramListItor.hasNext()) {
                    SqlExpr param = (SqlExpr) paramListItor.next();
                    if (param instanceof SqlIdentifierExpr) {
                        if (((SqlIdentifierExpr) param).value.equalsIgnoreCase(Token.KSQL_COL_NAME.value)) {
                            ((SqlIdentifierExpr) param).value = "syscol.name";
                        } else if (((SqlIdentifierExpr) param).value.equalsIgnoreCase(Token.KSQL_COL_DEFAULT.value)) {
                            ((SqlIdentifierExpr) param).value = "cdefault";
                        } else if (((SqlIdentifierExpr) param).value.equalsIgnoreCase(Token.KSQL_COL_NULLABLE.value)) {
                            ((SqlIdentifierExpr) param).value = "isnullable";
                        } else if (((SqlIdentifierExpr) param).value.equalsIgnoreCase(Token.KSQL_COL_TABNAME.value)) {
                            ((SqlIdentifierExpr) param).value = "sysobj.name";
                        } else if (((SqlIdentifierExpr) param).value.equalsIgnoreCase(Token.TABNAME.value)) {
                            sysTableFlag = true;
                            ((SqlIdentifierExpr) param).value = "sysobj.name";
                        } else if (((SqlIdentifierExpr) param).value.equalsIgnoreCase(Token.KSQL_CREATETIME.value)) {
                            sysTableFlag = true;
                            ((SqlIdentifierExpr) param).value = "sysobj.crdate";
                        } else if (((SqlIdentifierExpr) param).value.equalsIgnoreCase(Token.INDNAME.value)) {
                            sysIndexFlag = true;
                            ((SqlIdentifierExpr) param).value = "name";
                        } else if (((SqlIdentifierExpr) param).value.equalsIgnoreCase(Token.KSQL_CONS_NAME.value)) {
                            sysConstraintFlag = true;
                            ((SqlIdentifierExpr) param).value = "const_obj.name";
                        } else if (((SqlIdentifierExpr) param).value.equalsIgnoreCase(Token.KSQL_CONS_TABNAME.value)) {
                            sysConstraintFlag = true;
                            ((SqlIdentifierExpr) param).value = "table_obj.name";
                        } else if (((SqlIdentifierExpr) param).value.equalsIgnoreCase(Token.KSQL_CONS_TYPE.value)) {
                            sysConstraintFlag = true;
                            ((SqlIdentifierExpr) param).value = "case const_obj.xtype when 'PK' then 'P' when 'UQ' then 'U' else const_obj.xtype end";
                        }
                    }
                }

            }
            // Aliased items: a pseudo-column is printed as a fresh identifier holding the
            // system-table column, so the item's own expression is left unchanged, and the
            // upper-cased alias follows. For example, a TABNAME item with a null alias comes out
            // as sysobj.name followed by the upper-cased TABNAME token value, and it sets
            // sysTableFlag.
            if (item.alias != null && item.alias.length() != 0) {
                if (item.expr instanceof SqlIdentifierExpr) {

                    if (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.KSQL_COL_NAME.value)) {
                        SqlIdentifierExpr columnNameExpr = new SqlIdentifierExpr();
                        columnNameExpr.value = "syscol.name";
                        formatExpr(columnNameExpr, true);
                    } else if (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.KSQL_COL_DEFAULT.value)) {
                        SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
                        tableNameExpr.value = "cdefault";
                        formatExpr(tableNameExpr, true);
                    } else if (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.KSQL_COL_TABNAME.value)) {
                        SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
                        tableNameExpr.value = "sysobj.name";
                        formatExpr(tableNameExpr, true);
                    } else if (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.KSQL_COL_NULLABLE.value)) {
                        SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
                        tableNameExpr.value = "isnullable";
                        formatExpr(tableNameExpr, true);
                    } else if (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.TABNAME.value)) {
                        SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
                        sysTableFlag = true;
                        tableNameExpr.value = "sysobj.name";
                        formatExpr(tableNameExpr, true);
                    } else if (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.KSQL_CREATETIME.value)) {
                        SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
                        sysTableFlag = true;
                        tableNameExpr.value = "sysobj.crdate";
                        formatExpr(tableNameExpr, true);
                    } else if (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.INDNAME.value)) {
                        SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
                        sysIndexFlag = true;
                        tableNameExpr.value = "name";
                        formatExpr(tableNameExpr, true);
                    } else if (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.KSQL_CONS_NAME.value)) {
                        SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
                        sysConstraintFlag = true;
                        tableNameExpr.value = "const_obj.name";
                        formatExpr(tableNameExpr, true);
                    } else if (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.KSQL_CONS_TABNAME.value)) {
                        SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
                        sysConstraintFlag = true;
                        tableNameExpr.value = "table_obj.name";
                        formatExpr(tableNameExpr, true);
                    } else if (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.KSQL_CONS_TYPE.value)) {
                        SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
                        sysConstraintFlag = true;
                        tableNameExpr.value = "case const_obj.xtype when 'PK' then 'P' when 'UQ' then 'U' else const_obj.xtype end";
                        formatExpr(tableNameExpr, true);
                    } else {
                        formatExpr(item.expr, true);
                    }
                } else {
                    formatExpr(item.expr, true);
                }
                // String literals get a case-sensitive Chinese collation before the alias. This
                // step runs only for aliased items, so an unaliased literal gets no COLLATE.
                if (item.expr instanceof SqlCharExpr || item.expr instanceof SqlNCharExpr) {
                    buffer.append(" COLLATE Chinese_PRC_CS_AS");
                }

                buffer.append(" ");

                // The alias is written upper-cased, so a select of FID fid yields the column name
                // FID. The paging wrapper later reads this upper-cased form back.
                buffer.append(item.alias.toUpperCase());
            } else {
                // Unaliased items use the same pseudo-column mapping but set no flags. Null
                // aliases were already filled in above, so this branch sees a pseudo-column only
                // when its alias is an empty string. For such items no catalog WHERE filter is
                // added.
                if (item.expr instanceof SqlIdentifierExpr) {
                    if (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.KSQL_COL_NAME.value)) {
                        SqlIdentifierExpr columnNameExpr = new SqlIdentifierExpr();
                        columnNameExpr.value = "syscol.name";
                        formatExpr(columnNameExpr, false);
                    } else if (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.KSQL_COL_DEFAULT.value)) {
                        SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
                        tableNameExpr.value = "cdefault";
                        formatExpr(tableNameExpr, false);
                    } else if (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.KSQL_COL_NULLABLE.value)) {
                        SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
                        tableNameExpr.value = "isnullable";
                        formatExpr(tableNameExpr, false);
                    } else if (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.KSQL_COL_TABNAME.value)) {
                        SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
                        tableNameExpr.value = "sysobj.name";
                        formatExpr(tableNameExpr, false);
                    } else if (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.TABNAME.value)) {
                        SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
                        tableNameExpr.value = "sysobj.name";
                        formatExpr(tableNameExpr, false);
                    } else if (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.KSQL_CREATETIME.value)) {
                        SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
                        tableNameExpr.value = "sysobj.crdate";
                        formatExpr(tableNameExpr, false);
                    } else if (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.INDNAME.value)) {
                        SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
                        tableNameExpr.value = "name";
                        formatExpr(tableNameExpr, false);
                    } else if (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.KSQL_CONS_NAME.value)) {
                        SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
                        tableNameExpr.value = "const_obj.name";
                        formatExpr(tableNameExpr, false);
                    } else if (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.KSQL_CONS_TABNAME.value)) {
                        SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
                        tableNameExpr.value = "table_obj.name";
                        formatExpr(tableNameExpr, false);
                    } else if (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.KSQL_CONS_TYPE.value)) {
                        SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
                        tableNameExpr.value = "case const_obj.xtype when 'PK' then 'P' when 'UQ' then 'U' else const_obj.xtype end";
                        formatExpr(tableNameExpr, false);
                    } else {
                        formatExpr(item.expr, false);
                    }
                } else {
                    formatExpr(item.expr, false);
                }
            }
            flag = true;
        }

        String selectFields = null;
        if (select.limit != null && select.limit.offset != 0) {
            // Captures the select list text just written. This happens before INTO and before the
            // row_num column are appended, so the names taken for the outer query never include
            // row_num. The substring is measured from where this SELECT began.
            selectFields = buffer.substring(selectStart + select_prefix.length());
        }

        // Outside the Chinese DISTINCT case, INTO follows the select list; in that case it was
        // already written for the outer query.
        if (!chineseDistinct) {
            formatSelectInto(select);
        }

        // For paged queries formatSelectOrderBy runs here, before FROM, and writes its ordering
        // inside ROW_NUMBER() over(...) as an extra row_num column of the list. The ORDER BY at
        // the end of the query is then skipped, so the ordering is written only once.
        if (select.limit != null && select.limit.offset != 0) {
            formatSelectOrderBy(select);
        }

        formatSelectTabSrc(select);

        // The flags collected from the select list decide which catalog filter is placed in front
        // of the WHERE condition.
        formatSelectCondition(select, sysTableFlag, sysIndexFlag, sysConstraintFlag);

        // A hierarchical query clause is rejected only after FROM and WHERE have been written, so
        // the buffer already holds partial text when the exception is thrown.
        if (select.hierarchicalQueryClause != null) {
            throw new FormaterException("NOT SUPPORT hierarchicalQueryClause");
        }

        formatSelectGroupBy(select);
        formatSelectHaving(select);

        if (select.limit == null || select.limit.offset == 0) {
            formatSelectOrderBy(select);
        }


        // Query hints come from the option map. Keys are matched ignoring case and written in a
        // fixed spelling. ORDERED is written as FORCE ORDER, FAST and MAXDOP take the entry's
        // value as their argument, and any key not listed is left out. Example: a single entry
        // MAXDOP=4 gives OPTION ( MAXDOP 4).
        if (optionMap != null && optionMap.size() != 0) {
            buffer.append(" OPTION (");
            Iterator iter = optionMap.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry) iter.next();
                String key = (String) entry.getKey();
                if ("HASH GROUP".equalsIgnoreCase(key)) {
                    buffer.append(" HASH GROUP");
                } else if ("ORDER GROUP".equalsIgnoreCase(key)) {
                    buffer.append(" ORDER GROUP");
                } else if ("CONCAT UNION".equalsIgnoreCase(key)) {
                    buffer.append(" CONCAT UNION");
                } else if ("HASH UNION".equalsIgnoreCase(key)) {
                    buffer.append(" HASH UNION");
                } else if ("MERGE UNION".equalsIgnoreCase(key)) {
                    buffer.append(" MERGE UNION");
                } else if ("LOOP JOIN".equalsIgnoreCase(key)) {
                    buffer.append(" LOOP JOIN");
                } else if ("MERGE JOIN".equalsIgnoreCase(key)) {
                    buffer.append(" MERGE JOIN");
                } else if ("HASH JOIN".equalsIgnoreCase(key)) {
                    buffer.append(" HASH JOIN");
                } else if ("FAST".equalsIgnoreCase(key)) {
                    buffer.append(" FAST ").append(entry.getValue());
                } else if ("FASTFIRSTROW".equalsIgnoreCase(key)) {
                    buffer.append(" FASTFIRSTROW");
                } else if ("FORCE ORDER".equalsIgnoreCase(key) || "ORDERED".equalsIgnoreCase(key)) {
                    buffer.append(" FORCE ORDER");
                } else if ("MAXDOP".equalsIgnoreCase(key)) {
                    buffer.append(" MAXDOP ").append(entry.getValue());
                } else if ("ROBUST PLAN".equalsIgnoreCase(key)) {
                    buffer.append(" ROBUST PLAN");
                } else if ("KEEP PLAN".equalsIgnoreCase(key)) {
                    buffer.append(" KEEP PLAN");
                } else if ("KEEPFIXED PLAN".equalsIgnoreCase(key)) {
                    buffer.append(" KEEPFIXED PLAN");
                } else if ("EXPAND VIEWS".equalsIgnoreCase(key)) {
                    buffer.append(" EXPAND VIEWS");
                }
            }
            buffer.append(")");
        }

        // Closes the derived table opened for the Chinese DISTINCT case and names it with the text
        // of a new UUTN instance, because SQL Server needs an alias on every derived table.
        if (chineseDistinct) {
            buffer.append(") ");
            buffer.append(new UUTN().toString());
        }

        // Paging example: offset 20, rowCount 10 and select list A, B X. The inner query is SELECT
        // A, B X, ROW_NUMBER() over(...) as row_num FROM .... The outer query is SELECT
        // rownum_t.A,rownum_t.X FROM (...) rownum_t WHERE rownum_t.row_num BETWEEN 21 AND 30. The
        // outer names come from getSelectFieldAlias applied to the text captured earlier.
        if (select.limit != null && select.limit.offset != 0) {
            // wrap the query and filter on the generated row_num column
            StringBuilder outerSelect = new StringBuilder(256);
            outerSelect.append("SELECT ");
            List<String> selectFieldAlias = getSelectFieldAlias(selectFields);
            for (int i = 0, n = selectFieldAlias.size(); i < n; i++) {
                if (i > 0) {
                    outerSelect.append(',');
                }
                outerSelect.append("rownum_t.").append(selectFieldAlias.get(i));
            }
            outerSelect.append(" FROM (");
            // The wrapper is inserted where this select began, so text written before it stays
            // outside.
            buffer.insert(selectStart, outerSelect.toString());

            buffer.append(") rownum_t WHERE rownum_t.row_num BETWEEN ").append(select.limit.offset + 1);
            buffer.append(" AND ").append(select.limit.rowCount + select.limit.offset);
        }
    }

    /**
     * Lists the output name of each select item by lexing the captured select-list text. A token
     * is taken when the next token is a comma or the end of input, so it is the last token of an
     * item: the alias if there is one, otherwise the column. For FID, FNAME NAME it returns FID
     * and NAME. Text with no tokens gives an empty list.
     */
    private List<String> getSelectFieldAlias(String selectFields) {
        List<String> ret = new ArrayList<String>(16);
        Lexer lexer = new Lexer(selectFields, true);
        try {
            // token type 12 marks the end of input
            for (Token t1 = lexer.next(), t2; t1.type != Token.EOF; t1 = t2) {
                t2 = lexer.next();
                if (t2.type == Token.EOF) {
                    ret.add(unwrapSelectFieldAlias(t1.getOrgValue()));
                    return ret;
                } else if (",".equals(t2.getOrgValue())) {
                    ret.add(unwrapSelectFieldAlias(t1.getOrgValue()));
                }
            }
        } catch (Exception e) {
            // Any lexer failure is rethrown as an unchecked RuntimeException, not as
            // FormaterException, so callers of formatSelect see paging parse errors in that form.
            throw new RuntimeException("parse select field alias error", e);
        }
        return ret;
    }

    /**
     * Prepares a name for use after rownum_t. A double-quoted name is kept as it is. A name
     * containing a dot is put in brackets so that the dot becomes part of a single identifier. Any
     * other name is only trimmed. The quote test runs on the untrimmed text and comes first, so a
     * quoted name with a dot is not bracketed.
     */
    private String unwrapSelectFieldAlias(String fieldAlias) {
        if (fieldAlias.startsWith("\"") && fieldAlias.endsWith("\"")) {
            return fieldAlias.trim();
        } else if (fieldAlias.indexOf('.') >= 0) {
            return '[' + fieldAlias.trim() + ']';
        } else {
            return fieldAlias.trim();
        }
    }

    /**
     * Writes TOP n, adding PERCENT when the limit type is SqlSelectLimit.Percent. formatSelect
     * calls it only when the offset is 0, directly after DISTINCT, which is where T-SQL expects
     * TOP.
     */
    private void formatSelectLimit(SqlSelect select) {
        if (select.limit != null) {
            buffer.append("TOP ");

            buffer.append(select.limit.rowCount);
            buffer.append(" ");

            if (select.limit.type == SqlSelectLimit.Percent) {
                buffer.append("PERCENT ");
            }
        }
    }


    /**
     * distinct is a small code: 1 writes DISTINCT, 0 writes nothing, and any other value throws
     * before anything is appended for it.
     */
    private void formatSelectDistinct(SqlSelect select)
            throws FormaterException {

        if (select.distinct == 1) {
            buffer.append("DISTINCT ");
        } else if (select.distinct == 0) {
            // 0 ==> SELECT ALL
            DisCardUtil.discard();
        } else {
            throw new FormaterException("unexpect distinct option.");
        }
    }

    /**
     * Writes INTO with the target passed through formatTableName, so a GZT-prefixed target becomes
     * a ## table.
     */
    private void formatSelectInto(SqlSelect select) {
        if (select.into != null) {
            buffer.append(" INTO ");

            buffer.append(formatTableName(select.into.new_table));
        }
    }

    /**
     * FROM is written only when the query has a table source; a select of constants has none and
     * ends its FROM part here.
     */
    private void formatSelectTabSrc(SqlSelect select)
            throws FormaterException {

        if (select.tableSource != null) {
            buffer.append(" FROM ");

            formatTableSource(select.tableSource);
        }
    }

    //是否是系统表查询,是否是查询索引，是否是查询约束
    private void formatSelectCondition(SqlSelect select, boolean sysTableFlag, boolean sysIndexFlag, boolean sysConstraintFlag)
            throws FormaterException {

        // The flags are tested in the order table, index, constraint, so at most one filter is
        // added even when several flags are set. With a condition, the filter is joined to it by
        // AND: WHERE (XTYPE='U' OR XTYPE='V') AND <condition>. Without a condition, the filter
        // alone becomes the WHERE clause. The constraint case adds no text in either branch.
        if (select.condition != null) {
            buffer.append(" WHERE ");
            if (sysTableFlag) {
                buffer.append("(XTYPE='U' OR XTYPE='V') AND ");
            } else if (sysIndexFlag) {
                buffer.append("INDID >0 AND INDID <255 AND ");
            } else if (sysConstraintFlag) {
                buffer.append("");
            }

            formatExpr(select.condition);
        } else {
            if (sysTableFlag) {
                buffer.append(" WHERE (XTYPE='U' OR XTYPE='V')");
            } else if (sysIndexFlag) {
                buffer.append(" WHERE INDID >0 AND INDID <255");
            } else if (sysConstraintFlag) {
                buffer.append("");
            }
        }
    }

    /**
     * GROUP BY items are comma-joined in list order. WITH ROLLUP follows only when hasWithRollUp
     * is set and there is at least one item, because the whole clause is skipped for an empty
     * list.
     */
    private void formatSelectGroupBy(SqlSelect select)
            throws FormaterException {

        if (select.groupBy.size() != 0) {
            buffer.append(" GROUP BY ");

            boolean flag = false;
            Iterator iterator = select.groupBy.iterator();

            while (iterator.hasNext()) {
                if (flag) {
                    buffer.append(", ");
                }

                SqlExpr expr = (SqlExpr) iterator.next();

                formatExpr(expr);

                flag = true;
            }

            if (select.hasWithRollUp) {
                buffer.append(" WITH ROLLUP");
            }
        }
    }

    /**
     * HAVING is written only for a non-null having expression, and it always follows GROUP BY in
     * the output.
     */
    private void formatSelectHaving(SqlSelect select)
            throws FormaterException {

        if (select.having != null) {
            buffer.append(" HAVING ");

            formatExpr(select.having);
        }
    }

    /**
     * Writes the ORDER BY items or, for paged queries, the ROW_NUMBER column. With a non-zero
     * offset, the items are wrapped as , ROW_NUMBER() over( ORDER BY ...) as row_num. That text
     * ends up in the select list because formatSelect calls this method before FROM in that case.
     */
    private void formatSelectOrderBy(SqlSelect select)
            throws FormaterException {

        if (select.orderBy.size() != 0) {
            if (select.limit != null && select.limit.offset != 0) {
                buffer.append(", ROW_NUMBER() over(");
            }

            buffer.append(" ORDER BY ");

            boolean flag = false;
            SqlOrderByItem orderByIterm = null;
            Iterator iterator = select.orderBy.iterator();

            while (iterator.hasNext()) {
                if (flag) {
                    buffer.append(", ");
                }

                orderByIterm = (SqlOrderByItem) iterator.next();

                SqlExpr expr = orderByIterm.expr;

                // A chineseOrderByMode of -1 means plain ordering. Otherwise, an identifier that
                // names a select alias is replaced by the aliased expression, but only when that
                // expression is an identifier or a binary operation; other kinds keep the alias.
                // Example: ORDER BY NAME with select item FNAME NAME and mode 2 gives ORDER BY
                // FNAME COLLATE Chinese_PRC_CI_AS ASC. The lookup uses the map that formatSelect
                // builds.
                if (orderByIterm.chineseOrderByMode != -1) {
                    if (orderByIterm.expr instanceof SqlIdentifierExpr) {
                        String ident = ((SqlIdentifierExpr) orderByIterm.expr).value.toUpperCase();
                        if (select.selectItemAliasMap.containsKey(ident)) {
                            expr = (SqlExpr) select.selectItemAliasMap.get(ident);
                            if (!(expr instanceof SqlIdentifierExpr) && !(expr instanceof SqlBinaryOpExpr)) {
                                expr = orderByIterm.expr;
                            }
                        }
                    }
                }

                formatExpr(expr);

                // Mode 2 appends the Chinese_PRC case-insensitive collation and mode 3 its
                // stroke-ordered variant. Mode 4 and any other value append no collation.
                if (orderByIterm.chineseOrderByMode != -1) {
                    if (orderByIterm.chineseOrderByMode == 2) {
                        buffer.append(" COLLATE ");
                        buffer.append("Chinese_PRC_CI_AS");
                    } else if (orderByIterm.chineseOrderByMode == 3) {
                        buffer.append(" COLLATE ");
                        buffer.append("Chinese_PRC_STROKE_CI_AS");
                    } else if (orderByIterm.chineseOrderByMode == 4) {
                        DisCardUtil.discard();
                    }
                }

                // Mode 0 is written as ASC; every other value is written as DESC.
                if (orderByIterm.mode == 0) {
                    buffer.append(" ASC");
                } else {
                    buffer.append(" DESC");
                }
                flag = true;
            }

            if (select.limit != null && select.limit.offset != 0) {
                buffer.append(") as row_num ");
            }
        } else {
            // Paging without ORDER BY still needs an ordering for ROW_NUMBER, so rows are numbered
            // by the FID of the leftmost table. The loop follows the left side of joined sources
            // until it reaches a plain one. With alias T this gives , ROW_NUMBER() over(ORDER BY
            // T.FID ASC) as row_num; without an alias the column is left unqualified.
            if (select.limit != null && select.limit.offset != 0) {
                // number rows by FID of the leftmost table source
                SqlTableSourceBase source = select.tableSource;
                while (source != null) {
                    if (source instanceof SqlJoinedTableSource)
                        source = ((SqlJoinedTableSource) source).left;
                    else
                        break;
                }
                String prefix = source.getOrgAlias();
                if (prefix != null)
                    buffer.append(", ROW_NUMBER() over(ORDER BY ").append(prefix).append(".FID ASC) as row_num ");
                else
                    buffer.append(", ROW_NUMBER() over(ORDER BY FID ASC) as row_num ");
            }
        }
    }

    /**
     * Emits a fixed catalog query over syscolumns joined to systypes on xusertype, returning name,
     * type, length, precision, scale, nullability and table name per column in colorder. With a
     * table name, the rows are limited to that object. The name first passes through
     * formatTableName, so GZT names get the ## prefix, and is then placed inside single quotes.
     */
    @Override
    protected void formatShowColumnsStmt(SqlShowColumnsStmt stmt) {
        String tableName = stmt.tableName;
        String sql;
        if (tableName == null || tableName.length() == 0) {
            sql = "select a.name COLUMN_NAME, b.name DATA_TYPE, a.length DEFAULT_LENGTH, a.prec DATA_PRECISION, a.scale DATA_SCALE, a.isnullable NULLABLE, object_name(a.id)" +
                    " as TABLE_NAME from syscolumns a inner join systypes b on a.xusertype = b.xusertype order by colorder";
        } else {
            sql = "select a.name COLUMN_NAME, b.name DATA_TYPE, a.length DEFAULT_LENGTH, a.prec DATA_PRECISION, a.scale DATA_SCALE, a.isnullable NULLABLE, object_name(a.id)" +
                    " as TABLE_NAME from syscolumns a inner join systypes b on a.xusertype = b.xusertype where object_name(a.id) = '"
                    + formatTableName(stmt.tableName) + "' order by colorder";
        }

        buffer.append(sql);
    }

    /**
     * Adjusts a table name for SQL Server. Names starting with GZT get the ## prefix, which T-SQL
     * uses for global temporary tables. Names containing a space are put in brackets. The prefix
     * is added first, so GZT A becomes [##GZT A]. The GZT test is case-sensitive. A null or empty
     * name throws IllegalArgumentException.
     */
    @Override
    protected String formatTableName(String tableName) {
        if (tableName != null && tableName.length() > 0) {
            if (tableName.startsWith("GZT")) {
                tableName = "##" + tableName;
            }
            if (tableName.indexOf(" ") >= 0) {
                tableName = "[" + tableName + "]";
            }
        } else {
            String msg = "\"tableName\" is empty!";
            throw new IllegalArgumentException(msg);
        }
        return tableName;
    }

    /**
     * Runs validateCreateTableStmt first, then writes CREATE TABLE name ( columns ) and an
     * optional ON clause. Column definitions are comma-joined, and formatTableConstraintList is
     * called with the constraint list right after the last column, inside the parentheses.
     */
    protected void formatCreateTableStmt(SqlCreateTableStmt stmt)
            throws FormaterException {
        validateCreateTableStmt(stmt);

        buffer.append("CREATE TABLE");
        buffer.append(" ");
        buffer.append(formatTableName(stmt.name));
        buffer.append(" ");

        buffer.append("(");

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

        // constraint
        formatTableConstraintList(stmt.constraintList);

        buffer.append(")");

        // ON tablespace
        String ts = null;
        // A temporary table, as decided by UUTN.isTempTable, uses the temp table space from
        // options when options exist. If that value is null, the statement's own tableSpace is
        // used instead. formatTableSpace writes nothing when the chosen value is empty.
        if (UUTN.isTempTable(stmt.name) && options != null) {
            // 临时表
            ts = options.getTempTableSpace();
        }
        if (ts == null) {
            ts = stmt.tableSpace;
        }
        formatTableSpace(ts);
    }

    /**
     * Writes one table constraint: an optional CONSTRAINT name, checked by validConstraintName,
     * then PRIMARY KEY, UNIQUE, FOREIGN KEY ... REFERENCES or CHECK. Columns are plain strings
     * joined by commas. Any other constraint class throws FormaterException.
     */
    protected void formatTableConstraint(SqlTableConstraint constraint)
            throws FormaterException {
        validConstraintName(constraint.name);

        if (constraint.name != null && constraint.name.length() != 0) {
            buffer.append("CONSTRAINT ");
            buffer.append(constraint.name);
        }

        if (constraint instanceof SqlTablePrimaryKey) {
            SqlTablePrimaryKey primaryKey = (SqlTablePrimaryKey) constraint;

            // SQL Server makes a primary key clustered and a unique constraint nonclustered unless
            // told otherwise, so only the opposite choice is spelled out. NONCLUSTERED is written
            // for a primary key that is not clustered, and CLUSTERED for a clustered unique
            // constraint.
            if (primaryKey.clustered) {
                buffer.append(" PRIMARY KEY (");
            } else {
                buffer.append(" PRIMARY KEY NONCLUSTERED (");
            }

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

            // for references
            buffer.append(" REFERENCES ");
            // The referenced table name is appended as given, without formatTableName, so no ##
            // prefix or brackets are added to it.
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

            formatExpr(check.expr, false);

            buffer.append(")");
        } else {
            throw new FormaterException("not support constraint:" + constraint);
        }
    }

    /**
     * Writes ON followed by the given table space, which is T-SQL's filegroup placement; a null or
     * empty name writes nothing. The method is final, so subclasses keep this behaviour.
     */
    protected final void formatTableSpace(String tableSpace) {
        if (tableSpace != null && tableSpace.length() > 0) {
            buffer.append(" ON ").append(tableSpace);
        }
    }

    /**
     * Writes one column in this order: the name (bracketed when it contains a space), the SQL
     * Server type, nullability, DEFAULT, IDENTITY, CONSTRAINT name, PRIMARY KEY, UNIQUE and CHECK.
     * The constraint name has to come before the PRIMARY KEY, UNIQUE or CHECK it names, as the
     * T-SQL column syntax requires.
     */
    protected void formatColumnDef(SqlColumnDef column)
            throws FormaterException {
        if (column.name.indexOf(" ") >= 0) {
            buffer.append("[");
            buffer.append(column.name);
            buffer.append("] ");
        } else {
            buffer.append(column.name);
            buffer.append(" ");
        }

        // Type names are compared ignoring case and written in upper case. Length, or precision
        // and scale, are taken from the column. BLOB, CLOB and NCLOB become IMAGE, TEXT and NTEXT,
        // and an unknown type is copied as written. Character types call formatColumnCollate,
        // which adds nothing to the output.
        if (column.dataType.equalsIgnoreCase("BIGINT")) {
            buffer.append("BIGINT");
        } else if (column.dataType.equalsIgnoreCase("BINARY")) {
            buffer.append("BINARY (");
            buffer.append(column.length);
            buffer.append(")");
        } else if (column.dataType.equalsIgnoreCase("BIT")) {
            buffer.append("BIT");
        } else if (column.dataType.equalsIgnoreCase("CHAR")) {
            buffer.append("CHAR (");
            buffer.append(column.length);
            buffer.append(")");

            formatColumnCollate(column);
        } else if (column.dataType.equalsIgnoreCase("DATETIME")) {
            buffer.append("DATETIME");
        } else if (column.dataType.equalsIgnoreCase("DECIMAL")) {
            buffer.append("DECIMAL (");
            buffer.append(column.precision);
            buffer.append(", ");
            buffer.append(column.scale);
            buffer.append(")");
        } else if (column.dataType.equalsIgnoreCase("FLOAT")) {
            buffer.append("FLOAT");
        } else if (column.dataType.equalsIgnoreCase("IMAGE")) {
            buffer.append("IMAGE");
        } else if (column.dataType.equalsIgnoreCase("INT") && !column.autoIncrement) {
            buffer.append("INT");
        } else if (column.dataType.equalsIgnoreCase("MONEY")) {
            buffer.append("MONEY");
        } else if (column.dataType.equalsIgnoreCase("NCHAR")) {
            buffer.append("NCHAR (");
            buffer.append(column.length);
            buffer.append(")");

            formatColumnCollate(column);
        } else if (column.dataType.equalsIgnoreCase("NTEXT")) {
            buffer.append("NTEXT");

            formatColumnCollate(column);
        } else if (column.dataType.equalsIgnoreCase("NUMERIC")) {
            buffer.append("NUMERIC (");
            buffer.append(column.precision);
            buffer.append(", ");
            buffer.append(column.scale);
            buffer.append(")");
        } else if (column.dataType.equalsIgnoreCase("NVARCHAR")) {
            buffer.append("NVARCHAR (");
            buffer.append(column.length);
            buffer.append(")");

            formatColumnCollate(column);
        } else if (column.dataType.equalsIgnoreCase("REAL")) {
            buffer.append("REAL");
        } else if (column.dataType.equalsIgnoreCase("SMALLDATETIME")) {
            buffer.append("SMALLDATETIME");
        } else if (column.dataType.equalsIgnoreCase("SMALLINT")) {
            buffer.append("SMALLINT");
        } else if (column.dataType.equalsIgnoreCase("SMALLMONEY")) {
            buffer.append("SMALLMONEY");
        } else if (column.dataType.equalsIgnoreCase("SQL_VARIANT")) {
            buffer.append("SQL_VARIANT");
        } else if (column.dataType.equalsIgnoreCase("TEXT")) {
            buffer.append("TEXT");

            formatColumnCollate(column);
        } else if (column.dataType.equalsIgnoreCase("TIMESTAMP")) {
            buffer.append("TIMESTAMP");
        } else if (column.dataType.equalsIgnoreCase("TINYINT")) {
            buffer.append("TINYINT");
        } else if (column.dataType.equalsIgnoreCase("UNIQUEIDENTIFIER")) {
            buffer.append("UNIQUEIDENTIFIER");
        } else if (column.dataType.equalsIgnoreCase("VARCHAR")) {
            buffer.append("VARCHAR (");
            buffer.append(column.length);
            buffer.append(")");

            formatColumnCollate(column);
        }else if (column.dataType.equalsIgnoreCase("VARBINARY")) {
            buffer.append("VARBINARY (");
            buffer.append(column.length);
            buffer.append(")");

        } else if (column.dataType.equalsIgnoreCase("BLOB")) {
            buffer.append("IMAGE");
        } else if (column.dataType.equalsIgnoreCase("CLOB")) {
            buffer.append("TEXT");

            formatColumnCollate(column);
        } else if (column.dataType.equalsIgnoreCase("NCLOB")) {
            buffer.append("NTEXT");

            formatColumnCollate(column);
        } else {
            buffer.append(column.dataType);
        }

        // Nullability is left out for auto-increment columns. TRUE writes NULL unless the column
        // is a primary key, FALSE writes NOT NULL, and a null allowNull writes nothing, leaving
        // the server default in effect.
        if (!column.autoIncrement) {
            if (column.allowNull != null && column.allowNull == Boolean.TRUE) {
                if (column.isPrimaryKey == false) {
                    buffer.append(" NULL");
                }
            } else if (column.allowNull != null && column.allowNull == Boolean.FALSE) {
                buffer.append(" NOT NULL");
            } else
                DisCardUtil.discard();
        }

        if (column.defaultValueExpr != null) {
            buffer.append(" DEFAULT ");
            formatExpr(column.defaultValueExpr);
        }

        // Auto-increment columns start at 1 and step by 1; this is the only place where
        // column.autoIncrement changes the output beyond the type and nullability.
        if (column.autoIncrement) {
            buffer.append(" IDENTITY(1, 1)");
        }

        // A column-level constraint name is checked by validConstraintName only when one is
        // present.
        if (column.containtName != null && column.containtName.length() != 0) {
            validConstraintName(column.containtName);

            buffer.append(" CONSTRAINT ");
            buffer.append(column.containtName);
        }

        // As with table constraints, only the non-default clustering is written: NONCLUSTERED for
        // an unclustered primary key and CLUSTERED for a clustered unique column. A column flagged
        // as both primary key and unique gets both clauses.
        if (column.isPrimaryKey) {
            buffer.append(" PRIMARY KEY");
            if (!column.clustered) {
                buffer.append(" NONCLUSTERED");
            }
        }

        if (column.isUnique) {
            buffer.append(" UNIQUE");
            if (column.clustered) {
                buffer.append(" CLUSTERED");
            }
        }

        if (column.checkExpr != null) {
            buffer.append(" CHECK (");
            formatExpr(column.checkExpr);
            buffer.append(")");
        }
    }

    private void formatColumnCollate(SqlColumnDef column) {
        // no column collation is written
    }

    /**
     * Translates a KSQL function call into T-SQL by matching its upper-cased name. Most calls keep
     * their name, while others become T-SQL equivalents or operators. Argument counts are checked
     * first, and a mismatch throws FormaterException. Names not listed go to
     * formeatUnkownMethodInvokeExpr. An owner expression, if present, is written first, followed
     * by a dot.
     */
    protected void formatMethodInvokeExpr(SqlMethodInvokeExpr expr)
            throws FormaterException {
        if (expr.owner != null) {
            formatExpr(expr.owner);

            buffer.append('.');
        }

        // Upper-casing with Locale.ENGLISH keeps name matching independent of the default locale,
        // so names containing i match under every locale.
        String methodNameI = expr.methodName.toUpperCase(Locale.ENGLISH);

        // 数理统计函数
        if (methodNameI.compareTo("ABS") == 0) {
            // The math functions keep their names and take one argument, with these exceptions:
            // ATN2 and POWER take two, ROUND takes two or three, and MOD takes two and becomes an
            // operator.
            if (expr.parameters.size() != 1) {
                throw new FormaterException("ERROR");
            }

            buffer.append("ABS(");
            formatExpr((SqlExpr) expr.parameters.get(0));
            buffer.append(")");
        } else if (methodNameI.compareTo("ACOS") == 0) {
            if (expr.parameters.size() != 1) {
                throw new FormaterException("ERROR");
            }

            buffer.append("ACOS(");
            formatExpr((SqlExpr) expr.parameters.get(0));
            buffer.append(")");
        } else if (methodNameI.compareTo("ASIN") == 0) {
            if (expr.parameters.size() != 1) {
                throw new FormaterException("ERROR");
            }

            buffer.append("ASIN(");
            formatExpr((SqlExpr) expr.parameters.get(0));
            buffer.append(")");
        } else if (methodNameI.compareTo("ATAN") == 0) {
            if (expr.parameters.size() != 1) {
                throw new FormaterException("ERROR");
            }

            buffer.append("ATAN(");
            formatExpr((SqlExpr) expr.parameters.get(0));
            buffer.append(")");
        } else if (methodNameI.compareTo("ATN2") == 0) {
            if (expr.parameters.size() != 2) {
                throw new FormaterException("ERROR");
            }

            buffer.append("ATN2(");
            formatExpr((SqlExpr) expr.parameters.get(0));
            buffer.append(", ");
            formatExpr((SqlExpr) expr.parameters.get(1));
            buffer.append(")");
        } else if (methodNameI.compareTo("CEILING") == 0) {
            if (expr.parameters.size() != 1) {
                throw new FormaterException("ERROR");
            }

            buffer.append("CEILING(");
            formatExpr((SqlExpr) expr.parameters.get(0));
            buffer.append(")");
        } else if (methodNameI.compareTo("COS") == 0) {
            if (expr.parameters.size() != 1) {
                throw new FormaterException("ERROR");
            }

            buffer.append("COS(");
            formatExpr((SqlExpr) expr.parameters.get(0));
            buffer.append(")");
        } else if (methodNameI.compareTo("EXP") == 0) {
            if (expr.parameters.size() != 1) {
                throw new FormaterException("ERROR");
            }

            buffer.append("EXP(");
            formatExpr((SqlExpr) expr.parameters.get(0));
            buffer.append(")");
        } else if (methodNameI.compareTo("FLOOR") == 0) {
            if (expr.parameters.size() != 1) {
                throw new FormaterException("ERROR");
            }

            buffer.append("FLOOR(");
            formatExpr((SqlExpr) expr.parameters.get(0));
            buffer.append(")");
        } else if (methodNameI.compareTo("MOD") == 0) {
            if (expr.parameters.size() != 2) {
                throw new FormaterException("ERROR");
            }

            buffer.append("(");
            formatExpr((SqlExpr) expr.parameters.get(0));
            buffer.append(" % ");
            formatExpr((SqlExpr) expr.parameters.get(1));
            buffer.append(")");
        } else if (methodNameI.compareTo("LOG") == 0) {
            if (expr.parameters.size() != 1) {
                throw new FormaterException("ERROR");
            }

            buffer.append("LOG(");
            formatExpr((SqlExpr) expr.parameters.get(0));
            buffer.append(")");
        } else if (methodNameI.compareTo("POWER") == 0) {
            if (expr.parameters.size() != 2) {
                throw new FormaterException("ERROR");
            }

            buffer.append("POWER(");
            formatExpr((SqlExpr) expr.parameters.get(0));
            buffer.append(", ");
            formatExpr((SqlExpr) expr.parameters.get(1));
            buffer.append(")");
        } else if (methodNameI.compareTo("ROUND") == 0) {
            if (expr.parameters.size() == 2) {
                buffer.append("ROUND(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(", ");
                formatExpr((SqlExpr) expr.parameters.get(1));
                buffer.append(")");
            } else if (expr.parameters.size() == 3) {
                buffer.append("ROUND(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(", ");
                formatExpr((SqlExpr) expr.parameters.get(1));
                buffer.append(", ");
                formatExpr((SqlExpr) expr.parameters.get(2));
                buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
        } else if (methodNameI.compareTo("SIGN") == 0) {
            if (expr.parameters.size() != 1) {
                throw new FormaterException("ERROR");
            }

            buffer.append("SIGN(");
            formatExpr((SqlExpr) expr.parameters.get(0));
            buffer.append(")");
        } else if (methodNameI.compareTo("SIN") == 0) {
            if (expr.parameters.size() != 1) {
                throw new FormaterException("ERROR");
            }

            buffer.append("SIN(");
            formatExpr((SqlExpr) expr.parameters.get(0));
            buffer.append(")");
        } else if (methodNameI.compareTo("SQRT") == 0) {
            if (expr.parameters.size() != 1) {
                throw new FormaterException("ERROR");
            }

            buffer.append("SQRT(");
            formatExpr((SqlExpr) expr.parameters.get(0));
            buffer.append(")");
        } else if (methodNameI.compareTo("TAN") == 0) {
            if (expr.parameters.size() != 1) {
                throw new FormaterException("ERROR");
            }

            buffer.append("TAN(");
            formatExpr((SqlExpr) expr.parameters.get(0));
            buffer.append(")");
        }

        else if (methodNameI.compareTo("CONVERT") == 0) {
            // CONVERT( data_type(length), expression [, style] );
            if (expr.parameters.size() != 2) {
                throw new FormaterException("ERROR");
            }

            // CONVERT takes the target type as an identifier in the first argument and the value
            // as the second, the same order as T-SQL's CONVERT(type, value). Listed SQL Server
            // types are upper-cased and get a length when the argument is a SqlConvertTypeExpr.
            // NUMBER, BLOB, CLOB and NCLOB are renamed to NUMERIC, IMAGE, TEXT and NTEXT, without
            // a length. Any other type throws.
            if (!(expr.parameters.get(0) instanceof SqlIdentifierExpr)) {
                throw new FormaterException("ERROR");
            }

            String typeName = ((SqlIdentifierExpr) expr.parameters.get(0)).value;
            if (typeName == null || typeName.length() == 0) {
                throw new FormaterException("ERROR");
            } else if (typeName.compareToIgnoreCase("BINARY") == 0 || typeName.compareToIgnoreCase("VARBINARY") == 0
                    || typeName.compareToIgnoreCase("CHAR") == 0 || typeName.compareToIgnoreCase("VARCHAR") == 0
                    || typeName.compareToIgnoreCase("NCHAR") == 0 || typeName.compareToIgnoreCase("NVARCHAR") == 0
                    || typeName.compareToIgnoreCase("DATETIME") == 0 || typeName.compareToIgnoreCase("DECIMAL") == 0
                    || typeName.compareToIgnoreCase("INT") == 0 || typeName.compareToIgnoreCase("SMALLINT") == 0) {
                buffer.append("CONVERT(").append(typeName.toUpperCase());

                if (expr.parameters.get(0) instanceof SqlConvertTypeExpr) {
                    buffer.append("(");
                    buffer.append(((SqlConvertTypeExpr) expr.parameters.get(0)).getLen());
                    buffer.append(")");
                }

                buffer.append(", ");
                formatExpr((SqlExpr) expr.parameters.get(1));
                buffer.append(")");
            } else if (typeName.compareToIgnoreCase("NUMBER") == 0) {
                buffer.append("CONVERT(NUMERIC, ");
                formatExpr((SqlExpr) expr.parameters.get(1));
                buffer.append(")");
            } else if (typeName.compareToIgnoreCase("BLOB") == 0) {
                buffer.append("CONVERT(IMAGE, ");
                formatExpr((SqlExpr) expr.parameters.get(1));
                buffer.append(")");
            } else if (typeName.compareToIgnoreCase("CLOB") == 0) {
                buffer.append("CONVERT(TEXT, ");
                formatExpr((SqlExpr) expr.parameters.get(1));
                buffer.append(")");
            } else if (typeName.compareToIgnoreCase("NCLOB") == 0) {
                buffer.append("CONVERT(NTEXT, ");
                formatExpr((SqlExpr) expr.parameters.get(1));
                buffer.append(")");
            } else {
                throw new FormaterException("not support type:" + typeName);
            }
        }
        // 日期时间函数
        else if (methodNameI.compareTo("CURDATE") == 0) {
            // CURDATE takes no arguments and becomes GETDATE() converted to VARCHAR(50) with a
            // style code and then back to DATETIME. CURTIME keeps only the VARCHAR conversion,
            // with a different style code.
            if (expr.parameters.size() != 0) {
                throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
            }
            buffer.append("CONVERT(DATETIME, CONVERT(VARCHAR(50) ,GETDATE( ), 101))");
        } else if (methodNameI.compareTo("CURTIME") == 0) {
            if (expr.parameters.size() != 0) {
                throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
            }
            buffer.append("CONVERT(VARCHAR(50) ,GETDATE( ), 108)");
        } else if (methodNameI.compareTo("DATEADD") == 0 || methodNameI.compareTo("DATETIMEADD") == 0) {
            // With two arguments, DATEADD(date, n) adds n seconds, and the arguments are swapped
            // into T-SQL order: DATEADD(FDATE, 60) gives DATEADD(SS, 60, FDATE). Three arguments
            // are passed through in the given order, the first being the datepart. DATETIMEADD is
            // handled the same way.
            if (expr.parameters.size() == 2) {
                buffer.append("DATEADD(SS, ");
                formatExpr((SqlExpr) expr.parameters.get(1));
                buffer.append(", ");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");
            } else if (expr.parameters.size() == 3) {
                buffer.append("DATEADD(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(", ");
                formatExpr((SqlExpr) expr.parameters.get(1));
                buffer.append(", ");
                formatExpr((SqlExpr) expr.parameters.get(2));
                buffer.append(")");
            } else {
                throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
            }
        } else if (methodNameI.compareTo("DATEDIFF") == 0) {
            // Two-argument DATEDIFF counts seconds and keeps the argument order, so DATEDIFF(a, b)
            // becomes DATEDIFF(SS, a, b); three arguments are passed through unchanged.
            if (expr.parameters.size() == 2) {
                buffer.append("DATEDIFF(SS, ");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(", ");
                formatExpr((SqlExpr) expr.parameters.get(1));
                buffer.append(")");
            } else if (expr.parameters.size() == 3) {
                buffer.append("DATEDIFF(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(", ");
                formatExpr((SqlExpr) expr.parameters.get(1));
                buffer.append(", ");
                formatExpr((SqlExpr) expr.parameters.get(2));
                buffer.append(")");
            } else {
                throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
            }
        } else if (methodNameI.compareTo("DAYNAME") == 0) {
            // The single-argument date functions from here on map to DATENAME or DATEPART with a
            // fixed datepart. YEAR is the exception and keeps its own name.
            if (expr.parameters.size() != 1) {
                throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
            }
            buffer.append("DATENAME(DW, ");
            formatExpr((SqlExpr) expr.parameters.get(0));
            buffer.append(")");
        } else if (methodNameI.compareTo("DAYOFMONTH") == 0) {
            if (expr.parameters.size() != 1) {
                throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
            }
            buffer.append("DATEPART(DAY, ");
            formatExpr((SqlExpr) expr.parameters.get(0));
            buffer.append(")");
        } else if (methodNameI.compareTo("DAYOFWEEK") == 0) {
            if (expr.parameters.size() != 1) {
                throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
            }
            buffer.append("DATEPART(DW, ");
            formatExpr((SqlExpr) expr.parameters.get(0));
            buffer.append(")");
        } else if (methodNameI.compareTo("DAYOFYEAR") == 0) {
            if (expr.parameters.size() != 1) {
                throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
            }
            buffer.append("DATEPART(DY, ");
            formatExpr((SqlExpr) expr.parameters.get(0));
            buffer.append(")");
        } else if (methodNameI.compareTo("GETDATE") == 0) {
            if (expr.parameters.size() != 0) {
                throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
            }
            buffer.append("GETDATE()");
        } else if (methodNameI.compareTo("HOUR") == 0) {
            if (expr.parameters.size() != 1) {
                throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
            }
            buffer.append("DATEPART(HH, ");
            formatExpr((SqlExpr) expr.parameters.get(0));
            buffer.append(")");
        } else if (methodNameI.compareTo("MINUTE") == 0) {
            if (expr.parameters.size() != 1) {
                throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
            }
            buffer.append("DATEPART(MI, ");
            formatExpr((SqlExpr) expr.parameters.get(0));
            buffer.append(")");
        } else if (methodNameI.compareTo("MONTH") == 0) {
            if (expr.parameters.size() != 1) {
                throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
            }
            buffer.append("DATEPART(MM, ");
            formatExpr((SqlExpr) expr.parameters.get(0));
            buffer.append(")");
        } else if (methodNameI.compareTo("MONTHNAME") == 0) {
            if (expr.parameters.size() != 1) {
                throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
            }
            buffer.append("DATENAME(MM, ");
            formatExpr((SqlExpr) expr.parameters.get(0));
            buffer.append(")");
        } else if (methodNameI.compareTo("NOW") == 0) {
            if (expr.parameters.size() != 0) {
                throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
            }
            buffer.append("GETDATE()");
        } else if (methodNameI.compareTo("QUARTER") == 0) {
            if (expr.parameters.size() != 1) {
                throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
            }
            buffer.append("DATEPART(QQ, ");
            formatExpr((SqlExpr) expr.parameters.get(0));
            buffer.append(")");
        } else if (methodNameI.compareTo("SECOND") == 0) {
            if (expr.parameters.size() != 1) {
                throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
            }
            buffer.append("DATEPART(SS, ");
            formatExpr((SqlExpr) expr.parameters.get(0));
            buffer.append(")");
        } else if (methodNameI.compareTo("WEEK") == 0) {
            if (expr.parameters.size() != 1) {
                throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
            }
            buffer.append("DATEPART(WK, ");
            formatExpr((SqlExpr) expr.parameters.get(0));
            buffer.append(")");
        } else if (methodNameI.compareTo("YEAR") == 0) {
            if (expr.parameters.size() != 1) {
                throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
            }
            buffer.append("YEAR(");
            formatExpr((SqlExpr) expr.parameters.get(0));
            buffer.append(")");
        } else if (methodNameI.compareTo("TO_DATE") == 0) {
            // converts a string to a date
            if (expr.parameters.size() != 1) {
                throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
            }
            buffer.append("CONVERT(DATETIME, ");
            formatExpr((SqlExpr) expr.parameters.get(0));
            buffer.append(")");
        } else if (methodNameI.compareTo("MONTHS_BETWEEN") == 0) {
            // MONTHS_BETWEEN(a, b) becomes DATEDIFF(MM, b, a), so the result is positive when a is
            // the later date. DAYS_BETWEEN, by contrast, keeps its arguments in order as
            // DATEDIFF(DD, a, b).
            if (expr.parameters.size() != 2) {
                throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
            }
            buffer.append("DATEDIFF(MM, ");
            formatExpr((SqlExpr) expr.parameters.get(1));
            buffer.append(", ");
            formatExpr((SqlExpr) expr.parameters.get(0));
            buffer.append(")");
        } else if (methodNameI.compareTo("DAYS_BETWEEN") == 0) {
            if (expr.parameters.size() != 2) {
                throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
            }
            buffer.append("DATEDIFF(DD, ");
            formatExpr((SqlExpr) expr.parameters.get(0));
            buffer.append(", ");
            formatExpr((SqlExpr) expr.parameters.get(1));
            buffer.append(")");
        } else if (methodNameI.compareTo("ADD_MONTHS") == 0) {
            // The ADD_ functions take (date, amount) and put the amount first for DATEADD:
            // ADD_MONTHS(FDATE, 3) becomes DATEADD(month, 3, FDATE). The year, day, hour, minute
            // and second forms follow the same pattern with their own unit.
            if (expr.parameters.size() != 2) {
                throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
            }
            buffer.append("DATEADD(month, ");
            formatExpr((SqlExpr) expr.parameters.get(1));
            buffer.append(", ");
            formatExpr((SqlExpr) expr.parameters.get(0));
            buffer.append(")");
        } else if (methodNameI.compareTo("ADD_YEARS") == 0) {
            if (expr.parameters.size() != 2) {
                throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
            }
            buffer.append("DATEADD(year, ");
            formatExpr((SqlExpr) expr.parameters.get(1));
            buffer.append(", ");
            formatExpr((SqlExpr) expr.parameters.get(0));
            buffer.append(")");
        } else if (methodNameI.compareTo("ADD_DAYS") == 0) {
            if (expr.parameters.size() != 2) {
                throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
            }
            buffer.append("DATEADD(day, ");
            formatExpr((SqlExpr) expr.parameters.get(1));
            buffer.append(", ");
            formatExpr((SqlExpr) expr.parameters.get(0));
            buffer.append(")");
        } else if (methodNameI.compareTo("ADD_HOURS") == 0) {
            if (expr.parameters.size() != 2) {
                throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
            }
            buffer.append("DATEADD(hour, ");
            formatExpr((SqlExpr) expr.parameters.get(1));
            buffer.append(", ");
            formatExpr((SqlExpr) expr.parameters.get(0));
            buffer.append(")");
        } else if (methodNameI.compareTo("ADD_MINUTES") == 0) {
            if (expr.parameters.size() != 2) {
                throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
            }
            buffer.append("DATEADD(minute, ");
            formatExpr((SqlExpr) expr.parameters.get(1));
            buffer.append(", ");
            formatExpr((SqlExpr) expr.parameters.get(0));
            buffer.append(")");
        } else if (methodNameI.compareTo("ADD_SECONDS") == 0) {
            if (expr.parameters.size() != 2) {
                throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
            }
            buffer.append("DATEADD(second, ");
            formatExpr((SqlExpr) expr.parameters.get(1));
            buffer.append(", ");
            formatExpr((SqlExpr) expr.parameters.get(0));
            buffer.append(")");
        }
        // 字符串函数
        else if (methodNameI.compareTo("ASCII") == 0) {
            if (expr.parameters.size() != 1) {
                throw new FormaterException("ERROR");
            }
            buffer.append("ASCII(");
            formatExpr((SqlExpr) expr.parameters.get(0));
            buffer.append(")");
        } else if (methodNameI.compareTo("CHAR") == 0) {
            if (expr.parameters.size() != 1) {
                throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
            }
            buffer.append("CHAR(");
            formatExpr((SqlExpr) expr.parameters.get(0));
            buffer.append(")");
        } else if (methodNameI.compareTo("CHARINDEX") == 0) {
            if (expr.parameters.size() == 2) {
                buffer.append("CHARINDEX(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(", ");
                formatExpr((SqlExpr) expr.parameters.get(1));
                buffer.append(")");
            } else if (expr.parameters.size() == 3) {
                buffer.append("CHARINDEX(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(", ");
                formatExpr((SqlExpr) expr.parameters.get(1));
                buffer.append(", ");
                formatExpr((SqlExpr) expr.parameters.get(2));
                buffer.append(")");
            } else {
                throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
            }
        } else if (methodNameI.compareTo("CONCAT") == 0) {
            // CONCAT accepts exactly two arguments here and is written as CONCAT(a,b); any other
            // count throws.
            if (expr.parameters.size() == 2) {
                buffer.append("CONCAT(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(",");
                formatExpr((SqlExpr) expr.parameters.get(1));
                buffer.append(")");
            } else {
                throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
            }
        } else if (methodNameI.compareTo("LEFT") == 0) {
            if (expr.parameters.size() != 2) {
                throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
            }
            buffer.append("LEFT(");
            formatExpr((SqlExpr) expr.parameters.get(0));
            buffer.append(", ");
            formatExpr((SqlExpr) expr.parameters.get(1));
            buffer.append(")");
        } else if (methodNameI.compareTo("LEN") == 0) {
            if (expr.parameters.size() != 1) {
                throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
            }
            buffer.append("LEN(");
            formatExpr((SqlExpr) expr.parameters.get(0));
            buffer.append(")");
        } else if (methodNameI.compareTo("LENGTH") == 0) {
            // LENGTH is written as LEN, the same output as the LEN branch above.
            if (expr.parameters.size() != 1) {
                throw new FormaterException("unexpect parameters: '" + expr.parameters.get(1) + "'");
            }
            buffer.append("LEN(");
            formatExpr((SqlExpr) expr.parameters.get(0));
            buffer.append(")");
        } else if (methodNameI.compareTo("LOWER") == 0) {
            if (expr.parameters.size() != 1) {
                throw new FormaterException("ERROR");
            }
            buffer.append("LOWER(");
            formatExpr((SqlExpr) expr.parameters.get(0));
            buffer.append(")");
        } else if (methodNameI.compareTo("LCASE") == 0) {
            // LCASE and LOWER produce the same LOWER call, as UCASE and UPPER both produce UPPER
            // further down.
            if (expr.parameters.size() != 1) {
                throw new FormaterException("ERROR");
            }
            buffer.append("LOWER(");
            formatExpr((SqlExpr) expr.parameters.get(0));
            buffer.append(")");
        } else if (methodNameI.compareTo("LTRIM") == 0) {
            if (expr.parameters.size() != 1) {
                throw new FormaterException("ERROR");
            }
            buffer.append("LTRIM(");
            formatExpr((SqlExpr) expr.parameters.get(0));
            buffer.append(")");
        } else if (methodNameI.compareTo("REPLACE") == 0) {
            if (expr.parameters.size() != 3) {
                throw new FormaterException("ERROR");
            }
            buffer.append("REPLACE(");
            formatExpr((SqlExpr) expr.parameters.get(0));
            buffer.append(", ");
            formatExpr((SqlExpr) expr.parameters.get(1));
            buffer.append(", ");
            formatExpr((SqlExpr) expr.parameters.get(2));
            buffer.append(")");
        } else if (methodNameI.compareTo("RIGHT") == 0) {
            if (expr.parameters.size() != 2) {
                throw new FormaterException("ERROR");
            }
            buffer.append("RIGHT(");
            formatExpr((SqlExpr) expr.parameters.get(0));
            buffer.append(", ");
            formatExpr((SqlExpr) expr.parameters.get(1));
            buffer.append(")");
        } else if (methodNameI.compareTo("RTRIM") == 0) {
            if (expr.parameters.size() != 1) {
                throw new FormaterException("ERROR");
            }
            buffer.append("RTRIM(");
            formatExpr((SqlExpr) expr.parameters.get(0));
            buffer.append(")");
        } else if (methodNameI.compareTo("SOUNDEX") == 0) {
            if (expr.parameters.size() != 1) {
                throw new FormaterException("ERROR");
            }
            buffer.append("SOUNDEX(");
            formatExpr((SqlExpr) expr.parameters.get(0));
            buffer.append(")");
        } else if (methodNameI.compareTo("SUBSTRING") == 0) {
            if (expr.parameters.size() != 3) {
                throw new FormaterException("ERROR");
            }
            buffer.append("SUBSTRING(");
            formatExpr((SqlExpr) expr.parameters.get(0), false);
            buffer.append(", ");

            // a start index of 0 is moved to 1, negative ones are rejected
            if (expr.parameters.get(1) instanceof SqlIntExpr) {
                // Only a literal integer start index is checked. A start of 0 is replaced by
                // SqlIntExpr(1) inside the parameter list, so the tree keeps the change for later
                // formatting. A negative literal throws. SUBSTRING(x, 0, 5) thus comes out as
                // SUBSTRING(x, 1, 5).
                int startIndex = ((SqlIntExpr) expr.parameters.get(1)).value;
                if (startIndex < 1) {
                    if (startIndex == 0) {
                        expr.parameters.set(1, new SqlIntExpr(1));
                    }
                    if (startIndex < 0) {
                        throw new FormaterException("SUBSTRING parameter2 cannot not smaller then 1.");
                    }
                }
            }
            formatExpr((SqlExpr) expr.parameters.get(1), false);

            buffer.append(", ");
            formatExpr((SqlExpr) expr.parameters.get(2), false);
            buffer.append(")");
        } else if (methodNameI.compareTo("TRIM") == 0) {
            // TRIM is built from LTRIM around RTRIM, removing spaces at both ends of the value.
            if (expr.parameters.size() != 1) {
                throw new FormaterException("ERROR");
            }
            buffer.append("LTRIM(RTRIM(");
            formatExpr((SqlExpr) expr.parameters.get(0));
            buffer.append("))");
        } else if (methodNameI.compareTo("UCASE") == 0) {
            if (expr.parameters.size() != 1) {
                throw new FormaterException("ERROR");
            }
            buffer.append("UPPER(");
            formatExpr((SqlExpr) expr.parameters.get(0));
            buffer.append(")");
        } else if (methodNameI.compareTo("UPPER") == 0) {
            if (expr.parameters.size() != 1) {
                throw new FormaterException("ERROR");
            }
            buffer.append("UPPER(");
            formatExpr((SqlExpr) expr.parameters.get(0));
            buffer.append(")");
        } else if (methodNameI.compareTo("TO_DECIMAL") == 0 || methodNameI.compareTo("DECIMAL") == 0 || methodNameI.compareTo("DEC") == 0) {
            // TO_DECIMAL, DECIMAL and DEC with one argument become CAST(x AS NUMERIC), or whatever
            // formatNullExpr writes when the argument is a null literal. With three arguments they
            // give CAST(x AS NUMERIC(p, s)), where p and s are appended through their string form
            // rather than formatExpr. Any other argument count throws.
            if (expr.parameters.size() != 1) {
                if (expr.parameters.size() == 3) {
                    buffer.append("CAST(");
                    formatExpr((SqlExpr) expr.parameters.get(0));
                    buffer.append(" AS NUMERIC(");
                    buffer.append(expr.parameters.get(1));
                    buffer.append(", ");
                    buffer.append(expr.parameters.get(2));
                    buffer.append("))");
                } else {
                    throw new FormaterException("TO_DECIMAL's parameters num: " + expr.parameters.size());
                }
            } else if (expr.parameters.get(0) instanceof SqlNullExpr) {
                this.formatNullExpr((SqlNullExpr) expr.parameters.get(0));
            } else {
                buffer.append("CAST(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(" AS NUMERIC)");
            }

        } else if (methodNameI.compareTo("TO_BLOB") == 0 || methodNameI.compareTo("BLOB") == 0) {
            // TO_BLOB and BLOB convert to IMAGE; a null literal argument is handed to
            // formatNullExpr instead.
            if (expr.parameters.size() != 1) {
                throw new FormaterException("ERROR");
            } else if (expr.parameters.get(0) instanceof SqlNullExpr) {
                this.formatNullExpr((SqlNullExpr) expr.parameters.get(0));
            } else {
                buffer.append("CONVERT(IMAGE, ");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");
            }
        } else if (methodNameI.compareTo("TOCHAR") == 0 || methodNameI.compareTo("TO_CHAR") == 0) {
            // TO_CHAR with one argument converts to VARCHAR(8000). With two arguments, the string
            // form of the format argument is matched ignoring case against two date patterns,
            // giving CHAR(10) or CHAR(19) conversions with style 20. With three arguments and a
            // second argument of NUMBER, the third argument gives the numeric layout. Any other
            // shape throws.
            if (expr.parameters.size() == 1) {
                if (expr.parameters.get(0) instanceof SqlNullExpr) {
                    this.formatNullExpr((SqlNullExpr) expr.parameters.get(0));
                } else {
                    buffer.append("CONVERT(");
                    buffer.append("VARCHAR(8000), ");
                    formatExpr((SqlExpr) expr.parameters.get(0));
                    buffer.append(")");
                }
            } else if (expr.parameters.size() == 2 && expr.parameters.get(1).toString().equalsIgnoreCase("YYYY-MM-DD")) {
                buffer.append("CONVERT(CHAR(10), ");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(", 20)");
            } else if (expr.parameters.size() == 2 && expr.parameters.get(1).toString().equalsIgnoreCase("YYYY-MM-DD HH24:MI:SS")) {
                buffer.append("CONVERT(CHAR(19), ");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(", 20)");
            } else if (expr.parameters.size() == 3 && expr.parameters.get(1).toString().equalsIgnoreCase("NUMBER")) {
                // 需要显示的样式
                if (expr.parameters.get(2) instanceof SqlCharExpr) {
                    String style = expr.parameters.get(2).toString();
                    // 整数样式必须存在, 没有 D 的样式没有小数位
                    if (style.split("D").length <= 0 || style.split("D").length >= 3) {
                        throw new FormaterException("TO_CHAR()'s NUMBER style not valid.");
                    }
                    // Example: style 999D99 splits into 999 and 99, giving 3 integer digits and 2
                    // fraction digits, so the value is cast to DECIMAL(5, 2) and then converted to
                    // VARCHAR. Only 9 characters are counted; any other character in the style is
                    // ignored.
                    char[] integerStyle = style.split("D")[0].toCharArray();
                    char[] radixStyle = style.split("D").length > 1 ? style.split("D")[1].toCharArray() : new char[0];
                    int countInteger = 0;
                    // 统计整数样式位数
                    for (int i = 0; i < integerStyle.length; i++) {
                        if (integerStyle[i] == '9') {
                            countInteger++;
                        }
                    }
                    int countradix = 0;
                    // 统计小数样式位数
                    for (int i = 0; i < radixStyle.length; i++) {
                        if (radixStyle[i] == '9') {
                            countradix++;
                        }
                    }
                    buffer.append("CONVERT(VARCHAR, ");
                    buffer.append("CAST(");
                    formatExpr((SqlExpr) expr.parameters.get(0));
                    buffer.append(" AS DECIMAL(");
                    // precision = all digits, scale = fraction digits
                    buffer.append(countInteger + countradix);
                    buffer.append(", ");
                    buffer.append(countradix);
                    buffer.append(")");
                    buffer.append("))");
                } else if (expr.parameters.get(2) instanceof SqlIntExpr) {
                    // An integer third argument sets the number of decimals for STR, with a total
                    // length of 38. The result is trimmed on both sides to remove the padding that
                    // STR adds.
                    buffer.append("LTRIM(RTRIM(STR(");
                    formatExpr((SqlExpr) expr.parameters.get(0));
                    buffer.append(", 38, ");
                    formatExpr((SqlExpr) expr.parameters.get(2));
                    buffer.append(")))");
                }
            } else {
                throw new FormaterException("ERROR");
            }
        } else if (methodNameI.compareTo("NEWID") == 0) {
            // NEWID takes no arguments and its result is lower-cased.
            if (expr.parameters.size() == 0) {
                buffer.append("LOWER(NEWID())");
            } else {
                throw new FormaterException("Unrecognized parameters");
            }
        } else if (methodNameI.compareTo("NEWBOSID") == 0) {
            // NEWBOSID takes one argument and is written as a call to the dbo-schema function of
            // that name.
            if (expr.parameters.size() == 1) {
                buffer.append("DBO.NEWBOSID(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");
            } else
                throw new FormaterException("Unrecognized parameters");
            // 添加NATIVE_TYPE() 方法的解析和转换
        } else if (methodNameI.compareTo("NATIVE_TYPE") == 0) {
            // ksql：NATIVE_TYPE('VARCHAR(6)')
            // sqlserver:至此，方法需去掉，将ksql自定义类型转换为sqlserver数据类型类型，去掉NATIVE_TYPE方法，移除引号
            if (expr.parameters.size() == 1) {
                // The argument must be a character literal; any other expression fails this cast
                // with ClassCastException. The converted type text is then written out as a new
                // character literal.
                SqlCharExpr cexpr = (SqlCharExpr) expr.parameters.get(0);
                String type = cexpr.text;
                type = DataType.getDataType(3).nativeType(type); // 3 sql server
                this.formatExpr(new SqlCharExpr(type));
            } else {
                throw new FormaterException("ERROR parameterNATIVE_TYPE");
            }
        } else if (methodNameI.compareTo("TO_INT") == 0 || methodNameI.compareTo("TO_INTEGER") == 0) {
            // CAST(CONVERT(FLOAT, 1.5) AS INT)
            if (expr.parameters.size() != 1) {
                throw new FormaterException("ERROR");
            } else if (!(expr.parameters.get(0) instanceof SqlNullExpr)) {
                // The value goes through FLOAT before INT, so text such as '1.5' is first read as
                // a number. The CAST of that FLOAT to INT then drops the fraction.
                buffer.append("CAST(");
                buffer.append("CONVERT(FLOAT, ");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");
                buffer.append(" AS ");

                buffer.append("INT");
                buffer.append(")");
            } else {
                this.formatNullExpr((SqlNullExpr) expr.parameters.get(0));
            }
        } else if (methodNameI.compareTo("TO_NUMBER") == 0) {
            if (expr.parameters.size() != 1) {
                throw new FormaterException("ERROR");
            }
            // TO_NUMBER always converts to FLOAT; unlike TO_INT, it has no separate case for a
            // null literal.
            buffer.append("CONVERT(FLOAT, ");
            formatExpr((SqlExpr) expr.parameters.get(0));
            buffer.append(")");
        } else if (methodNameI.compareTo("TO_NVARCHAR") == 0 || methodNameI.compareTo("TONVARCHAR") == 0) {
            // TO_NVARCHAR and TO_VARCHAR write only their first argument, with no conversion
            // around it. A second argument is accepted but not written.
            if (expr.parameters.size() == 1) {
                formatExpr((SqlExpr) expr.parameters.get(0));
            } else if (expr.parameters.size() == 2) {
                formatExpr((SqlExpr) expr.parameters.get(0));
            } else {
                throw new FormaterException("Unrecognized parameters");
            }
        } else if (methodNameI.compareTo("TO_VARCHAR") == 0 || methodNameI.compareTo("TOVARCHAR") == 0) {
            if (expr.parameters.size() == 1) {
                formatExpr((SqlExpr) expr.parameters.get(0));
            } else if (expr.parameters.size() == 2) {
                formatExpr((SqlExpr) expr.parameters.get(0));
            } else {
                throw new FormaterException("Unrecognized parameters");
            }
        } else if (methodNameI.compareTo("DATENAME") == 0) {
            // DATENAME, ISNULL and NULLIF take exactly two arguments and are passed through with
            // their own names.
            if (expr.parameters.size() != 2) {
                throw new FormaterException("ERROR");
            } else {
                buffer.append("DATENAME(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(", ");
                formatExpr((SqlExpr) expr.parameters.get(1));
                buffer.append(")");
            }
        } else if (methodNameI.compareTo("ISNULL") == 0) {
            if (expr.parameters.size() != 2) {
                throw new FormaterException("ERROR");
            } else {
                buffer.append("ISNULL(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(", ");
                formatExpr((SqlExpr) expr.parameters.get(1));
                buffer.append(")");
            }
        } else if (methodNameI.compareTo("NULLIF") == 0) {
            if (expr.parameters.size() != 2) {
                throw new FormaterException("ERROR");
            } else {
                buffer.append("NULLIF(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(", ");
                formatExpr((SqlExpr) expr.parameters.get(1));
                buffer.append(")");
            }
        } else
            formeatUnkownMethodInvokeExpr(expr);
    }

    /**
     * Writes a procedural block in three passes: the declarations, then the statements, then a
     * DEALLOCATE for every declared cursor, so cursors are freed after all statements. Each
     * declaration and each statement ends with a newline, and a blank line separates the
     * declarations from the statements.
     */
    @Override
    protected void formatBlockStmt(SqlBlockStmt stmt)
            throws FormaterException {
        // declarations
        if (stmt.declItemList != null && stmt.declItemList.size() > 0) {
            int size = stmt.declItemList.size();
            for (int i = 0; i < size; ++i) {
                SqlBlockStmt.DeclItem item = (SqlBlockStmt.DeclItem) stmt.declItemList.get(i);

                // Variables become DECLARE name AS type, using the same type mapping as column
                // definitions but without collation or nullability. A default value is written as
                // a separate SET on the next line: DECLARE @n AS INT, then SET @n = 0. The
                // variable name keeps its @.
                if (item instanceof SqlBlockStmt.DeclVarItem) {
                    SqlBlockStmt.DeclVarItem varItem = (SqlBlockStmt.DeclVarItem) item;
                    buffer.append("DECLARE ");

                    String name = varItem.name;

                    buffer.append(name);
                    buffer.append(" AS ");

                    if (varItem.dataType.equalsIgnoreCase("BIGINT")) {
                        buffer.append("BIGINT");
                    } else if (varItem.dataType.equalsIgnoreCase("BINARY")) {
                        buffer.append("BINARY (");
                        buffer.append(varItem.length);
                        buffer.append(")");
                    } else if (varItem.dataType.equalsIgnoreCase("BIT")) {
                        buffer.append("BIT");
                    } else if (varItem.dataType.equalsIgnoreCase("CHAR")) {
                        buffer.append("CHAR (");
                        buffer.append(varItem.length);
                        buffer.append(")");
                    } else if (varItem.dataType.equalsIgnoreCase("DATETIME")) {
                        buffer.append("DATETIME");
                    } else if (varItem.dataType.equalsIgnoreCase("DECIMAL")) {
                        buffer.append("DECIMAL (");
                        buffer.append(varItem.precision);
                        buffer.append(", ");
                        buffer.append(varItem.scale);
                        buffer.append(")");
                    } else if (varItem.dataType.equalsIgnoreCase("FLOAT")) {
                        buffer.append("FLOAT");
                    } else if (varItem.dataType.equalsIgnoreCase("IMAGE")) {
                        buffer.append("IMAGE");
                    } else if (varItem.dataType.equalsIgnoreCase("INT")) {
                        buffer.append("INT");
                    } else if (varItem.dataType.equalsIgnoreCase("MONEY")) {
                        buffer.append("MONEY");
                    } else if (varItem.dataType.equalsIgnoreCase("NCHAR")) {
                        buffer.append("NCHAR (");
                        buffer.append(varItem.length);
                        buffer.append(")");
                    } else if (varItem.dataType.equalsIgnoreCase("NTEXT")) {
                        buffer.append("NTEXT");
                    } else if (varItem.dataType.equalsIgnoreCase("NUMERIC")) {
                        buffer.append("NUMERIC (");
                        buffer.append(varItem.precision);
                        buffer.append(", ");
                        buffer.append(varItem.scale);
                        buffer.append(")");
                    } else if (varItem.dataType.equalsIgnoreCase("NVARCHAR")) {
                        buffer.append("NVARCHAR (");
                        buffer.append(varItem.length);
                        buffer.append(")");
                    } else if (varItem.dataType.equalsIgnoreCase("REAL")) {
                        buffer.append("REAL");
                    } else if (varItem.dataType.equalsIgnoreCase("SMALLDATETIME")) {
                        buffer.append("SMALLDATETIME");
                    } else if (varItem.dataType.equalsIgnoreCase("SMALLINT")) {
                        buffer.append("SMALLINT");
                    } else if (varItem.dataType.equalsIgnoreCase("SMALLMONEY")) {
                        buffer.append("SMALLMONEY");
                    } else if (varItem.dataType.equalsIgnoreCase("SQL_VARIANT")) {
                        buffer.append("SQL_VARIANT");
                    } else if (varItem.dataType.equalsIgnoreCase("TEXT")) {
                        buffer.append("TEXT");
                    } else if (varItem.dataType.equalsIgnoreCase("TIMESTAMP")) {
                        buffer.append("TIMESTAMP");
                    } else if (varItem.dataType.equalsIgnoreCase("TINYINT")) {
                        buffer.append("TINYINT");
                    } else if (varItem.dataType.equalsIgnoreCase("UNIQUEIDENTIFIER")) {
                        buffer.append("UNIQUEIDENTIFIER");
                    } else if (varItem.dataType.equalsIgnoreCase("VARCHAR")) {
                        buffer.append("VARCHAR (");
                        buffer.append(varItem.length);
                        buffer.append(")");
                    } else if (varItem.dataType.equalsIgnoreCase("VARBINARY")) {
                        buffer.append("VARBINARY (");
                        buffer.append(varItem.length);
                        buffer.append(")");
                    } else if (varItem.dataType.equalsIgnoreCase("BLOB")) {
                        buffer.append("IMAGE");
                    } else if (varItem.dataType.equalsIgnoreCase("CLOB")) {
                        buffer.append("TEXT");
                    } else if (varItem.dataType.equalsIgnoreCase("NCLOB")) {
                        buffer.append("NTEXT");
                    } else {
                        buffer.append(varItem.dataType);
                    }

                    if (varItem.defaultValueExpr != null) {
                        buffer.append("\nSET ");
                        buffer.append(varItem.name);
                        buffer.append(" = ");
                        formatExpr(varItem.defaultValueExpr);
                    }
                } else if (item instanceof SqlBlockStmt.DeclCurItem) {
                    // Cursors are declared without a leading @, because a cursor name is not a
                    // variable in T-SQL, so @cur becomes cur. The name is otherwise kept as
                    // written, the query is written by formatSelectBase, and the declaration ends
                    // with a semicolon.
                    SqlBlockStmt.DeclCurItem curItem = (SqlBlockStmt.DeclCurItem) item;

                    buffer.append("DECLARE ");

                    String name = curItem.name;
                    if (name != null && name.length() > 0 && name.charAt(0) == '@') {
                        name = name.substring(1);
                        buffer.append(name);
                    } else {
                        buffer.append(name);
                    }

                    buffer.append(" CURSOR FOR ");
                    formatSelectBase(curItem.select);
                    buffer.append(";\n");
                } else {
                    // Any declaration that is neither a variable nor a cursor throws, leaving the
                    // declarations written so far in the buffer.
                    throw new FormaterException("unexpected statement: '" + item + "'");
                }

                buffer.append("\n");
            }

            buffer.append("\n");
        }

        // statements
        {
            int size = stmt.stmtList.size();
            for (int i = 0; i < size; ++i) {
                SqlStmt itemStmt = (SqlStmt) stmt.stmtList.get(i);

                formatStmt(itemStmt);

                buffer.append("\n");
            }
        }

        // deallocate cursors
        if (stmt.declItemList != null && stmt.declItemList.size() > 0) {
            int size = stmt.declItemList.size();
            for (int i = 0; i < size; ++i) {
                SqlBlockStmt.DeclItem item = (SqlBlockStmt.DeclItem) stmt.declItemList.get(i);

                // The @ is stripped the same way here, so DEALLOCATE names the cursor declared
                // above. Variable declarations need no cleanup and are skipped.
                if (item instanceof SqlBlockStmt.DeclCurItem) {
                    buffer.append("DEALLOCATE ");
                    String curName = item.name;
                    if (curName != null && curName.length() > 0 && curName.charAt(0) == '@') {
                        curName = curName.substring(1);
                    }
                    buffer.append(curName);

                    buffer.append("\n");
                }
            }
        }
    }

    /**
     * Assigns a local variable as SET variable = value, with both sides written by formatExpr.
     */
    @Override
    protected void formatSetLocalVariantStmt(SqlSetLocalVariantStmt stmt)
            throws FormaterException {
        buffer.append("SET ");
        formatExpr(stmt.variant);
        buffer.append(" = ");
        formatExpr(stmt.value);
    }

    /**
     * Writes IF condition BEGIN ... END, with an optional ELSE BEGIN ... END; block. Each branch
     * statement is formatted and wrapped in EXEC('...') on its own line. handleComma receives the
     * position where the statement text starts, and the buffer it returns becomes the buffer used
     * from then on.
     */
    @Override
    protected void formatIfStmt(SqlIfStmt stmt)
            throws FormaterException {
        buffer.append("IF ");

        formatExpr(stmt.condition);
        buffer.append("\n");
        buffer.append("BEGIN\n");

        int pos = 0;
        for (int i = 0; i < stmt.trueStmtList.size(); ++i) {
            SqlStmt itemStmt = (SqlStmt) stmt.trueStmtList.get(i);
            buffer.append("EXEC('");
            // pos is taken after EXEC(' has been written, so handleComma covers only the statement
            // text and not the opening quote.
            pos = buffer.length();
            formatStmt(itemStmt);
            buffer = handleComma(buffer, pos);
            buffer.append("')");
            buffer.append("\n");
        }
        buffer.append("END\n");

        if (stmt.falseStmtList != null && stmt.falseStmtList.size() > 0) {
            buffer.append("ELSE\n");
            buffer.append("BEGIN\n");
            for (int i = 0; i < stmt.falseStmtList.size(); ++i) {
                SqlStmt itemStmt = (SqlStmt) stmt.falseStmtList.get(i);
                buffer.append("EXEC('");
                pos = buffer.length();
                formatStmt(itemStmt);
                buffer = handleComma(buffer, pos);
                buffer.append("')");
                buffer.append("\n");
            }
            buffer.append("END;\n");
        }
    }

    /**
     * Unlike IF branches, loop body statements are written directly, one per line, without EXEC
     * wrapping.
     */
    @Override
    protected void formatWhileStmt(SqlWhileStmt stmt)
            throws FormaterException {
        buffer.append("WHILE ");

        formatExpr(stmt.condition);
        buffer.append("\n");
        buffer.append("BEGIN\n");

        for (int i = 0; i < stmt.stmtList.size(); ++i) {
            SqlStmt itemStmt = (SqlStmt) stmt.stmtList.get(i);

            formatStmt(itemStmt);
            buffer.append("\n");
        }

        buffer.append("END\n");
    }

    /**
     * The cursor name is written as stored. Unlike formatBlockStmt and formatCursorLoopStmt, this
     * method and the CLOSE and OPEN methods below do not remove a leading @.
     */
    @Override
    protected void formatDeallocateStmt(SqlDeallocateStmt stmt)
            throws FormaterException {
        buffer.append("DEALLOCATE ");

        buffer.append(stmt.curName);
    }

    @Override
    protected void formatCloseStmt(SqlCloseStmt stmt)
            throws FormaterException {
        buffer.append("CLOSE ");

        buffer.append(stmt.curName);
    }

    @Override
    protected void formatOpenStmt(SqlOpenStmt stmt)
            throws FormaterException {
        buffer.append("OPEN ");

        buffer.append(stmt.curName);
    }

    @Override
    protected void formatCursorLoopStmt(SqlCursorLoopStmt stmt)
            throws FormaterException {
        // A leading @ is removed so the name matches the cursor that formatBlockStmt declared.
        String curName = stmt.curName;
        if (curName != null && curName.length() > 0 && curName.charAt(0) == '@') {
            curName = curName.substring(1);
        }

        buffer.append("OPEN ");
        buffer.append(curName);
        buffer.append("\n");

        buffer.append("FETCH NEXT FROM ");
        buffer.append(curName);
        buffer.append(" INTO ");

        int size = stmt.intoList.size();
        for (int i = 0; i < size; ++i) {
            if (i != 0) {
                buffer.append(", ");
            }

            SqlExpr expr = (SqlExpr) stmt.intoList.get(i);

            formatExpr(expr);
        }
        buffer.append("\n");
        buffer.append("WHILE (@@FETCH_STATUS = 0)\n");
        buffer.append("BEGIN\n");
        {
            int stmtCount = stmt.stmtList.size();
            for (int i = 0; i < stmtCount; ++i) {
                SqlStmt itemStmt = (SqlStmt) stmt.stmtList.get(i);

                formatStmt(itemStmt);
                buffer.append("\n");
            }

            buffer.append("FETCH NEXT FROM ");
            buffer.append(curName);
            buffer.append(" INTO ");

            int fetchCount = stmt.intoList.size();
            for (int i = 0; i < fetchCount; ++i) {
                if (i != 0) {
                    buffer.append(", ");
                }

                SqlExpr expr = (SqlExpr) stmt.intoList.get(i);

                formatExpr(expr);
            }
            buffer.append("\n");
        }
        buffer.append("END\n");

        buffer.append("CLOSE ");
        buffer.append(curName);
    }

    /**
     * Standalone FETCH statements are rejected; fetching is written only as part of
     * formatCursorLoopStmt.
     */
    @Override
    protected void formatFetchStmt(SqlFetchStmt stmt)
            throws FormaterException {
        throw new FormaterException("not support format fetch statement");
    }

    @Override
    protected void formatBreakStmt(SqlBreakStmt stmt)
            throws FormaterException {
        buffer.append("BREAK");
    }

    @Override
    protected void formatContinueStmt(SqlContinueStmt stmt)
            throws FormaterException {
        buffer.append("CONTINUE");
    }

    @Override
    protected void formatGotoStmt(SqlGotoStmt stmt)
            throws FormaterException {
        buffer.append("GOTO ");
        buffer.append(stmt.name);
    }

    /**
     * A label is written as its name followed by a colon, the form that GOTO jumps to.
     */
    @Override
    protected void formatLabelStmt(SqlLabelStmt stmt)
            throws FormaterException {
        buffer.append(stmt.name);
        buffer.append(":");
    }

    /**
     * Chooses the CREATE prefix from the unique and cluster flags, then writes the index name from
     * getIndexName, ON the formatted table, and the column list. Items with mode 0 are written
     * bare, which the server treats as ascending; all others get DESC.
     */
    @Override
    protected void formatCreateIndexStmt(SqlCreateIndexStmt stmt)
            throws FormaterException {

        if (stmt.isUnique && stmt.isCluster) {
            buffer.append("CREATE UNIQUE CLUSTERED INDEX ");
        } else if (stmt.isUnique) {
            buffer.append("CREATE UNIQUE INDEX ");
        } else if (stmt.isCluster) {
            buffer.append("CREATE CLUSTERED INDEX ");
        }
        // This second test covers the one case the chain above leaves open, so exactly one prefix
        // is written for each combination of flags.
        if (!stmt.isCluster && !stmt.isUnique) {
            buffer.append("CREATE INDEX ");
        }
        buffer.append(this.getIndexName(stmt));

        buffer.append(" ON ");

        buffer.append(formatTableName(stmt.tableName));

        buffer.append(" (");

        boolean flag = false;

        Iterator iterator = stmt.itemList.iterator();
        while (iterator.hasNext()) {
            if (flag) {
                buffer.append(", ");
            }

            SqlOrderByItem orderByIterm = ((SqlOrderByItem) iterator.next());

            formatExpr(orderByIterm.expr);

            if (orderByIterm.mode == 0) {
                DisCardUtil.discard();
            } else {
                buffer.append(" DESC");
            }

            flag = true;
        }

        buffer.append(")");

        // ON tablespace
        if (UUTN.isTempTable(stmt.tableName) && options != null) {
            // 临时表
            String ts = options.getTempTableSpace();
            // Unlike CREATE TABLE, there is no fallback to a table space given in the statement:
            // only temporary tables with options and a non-empty temp table space get an ON
            // clause.
            if (ts != null && ts.length() > 0) {
                buffer.append(" ON ").append(ts);
            }
        }
    }

    /**
     * Writes UPDATE target SET items, then FROM and WHERE. Column items are written as name =
     * expression. Subquery items are spread into one assignment per column, and their FROM sources
     * and conditions are merged into the outer statement. The SET part is finished before any FROM
     * text is written.
     */
    @Override
    protected void formatUpdateStmt(SqlUpdateStmt stmt)
            throws FormaterException {
        SqlUpdate update = stmt.update;

        buffer.append("UPDATE ");

        // With an alias, the UPDATE names the upper-cased alias, and a FROM clause below declares
        // the table behind it, following T-SQL's UPDATE alias ... FROM table alias form.
        if (update.updateTable.alias != null) {
            buffer.append(update.updateTable.alias.toUpperCase());
        } else {
            buffer.append(formatTableName(update.updateTable.name));
        }
        buffer.append(" SET ");

        Iterator iterator = update.updateList.iterator();
        List subQueryItemList = new ArrayList();
        int fixtTimeSubQuery = 0;
        boolean flag = false;

        while (iterator.hasNext()) {
            AbstractUpdateItem abstract_item = (AbstractUpdateItem) iterator.next();

            if (flag) {
                buffer.append(", ");
            }

            if (abstract_item instanceof SqlUpdateItem) {
                SqlUpdateItem item = (SqlUpdateItem) abstract_item;

                buffer.append(formatColumnName(item.name));
                buffer.append(" = ");

                formatExpr(item.expr);
            } else if (abstract_item instanceof SubQueryUpdateItem) {
                // SQLSERVER update子查询假如有别名，则set语句后面的字段前也要加上别名
                // mssql 子查询中指定多列的处理
                SubQueryUpdateItem queryItem = (SubQueryUpdateItem) abstract_item;
                // Example: SET (FA, FB) = (SELECT X, Y FROM T2 T WHERE ...) writes FA = T.X, FB =
                // T.Y, because each select expression is tagged with the subquery's alias T and
                // formatIdentifierExpr adds it as a prefix. The i-th column takes the i-th select
                // item, so the select list needs at least as many items as there are columns.
                subQueryItemList.add(abstract_item);
                for (int i = 0; i < queryItem.columnList.size(); i++) {
                    String column = (String) queryItem.columnList.get(i);
                    // When the item carries a tableSourceAlias attribute, the target column is
                    // qualified with it before formatColumnName is applied.
                    if (queryItem.extendedAttributes().get("tableSourceAlias") != null) {
                        column = queryItem.extendedAttributes().get("tableSourceAlias") + "." + column;
                    }

                    if (i != 0) {
                        buffer.append(", ");
                    }
                    buffer.append(formatColumnName(column));
                    buffer.append(" = ");

                    if (!(queryItem.subQuery instanceof SqlSelect))
                        throw new FormaterException("unexpect subquery item: '" + queryItem.subQuery + "'");
                    SqlSelect subQuerySelect = (SqlSelect) queryItem.subQuery;
                    SqlSelectItem subSelectItem = (SqlSelectItem) subQuerySelect.selectList.get(i);
                    if (subQuerySelect != null && subQuerySelect.tableSource != null
                            && subQuerySelect.tableSource.alias != null && !subQuerySelect.tableSource.alias.trim().equals("")) {
                        // The alias tag is stored on the select item's expression, so it stays in
                        // the tree after this call.
                        subSelectItem.expr.addExtAttr("tableSourceAlias", subQuerySelect.tableSource.alias);
                    }
                    formatExpr(subSelectItem.expr, false);

                    fixtTimeSubQuery++;
                    flag = true;
                }
            } else {
                throw new FormaterException("unexpect update item: '" + abstract_item + "'");
            }

            flag = true;
        }

        if (update.tableSource != null) {
            throw new FormaterException("update's tableSource is null");
        }

        // Without subquery items, FROM is written only when the target has an alias, to declare
        // which table that alias stands for; the trailing space is part of the output.
        if (subQueryItemList.size() == 0) {
            if (update.updateTable.alias != null) {
                buffer.append(" FROM ");
                buffer.append(formatTableName(update.updateTable.name));
                buffer.append(" ").append(update.updateTable.alias.toUpperCase()).append(" ");
            }
        } else {
            // mssql 子查询中指定多列的处理
            Boolean appendTable = false;
            // appendTable records whether FROM already lists something, so later sources are
            // preceded by a comma. The target table opens the list only when it has an alias.
            for (int i = 0; i < subQueryItemList.size(); i++) {
                if (i == 0) {
                    buffer.append(" FROM ");
                    if (update.updateTable.alias != null) {
                        buffer.append(formatTableName(update.updateTable.name));
                        buffer.append(" ").append(update.updateTable.alias.toUpperCase());
                        appendTable = true;
                    }
                }
                SubQueryUpdateItem queryItem = (SubQueryUpdateItem) subQueryItemList.get(i);
                if (!(queryItem.subQuery instanceof SqlSelect)) {
                    throw new FormaterException("unexpect queryItem subQuery: '" + queryItem + "'");
                }

                // Each subquery's table source is formatted into a fresh StringBuilder by swapping
                // the buffer field, because formatTableSource writes into that field. The result
                // is appended only when non-empty, and the original buffer is put back afterwards.
                // An exception thrown during formatting leaves the temporary builder in the field.
                StringBuilder oldBuff = buffer;
                buffer = new StringBuilder();
                SqlSelect subQuerySelect = ((SqlSelect) queryItem.subQuery);
                this.formatTableSource(subQuerySelect.tableSource);
                if (buffer.length() > 0) {
                    if (appendTable)
                        oldBuff.append(", ");
                    oldBuff.append(buffer.toString());
                    appendTable = true;
                }
                buffer = oldBuff;
            }
        }
        // conditions of the subqueries, then the update's own condition
        flag = false;
        // Subquery conditions come first, joined by AND, followed by the update's own condition;
        // flag makes the first one start with WHERE. Example: one subquery condition T.ID = A.ID
        // and an update condition A.FX > 0 give WHERE T.ID = A.ID AND A.FX > 0.
        for (int i = 0; i < subQueryItemList.size(); i++) {
            SubQueryUpdateItem queryItem = (SubQueryUpdateItem) subQueryItemList.get(i);
            if (queryItem.subQuery instanceof SqlSelect) {

                SqlSelect subQuerySelect = ((SqlSelect) queryItem.subQuery);
                if (subQuerySelect.condition != null) {
                    if (flag)
                        buffer.append(" AND ");
                    else
                        buffer.append(" WHERE ");
                    this.formatExpr(subQuerySelect.condition);
                    flag = true;
                }
            } else
                throw new FormaterException("not support query item:" + queryItem);
        }

        if (update.condition != null) {
            if (flag)
                buffer.append(" AND ");
            else
                buffer.append(" WHERE ");
            formatExpr(update.condition);
            flag = true;
        }
    }


    /**
     * Handles the * expression here so that it can carry a table alias taken from the
     * tableSourceAlias attribute, writing T.* instead of *. Every other expression is passed to
     * the parent formatter.
     */
    public void formatExpr(SqlExpr expr, boolean appendBrace)
            throws FormaterException {
        // type 8: all-column expression (*)
        if (expr.type == SqlExpr.ALL_COLUMN) {
            if (expr.extendedAttributes().get("tableSourceAlias") != null)
                buffer.append(expr.extendedAttributes().get("tableSourceAlias")).append(".").append("*");
            else
                buffer.append("*");
        } else {
            super.formatExpr(expr, appendBrace);
        }
    }

    /**
     * Maps KSQL catalog pseudo-column identifiers to upper-case system-table columns; other names
     * are kept as they are. The identifier is then written, prefixed with the tableSourceAlias
     * attribute when that attribute is present.
     */
    @Override
    protected void formatIdentifierExpr(SqlExpr expr) {
        String ident = ((SqlIdentifierExpr) expr).value;

        if (ident.equalsIgnoreCase(Token.KSQL_COL_NAME.value)) {
            ident = "SYSCOL.NAME";
        } else if (ident.equalsIgnoreCase(Token.KSQL_COL_DEFAULT.value)) {
            ident = "CDEFAULT";
        } else if (ident.equalsIgnoreCase(Token.KSQL_COL_NULLABLE.value)) {
            ident = "ISNULLABLE";
        } else if (ident.equalsIgnoreCase(Token.KSQL_COL_TABNAME.value)) {
            ident = "SYSOBJ.NAME";
        } else if (ident.equalsIgnoreCase(Token.KSQL_COL_LENGTH.value)) {
            ident = "SYSCOL.LENGTH";
        } else if (ident.equalsIgnoreCase(Token.KSQL_COL_TYPE.value)) {
            ident = "SYSTYPE.NAME";
        } else if (ident.equalsIgnoreCase(Token.INDNAME.value)) {
            ident = "sysind.NAME";
        } else if (ident.equalsIgnoreCase(Token.TABNAME.value)) {
            ident = "SYSOBJ.NAME";
        } else if (ident.equalsIgnoreCase(Token.KSQL_CREATETIME.value)) {
            ident = "SYSOBJ.CRDATE";
        } else if (ident.equalsIgnoreCase(Token.KSQL_CONS_NAME.value)) {
            ident = "CONST_OBJ.NAME";
        } else if (ident.equalsIgnoreCase(Token.KSQL_CONS_TABNAME.value)) {
            ident = "TABLE_OBJ.NAME";
        } else if (ident.equalsIgnoreCase(Token.KSQL_CONS_TYPE.value)) {
            ident = "CONST_OBJ.XTYPE";
        }

        // A double-quoted identifier is upper-cased as a whole, quotes included, while other
        // identifiers keep their case. For example, "fName" with alias T is written as T."FNAME",
        // and fName with no alias as fName.
        if (ident != null && ident.length() != 0 && ident.charAt(0) == '"') {
            if (expr.extendedAttributes().get("tableSourceAlias") != null)
                buffer.append(expr.extendedAttributes().get("tableSourceAlias")).append(".").append(ident.toUpperCase());
            else
                buffer.append(ident.toUpperCase());
        } else {
            if (expr.extendedAttributes().get("tableSourceAlias") != null)
                buffer.append(expr.extendedAttributes().get("tableSourceAlias")).append(".").append(ident);
            else
                buffer.append(ident);
        }
    }

    /**
     * Writes DELETE, any hint from formatHintForDelete, and whatever formatDelStmtTableAlis adds,
     * followed by exactly one FROM. The FROM names the table source when no table name is set, or
     * the formatted table name when there is no table source. Having both throws
     * FormaterException. WHERE follows only for a non-null condition.
     */
    @Override
    protected void formatDeleteStmt(SqlDeleteStmt stmt)
            throws FormaterException {

        SqlDelete delete = stmt.delete;

        buffer.append("DELETE ");
        formatHintForDelete(stmt);

        this.formatDelStmtTableAlis(delete);

        if (delete.tableName == null || delete.tableName.length() == 0) {
            buffer.append("FROM ");
            formatTableSource(delete.tableSource);
        } else if (delete.tableSource == null) {
            buffer.append("FROM ");
            buffer.append(formatTableName(delete.tableName));
        } else {
            throw new FormaterException("not support");
        }

        if (delete.condition != null) {
            buffer.append(" WHERE ");
            formatExpr(delete.condition);
        }
    }


    /**
     * Stores the comment as the MS_Description extended property of a column in the dbo schema,
     * using sp_addextendedproperty. Single quotes in the comment are doubled so they stay inside
     * the string literal. A null comment becomes the text null through String.valueOf.
     */
    @Override
    protected void formatCommentStmt(SqlCommentStmt stmt)
            throws FormaterException {
        buffer.append("EXEC sp_addextendedproperty 'MS_Description', '").append(String.valueOf(stmt.getComment()).replace("'", "''")).append("'")
                .append(", 'SCHEMA', 'dbo'")
                .append(", 'TABLE', '").append(stmt.getTableName()).append("'")
                .append(", 'COLUMN', '").append(stmt.getColumnName()).append("'");
    }

}
