/*
 * Turns parsed KSQL statement trees into SQL text for the dialect whose hints come from DMHints,
 * by overriding the INSERT, column-definition, SELECT, table-source and N-literal formatting of
 * DMSQLFormaterOld. Each method appends to the inherited buffer and hands sub-expressions and
 * subqueries back to the inherited formatExpr and formatSelectBase, which can re-enter these
 * overrides for nested selects and table sources. KSQL pseudo tables and pseudo columns are
 * rewritten into catalog views and catalog column names. formatSelect changes the tree as it goes:
 * it fills missing aliases and renames aggregate parameters in place. formatColumnDef records
 * auto-increment columns in the shared context map.
 */
package kd.bos.ksql.formater;

import java.util.Iterator;
import java.util.List;

import kd.bos.ksql.dom.SqlColumnDef;
import kd.bos.ksql.dom.SqlInsert;
import kd.bos.ksql.dom.SqlJoinedTableSource;
import kd.bos.ksql.dom.SqlOrderByItem;
import kd.bos.ksql.dom.SqlSelect;
import kd.bos.ksql.dom.SqlSelectItem;
import kd.bos.ksql.dom.SqlSelectLimit;
import kd.bos.ksql.dom.SqlSubQueryTableSource;
import kd.bos.ksql.dom.SqlTableSource;
import kd.bos.ksql.dom.SqlTableSourceBase;
import kd.bos.ksql.dom.expr.SqlAggregateExpr;
import kd.bos.ksql.dom.expr.SqlExpr;
import kd.bos.ksql.dom.expr.SqlIdentifierExpr;
import kd.bos.ksql.dom.expr.SqlNCharExpr;
import kd.bos.ksql.dom.stmt.SqlInsertStmt;
import kd.bos.ksql.parser.Token;
import kd.bos.util.DisCardUtil;

/**
 * Inherits buffer, context, formatExpr, formatSelectBase and validConstraintName from
 * DMSQLFormaterOld; only the statement shapes overridden here differ from the parent.
 */
public class DMSQLFormater extends DMSQLFormaterOld {

    public DMSQLFormater() {
        // Passes a null builder to the parent constructor, so the parent decides where output is
        // written.
        super(null);
    }

    public DMSQLFormater(StringBuilder out) {
        // Hands the caller's builder to the parent constructor unchanged.
        super(out);
    }

    @Override
    public DMHints getHints() {
        // Both formatInsertStmt and formatSelect call this accessor rather than a field, so a
        // subclass that overrides it changes hint output for both.
        return DMHints.getInstance();
    }

    @Override
    protected void formatNChar(SqlNCharExpr x) throws FormaterException {
        // The text is written between N' and ' exactly as stored, with no quote doubling here; for
        // example, text abc becomes N'abc'.
        buffer.append("N'");
        buffer.append(x.text);
        buffer.append('\'');
    }

    @Override
    protected void formatInsertStmt(SqlInsertStmt stmt) throws FormaterException {
        // Set while the column list is written, and read only when the statement takes its rows
        // from a subquery instead of a VALUES list.
        boolean hasRowNum = false;

        SqlInsert i = stmt.insert;
        buffer.append("INSERT ");

        // Hints sit between INSERT and INTO; both branches end with INTO, so only the hint text
        // differs.
        if (i.getHints() != null && !i.getHints().isEmpty()) {
            getHints().formatHints(i.getHints(), i, buffer);
            buffer.append("INTO ");
        } else {
            buffer.append("INTO ");
        }

        buffer.append(i.tableName);

        // An empty column list produces no parentheses at all, giving INSERT INTO T VALUES (...).
        if (!i.columnList.isEmpty()) {
            buffer.append(" (");
            Iterator iter = i.columnList.iterator();
            boolean flag = false;
            while (iter.hasNext()) {
                if (flag) {
                    buffer.append(", ");
                }
                Object item = iter.next();
                // Column entries may be identifier nodes or plain strings. Any other kind stops
                // formatting with an exception, leaving partial text in the buffer.
                if (item instanceof SqlIdentifierExpr) {
                    SqlIdentifierExpr idexpr = (SqlIdentifierExpr) item;
                    // The match ignores case, so ksql_seq also turns on the ROWNUM wrapper. The
                    // column name itself is still written exactly as given.
                    if (idexpr.value.equalsIgnoreCase("KSQL_SEQ")) {
                        hasRowNum = true;
                    }

                    buffer.append(idexpr.value);
                } else if (item instanceof String) {
                    buffer.append((String) item);
                } else {
                    throw new FormaterException("unexpect expression: '" + item + "'");
                }
                flag = true;
            }
            buffer.append(")");
        }

        // A non-empty valueList always wins. Only when it is empty is stmt.insert.subQuery
        // formatted, so that subquery must be present in that case.
        if (i.valueList.size() != 0) {
            buffer.append(" VALUES (");
            Iterator iter = i.valueList.iterator();
            boolean flag = false;
            while (iter.hasNext()) {
                if (flag) {
                    buffer.append(", ");
                }
                SqlExpr e = (SqlExpr) iter.next();
                this.formatExpr(e);
                flag = true;
            }
            buffer.append(")");
        } else {
            buffer.append(' ');
            // ROWNUM becomes the first value column, so it lands in whichever column is listed
            // first. For example, INSERT INTO T (KSQL_SEQ, A) with subquery SELECT X FROM S yields
            // INSERT INTO T (KSQL_SEQ, A) SELECT ROWNUM,KSQL_V1.* FROM (SELECT X FROM S) KSQL_V1.
            if (hasRowNum) {
                // KSQL_SEQ is filled from ROWNUM of the wrapped subquery
                buffer.append("SELECT ROWNUM,KSQL_V1.* FROM (");
            }
            formatSelectBase(stmt.insert.subQuery);
            if (hasRowNum) {
                buffer.append(") KSQL_V1");
            }
        }
    }

    @Override
    protected void formatColumnDef(SqlColumnDef column) throws FormaterException {
        // Writes the column name, then the mapped type. After that come DEFAULT, NULL or NOT NULL,
        // CONSTRAINT name, PRIMARY KEY, UNIQUE and CHECK, always in that order.
        buffer.append(column.name);
        buffer.append(" ");

        String dataType = column.dataType;
        // Type names are matched ignoring case. Length-bearing types print column.length as given;
        // VARCHAR and NVARCHAR are written as VARCHAR2 and NVARCHAR2.
        if (dataType.equalsIgnoreCase("CHAR")) {
            buffer.append("CHAR (");
            buffer.append(column.length);
            buffer.append(")");
        } else if (dataType.equalsIgnoreCase("VARCHAR") || dataType.equalsIgnoreCase("VARCHAR2")) {
            buffer.append("VARCHAR2 (");
            buffer.append(column.length);
            buffer.append(")");
        } else if (dataType.equalsIgnoreCase("NCHAR")) {
            buffer.append("NCHAR (");
            buffer.append(column.length);
            buffer.append(")");
        } else if (dataType.equalsIgnoreCase("NVARCHAR") || dataType.equalsIgnoreCase("NVARCHAR2")) {
            buffer.append("NVARCHAR2 (");
            buffer.append(column.length);
            buffer.append(")");
        } else if (dataType.equalsIgnoreCase("NUMBER") || dataType.equalsIgnoreCase("DECIMAL")) {
            // A negative precision means none was given. For example, precision 18 and scale 2
            // give NUMBER (18, 2), while precision -1 gives bare NUMBER.
            if (column.precision >= 0) {
                buffer.append("NUMBER (");
                buffer.append(column.precision);
                buffer.append(", ");
                buffer.append(column.scale);
                buffer.append(")");
            } else {
                buffer.append("NUMBER");
            }
        } else if (dataType.equalsIgnoreCase("INT") && !column.autoIncrement
                || dataType.equalsIgnoreCase("INTEGER") && !column.autoIncrement) {
            buffer.append("INT");
        } else if (dataType.equalsIgnoreCase("SMALLINT")) {
            buffer.append("SMALLINT");
        } else if (dataType.equalsIgnoreCase("BIGINT")) {
            buffer.append("BIGINT");
        } else if (dataType.equalsIgnoreCase("DATETIME") || dataType.equalsIgnoreCase("DATE")) {
            // DATE and DATETIME both become TIMESTAMP, so date-only columns also get a time part.
            buffer.append("TIMESTAMP");
        } else if (dataType.equalsIgnoreCase("LONG")) {
            buffer.append("LONG");
        } else if (dataType.equalsIgnoreCase("RAW") || dataType.equalsIgnoreCase("BINARY")) {
            buffer.append("RAW (");
            buffer.append(column.length);
            buffer.append(")");
        } else if (dataType.equalsIgnoreCase("LONG RAW")) {
            buffer.append("LONG RAW");
        } else if (dataType.equalsIgnoreCase("VARBINARY")) {
            buffer.append("VARBINARY (");
            buffer.append(column.length);
            buffer.append(")");
        } else if (dataType.equalsIgnoreCase("ROWID")) {
            buffer.append("ROWID");
        } else if (dataType.equalsIgnoreCase("BLOB")) {
            buffer.append("BLOB");
        } else if (dataType.equalsIgnoreCase("CLOB")) {
            buffer.append("CLOB");
        } else if (dataType.equalsIgnoreCase("NCLOB")) {
            buffer.append("NCLOB");
        } else if (dataType.equalsIgnoreCase("BFILE")) {
            buffer.append("BFILE");
        } else if (dataType.equalsIgnoreCase("UROWID")) {
            buffer.append("UROWID");
        } else if (dataType.equalsIgnoreCase("FLOAT")) {
            // A length of 0 means no precision was given: length 0 prints FLOAT, and length 24
            // prints FLOAT (24).
            if (column.length != 0) {
                buffer.append("FLOAT (");
                buffer.append(column.length);
                buffer.append(")");
            } else {
                buffer.append("FLOAT");
            }
        } else if ((dataType.equalsIgnoreCase("INT") || dataType.equalsIgnoreCase("INTEGER")) && column.autoIncrement) {
            // Auto-increment columns are still written as plain INT. No identity clause is added
            // here; the column name is stored under the key Identity in context instead.
            buffer.append("INT");
            context.put("Identity", column.name);
        } else {
            // Any type not matched above aborts the definition. The message names both the column
            // and the type so the bad entry can be found.
            throw new FormaterException("not support datatype, column name is '" + column.name + "' datatype is '" + column.dataType + "'");
        }

        if (column.defaultValueExpr != null) {
            buffer.append(" DEFAULT ");
            formatExpr(column.defaultValueExpr);
        }
        // allowNull works in three states. null writes nothing and leaves nullability to the
        // database default; TRUE writes NULL; FALSE writes NOT NULL.
        if (column.allowNull == null) {
            DisCardUtil.discard();
        } else if (column.allowNull == Boolean.TRUE) {
            // NULL is left out for primary-key columns, because a key column cannot be nullable
            // and NULL PRIMARY KEY would contradict itself.
            if (!column.isPrimaryKey) {
                buffer.append(" NULL");
            }
        } else if (column.allowNull == Boolean.FALSE) {
            buffer.append(" NOT NULL");
        } else {
            DisCardUtil.discard();
        }

        // The name is checked by the inherited validConstraintName before it is written. Because
        // it comes before PRIMARY KEY and UNIQUE, the name applies to those constraints, for
        // example ID INT NOT NULL CONSTRAINT PK_T PRIMARY KEY.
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
            // The check condition goes through formatExpr, so it gets the same identifier and
            // literal rendering as WHERE clauses.
            buffer.append(" CHECK (");
            formatExpr(column.checkExpr);
            buffer.append(")");
        }
    }

    @Override
    protected void formatSelect(SqlSelect select) throws FormaterException {
        // SELECT ... INTO new_table is rewritten as CREATE TABLE new_table AS SELECT ..., with the
        // rest of the query following unchanged.
        if (select.into != null) {
            buffer.append("CREATE TABLE ");
            buffer.append(select.into.new_table);
            buffer.append(" AS ");
        }

        // When a limit and an ORDER BY are both present, the query is wrapped as SELECT * FROM
        // (...), and the wrapper is closed with a ROWNUM filter after the ORDER BY. The closing
        // step tests the same two conditions, which keeps the parentheses balanced.
        if (select.limit != null && select.orderBy.size() != 0) {
            buffer.append("SELECT * FROM (SELECT ");
        } else {
            buffer.append("SELECT ");
        }

        // Hints come right after SELECT (or after the wrapper's inner SELECT) and before DISTINCT.
        this.getHints().formatHints(select.getHints(), select, buffer);

        // Only 0 (no DISTINCT) and 1 (DISTINCT) are accepted; any other value throws.
        if (select.distinct == 1) {
            buffer.append("DISTINCT ");
        } else if (select.distinct == 0) {
           DisCardUtil.discard();
        }else {
            throw new FormaterException("distinct option not support.");
        }

        if (select.limit != null) {
            // Offset and row count go out as TOP offset, count. For example, offset 0 and count 10
            // give TOP 0, 10. A percent limit is rejected only after this text has been written,
            // so the buffer holds partial output when that exception is thrown.
            buffer.append("TOP ").append(select.limit.offset).append(", ");
            buffer.append(select.limit.rowCount);
            buffer.append(' ');
            if (select.limit.type == SqlSelectLimit.Percent) {
                throw new FormaterException("Not support");
            }
        }

        {
            // Each item is written as expression plus optional alias, separated by comma and
            // space; flag suppresses the separator before the first item.
            Iterator iter = select.selectList.iterator();
            boolean flag = false;
            while (iter.hasNext()) {
                if (flag) {
                    buffer.append(", ");
                }
                SqlSelectItem item = (SqlSelectItem) iter.next();

                // A bare KSQL pseudo-column without an alias gets that pseudo-column name as its
                // alias, and this change is stored on the item itself. The aliased branch below
                // then prints the catalog column followed by the original name, so result columns
                // keep their KSQL names.
                if (item.expr instanceof SqlIdentifierExpr) {
                    if (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.KSQL_COL_NAME.value)
                            && item.alias == null) {
                        item.alias = Token.KSQL_COL_NAME.value;
                    } else if (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.TABNAME.value)
                            && item.alias == null) {
                        item.alias = Token.TABNAME.value;
                    } else if (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.KSQL_CREATETIME.value)
                            && item.alias == null) {
                        item.alias = Token.KSQL_CREATETIME.value;
                    } else if (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.KSQL_COL_TABNAME.value)
                            && item.alias == null) {
                        item.alias = Token.KSQL_COL_TABNAME.value;
                    } else if (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.KSQL_COL_LENGTH.value)
                            && item.alias == null) {
                        item.alias = Token.KSQL_COL_LENGTH.value;
                    } else if (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.KSQL_COL_TYPE.value)
                            && item.alias == null) {
                        item.alias = Token.KSQL_COL_TYPE.value;
                    } else if (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.KSQL_COL_NULLABLE.value)
                            && item.alias == null) {
                        item.alias = Token.KSQL_COL_NULLABLE.value;
                    } else if (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.KSQL_COL_DEFAULT.value)
                            && item.alias == null) {
                        item.alias = Token.KSQL_COL_DEFAULT.value;
                    } else if (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.INDNAME.value)
                            && item.alias == null) {
                        item.alias = Token.INDNAME.value;
                    } else if (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.KSQL_CONS_NAME.value)
                            && item.alias == null) {
                        item.alias = Token.KSQL_CONS_NAME.value;
                    } else if (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.KSQL_CONS_TABNAME.value)
                            && item.alias == null) {
                        item.alias = Token.KSQL_CONS_TABNAME.value;
                    } else if (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.KSQL_CONS_TYPE.value)
                            && item.alias == null) {
                        item.alias = Token.KSQL_CONS_TYPE.value;
                    }

                } else if (item.expr instanceof SqlAggregateExpr) {
                    List TparamList = ((SqlAggregateExpr) item.expr).paramList;
                    Iterator paramListItor = TparamList.iterator();
                    while (paramListItor.hasNext()) {
                        SqlExpr param = (SqlExpr) paramListItor.next();
                        if (param instanceof SqlIdentifierExpr) {
                            if (((SqlIdentifierExpr) param).value.equalsIgnoreCase(Token.KSQL_COL_NAME.value)) {
                                ((SqlIdentifierExpr) param).value = "COLUMN_NAME";
                            } else if (((SqlIdentifierExpr) param).value.equalsIgnoreCase(Token.KSQL_COL_TABNAME.value)) {
                                ((SqlIdentifierExpr) param).value = "TABLE_NAME";
                            } else if (((SqlIdentifierExpr) param).value.equalsIgnoreCase(Token.TABNAME.value)) {
                                ((SqlIdentifierExpr) param).value = "TABLE_NAME";
                            } else if (((SqlIdentifierExpr) param).value.equalsIgnoreCase(Token.INDNAME.value)) {
                                ((SqlIdentifierExpr) param).value = "INDEX_NAME";
                            } else if (((SqlIdentifierExpr) param).value.equalsIgnoreCase(Token.KSQL_CONS_NAME.value)) {
                                ((SqlIdentifierExpr) param).value = "CONSTRAINT_NAME";
                            } else if (((SqlIdentifierExpr) param).value.equalsIgnoreCase(Token.KSQL_CONS_TABNAME.value)) {
                                ((SqlIdentifierExpr) param).value = "TABLE_NAME";
                            } else if (((SqlIdentifierExpr) param).value.equalsIgnoreCase(Token.KSQL_CONS_TYPE.value)) {
                                ((SqlIdentifierExpr) param).value = "CONSTRAINT_TYPE";
                            } else if (((SqlIdentifierExpr) param).value.equalsIgnoreCase(Token.KSQL_COL_DEFAULT.value)) {
                                ((SqlIdentifierExpr) param).value = "DATA_DEFAULT";
                            } else if (((SqlIdentifierExpr) param).value.equalsIgnoreCase(Token.KSQL_COL_NULLABLE.value)) {
                                ((SqlIdentifierExpr) param).value = "NULLABLE";
                            } else if (((SqlIdentifierExpr) param).value.equalsIgnoreCase(Token.KSQL_COL_LENGTH.value)) {
                                ((SqlIdentifierExpr) param).value = "DATA_LENGTH";
                            } else if (((SqlIdentifierExpr) param).value.equalsIgnoreCase(Token.KSQL_COL_TYPE.value)) {
                                ((SqlIdentifierExpr) param).value = "DATA_TYPE";
                            }
                        }
                    }
                }

                // A fresh identifier carries the catalog name, so item.expr keeps its KSQL name
                // while the output reads the catalog column. Output is expression, a space, then
                // the alias with no AS keyword.
                if (item.alias != null && item.alias.length() != 0) {
                    if (item.expr instanceof SqlIdentifierExpr) {
                        if (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.KSQL_COL_NAME.value)) {
                            SqlIdentifierExpr colNameExpr = new SqlIdentifierExpr();
                            colNameExpr.value = "COLUMN_NAME";
                            formatExpr(colNameExpr);
                        } else if (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.TABNAME.value)) {
                            SqlIdentifierExpr tabNameExpr = new SqlIdentifierExpr();
                            tabNameExpr.value = "TABLE_NAME";
                            formatExpr(tabNameExpr);
                        } else if (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.KSQL_COL_TABNAME.value)) {
                            SqlIdentifierExpr tabNameExpr = new SqlIdentifierExpr();
                            tabNameExpr.value = "TABLE_NAME";
                            formatExpr(tabNameExpr);
                        } else if (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.KSQL_CREATETIME.value)) {
                            SqlIdentifierExpr tabNameExpr = new SqlIdentifierExpr();
                            tabNameExpr.value = "CREATE_TIME";
                            formatExpr(tabNameExpr);
                        } else if (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.INDNAME.value)) {
                            SqlIdentifierExpr colNameExpr = new SqlIdentifierExpr();
                            colNameExpr.value = "INDEX_NAME";
                            formatExpr(colNameExpr);
                        } else if (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.KSQL_CONS_NAME.value)) {
                            SqlIdentifierExpr tabNameExpr = new SqlIdentifierExpr();
                            tabNameExpr.value = "CONSTRAINT_NAME";
                            formatExpr(tabNameExpr);
                        } else if (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.KSQL_CONS_TABNAME.value)) {
                            SqlIdentifierExpr tabExpr = new SqlIdentifierExpr();
                            tabExpr.value = "TABLE_NAME";
                            formatExpr(tabExpr);
                        } else if (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.KSQL_CONS_TYPE.value)) {
                            SqlIdentifierExpr conNameExpr = new SqlIdentifierExpr();
                            conNameExpr.value = "CONSTRAINT_TYPE";
                            formatExpr(conNameExpr);
                        } else if (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.KSQL_COL_DEFAULT.value)) {
                            SqlIdentifierExpr defaultExpr = new SqlIdentifierExpr();
                            defaultExpr.value = "DATA_DEFAULT";
                            formatExpr(defaultExpr);
                        } else if (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.KSQL_COL_NULLABLE.value)) {
                            SqlIdentifierExpr nullableExpr = new SqlIdentifierExpr();
                            nullableExpr.value = "NULLABLE";
                            formatExpr(nullableExpr);
                        } else if (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.KSQL_COL_TYPE.value)) {
                            SqlIdentifierExpr colTypeExpr = new SqlIdentifierExpr();
                            colTypeExpr.value = "DATA_TYPE";
                            formatExpr(colTypeExpr);
                        } else if (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.KSQL_COL_LENGTH.value)) {
                            SqlIdentifierExpr colLengthExpr = new SqlIdentifierExpr();
                            colLengthExpr.value = "DATA_LENGTH";
                            formatExpr(colLengthExpr);
                        } else {
                            // Identifiers that are not pseudo-columns are formatted unchanged,
                            // followed by their alias.
                            formatExpr(item.expr);
                        }
                    } else {
                        formatExpr(item.expr);
                    }

                    buffer.append(" ");
                    buffer.append(item.alias);
                } else {
                    // Missing aliases were filled above, so items get here only when their alias
                    // is an empty string rather than null. These are written through the
                    // two-argument formatExpr, and no alias follows.
                    if (item.expr instanceof SqlIdentifierExpr) {
                        if (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.KSQL_COL_NAME.value)) {
                            SqlIdentifierExpr colNameExpr = new SqlIdentifierExpr();
                            colNameExpr.value = "COLUMN_NAME";
                            formatExpr(colNameExpr, false);
                        } else if (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.TABNAME.value)) {
                            SqlIdentifierExpr tabNameExpr = new SqlIdentifierExpr();
                            tabNameExpr.value = "TABLE_NAME";
                            formatExpr(tabNameExpr, false);
                        } else if (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.KSQL_CREATETIME.value)) {
                            SqlIdentifierExpr tabNameExpr = new SqlIdentifierExpr();
                            tabNameExpr.value = "CREATE_TIME";
                            formatExpr(tabNameExpr, false);
                        } else if (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.INDNAME.value)) {
                            SqlIdentifierExpr colNameExpr = new SqlIdentifierExpr();
                            colNameExpr.value = "INDEX_NAME";
                            formatExpr(colNameExpr, false);
                        } else if (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.KSQL_CONS_NAME.value)) {
                            SqlIdentifierExpr conNameExpr = new SqlIdentifierExpr();
                            conNameExpr.value = "CONSTRAINT_NAME";
                            formatExpr(conNameExpr, false);
                        } else if (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.KSQL_CONS_TABNAME.value)) {
                            SqlIdentifierExpr tabExpr = new SqlIdentifierExpr();
                            tabExpr.value = "TABLE_NAME";
                            formatExpr(tabExpr, false);
                        } else if (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.KSQL_CONS_TYPE.value)) {
                            SqlIdentifierExpr conTypeExpr = new SqlIdentifierExpr();
                            conTypeExpr.value = "CONSTRAINT_TYPE";
                            formatExpr(conTypeExpr, false);
                        } else if (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.KSQL_COL_DEFAULT.value)) {
                            SqlIdentifierExpr defaultExpr = new SqlIdentifierExpr();
                            defaultExpr.value = "DATA_DEFAULT";
                            formatExpr(defaultExpr, false);
                        } else if (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.KSQL_COL_NULLABLE.value)) {
                            SqlIdentifierExpr nullableExpr = new SqlIdentifierExpr();
                            nullableExpr.value = "NULLABLE";
                            formatExpr(nullableExpr, false);
                        } else {
                            formatExpr(item.expr, false);
                        }
                    } else {
                        formatExpr(item.expr, false);
                    }
                }
                flag = true;
            }
        }

        if (select.tableSource != null) {
            // With no table source the query reads from DUAL, so a query such as SELECT 1 still
            // has a FROM clause.
            buffer.append(" FROM ");
            formatTableSource(select.tableSource);
        } else {
            buffer.append(" FROM DUAL");
        }

        if (select.condition != null) {
            buffer.append(" WHERE ");
            formatExpr(select.condition);
        }

        // START WITH is optional but CONNECT BY is required; a hierarchical clause without a
        // connect condition throws after START WITH may already be in the buffer.
        if (select.hierarchicalQueryClause != null) {
            if (select.hierarchicalQueryClause.startWithCondition != null) {
                buffer.append(" START WITH ");
                formatExpr(select.hierarchicalQueryClause.startWithCondition);
            }

            if (select.hierarchicalQueryClause.connectByCondition != null) {
                buffer.append(" CONNECT BY ");
                formatExpr(select.hierarchicalQueryClause.connectByCondition);
            } else {
                throw new FormaterException("connectByCondition is null");
            }
        }

        if (select.groupBy.size() != 0) {
            buffer.append(" GROUP BY ");
            // With rollup, every grouping expression goes inside one ROLLUP(...). For example, A
            // and B become GROUP BY ROLLUP(A, B).
            if (select.hasWithRollUp) {
                buffer.append("ROLLUP(");
            }
            boolean flag = false;
            Iterator iter = select.groupBy.iterator();
            while (iter.hasNext()) {
                if (flag) {
                    buffer.append(", ");
                }
                SqlExpr expr = (SqlExpr) iter.next();
                formatExpr(expr);
                flag = true;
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
            boolean flag = false;
            Iterator iter = select.orderBy.iterator();
            while (iter.hasNext()) {
                if (flag) {
                    buffer.append(", ");
                }
                SqlOrderByItem item = (SqlOrderByItem) iter.next();
                // A chineseOrderByMode other than -1 wraps the key in NLSSORT. Modes 2, 3 and 4
                // choose pinyin, stroke and radical collation, so mode 2 on NAME gives
                // NLSSORT(NAME,'NLS_SORT=SCHINESE_PINYIN_M').
                if (item.chineseOrderByMode != -1) {
                    buffer.append("NLSSORT(");
                    this.formatExpr(item.expr);
                    buffer.append(",'NLS_SORT=");
                    if (item.chineseOrderByMode == 2) {
                        buffer.append("SCHINESE_PINYIN_M')");
                    } else if (item.chineseOrderByMode == 3) {
                        buffer.append("SCHINESE_STROKE_M')");
                    } else if (item.chineseOrderByMode == 4) {
                        buffer.append("SCHINESE_RADICAL_M')");
                    }
                } else {
                    this.formatExpr(item.expr);
                }
                // Only mode 0 gives ASC; every other value gives DESC, which is always written out
                // explicitly.
                if (item.mode == 0) {
                    buffer.append(" ASC");
                } else {
                    buffer.append(" DESC");
                }
                flag = true;
            }

            if (select.limit != null) {
                // Closes the wrapper opened before the select list and filters on the row count
                // only, ignoring the offset. For example, count 10 with ORDER BY A gives SELECT *
                // FROM (SELECT TOP 0, 10 ... ORDER BY A ASC) WHERE ROWNUM <= 10.
                buffer.append(") WHERE ROWNUM <= ");
                buffer.append(select.limit.rowCount);
                if (select.limit.type == SqlSelectLimit.Percent) {
                    throw new FormaterException("Not support");
                }
            }
        }
    }

    @Override
    protected void formatTableSource(SqlTableSourceBase ts) throws FormaterException {
        // A null source writes nothing, which lets join and subquery recursion pass through empty
        // sides without checks.
        if (ts == null) {
            return;
        }

        if (ts instanceof SqlTableSource) {
            SqlTableSource t = (SqlTableSource) ts;
            if (t.isVariableTable()) {
                // A variable table is written as a TABLE(?) bind placeholder; the table name is
                // not written.
                buffer.append("TABLE(?)");
            } else if (t.name.equalsIgnoreCase(Token.USERTABLES.value)) {
                // KSQL pseudo tables are replaced by catalog views or inline queries. Their column
                // names (TABLE_NAME, CREATE_TIME, INDEX_NAME, CONSTRAINT_NAME and so on) are the
                // same names formatSelect substitutes for pseudo-columns, so the two mappings must
                // be kept in step.
                buffer.append("(SELECT NAME TABLE_NAME,CRTDATE CREATE_TIME FROM SYSOBJECTS WHERE subtype$ IN ('UTAB', 'VIEW') AND SCHID = SYS_CONTEXT('USERENV','CURRENT_SCHEMAID'))");
            } else if (t.name.equalsIgnoreCase(Token.USERCOLUMNS.value)) {
                buffer.append("USER_TAB_COLUMNS");
            } else if (t.name.equalsIgnoreCase(Token.SYSINDEXES.value)) {
                // Index and constraint names are merged with UNION, and the result exposes them
                // under the first query's column names, INDEX_NAME and TABLE_NAME.
                buffer.append("(SELECT INDEX_NAME,TABLE_NAME FROM USER_INDEXES WHERE TABLE_OWNER = SYS_CONTEXT('USERENV','CURRENT_SCHEMA') UNION SELECT CONSTRAINT_NAME,TABLE_NAME FROM USER_CONSTRAINTS WHERE OWNER = SYS_CONTEXT('USERENV','CURRENT_SCHEMA'))");
            } else if (t.name.equalsIgnoreCase(Token.SYSCONSTRAINTS.value)) {
                buffer.append("USER_CONSTRAINTS");
            } else {
                buffer.append(t.name);
            }

            // Aliases are written in upper case, so references to the alias elsewhere must match
            // when the alias is quoted.
            if (t.alias != null && t.alias.length() != 0) {
                buffer.append(" ");
                buffer.append(t.alias.toUpperCase());
            }

            // Only a holdlock hint, in any letter case, turns into FOR UPDATE. It is placed right
            // after the table in the FROM clause, and other hints are dropped.
            if (t.lockingHint != null && t.lockingHint.length() > 0 && "holdlock".equalsIgnoreCase(t.lockingHint)) {
                buffer.append(" FOR UPDATE");
            }
        } else if (ts instanceof SqlJoinedTableSource) {
            SqlJoinedTableSource x = (SqlJoinedTableSource) ts;
            // Joins are written left side, join keyword, right side, then an ON condition if one
            // exists; nested joins on either side are handled by recursion. An unknown join type
            // throws after the left side is written.
            formatTableSource(x.left);
            switch (x.joinType) {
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
            formatTableSource(x.right);
            if (x.condition != null) {
                buffer.append(" ON ");
                formatExpr(x.condition);
            }
        } else if (ts instanceof SqlSubQueryTableSource) {
            SqlSubQueryTableSource x = (SqlSubQueryTableSource) ts;

            // The subquery is written inside parentheses by formatSelectBase, which may re-enter
            // formatSelect; its alias, when present, is written in upper case.
            buffer.append("(");
            formatSelectBase(x.subQuery);
            buffer.append(")");
            if (ts.alias != null) {
                buffer.append(" ");
                buffer.append(ts.alias.toUpperCase());
            }
        } else {
            // Any other table-source kind stops formatting, and the message includes the source's
            // string form.
            throw new FormaterException("not support tableSource:" + ts);
        }
    }
}
