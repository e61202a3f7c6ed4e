/*
 * Turns parsed KSQL statement trees into Oracle-dialect SQL text by appending to the inherited
 * buffer, overriding the inherited insert, column-definition, select and table-source formatting.
 * Expressions go through the inherited formatExpr, and nested queries go through formatSelectBase,
 * so formatting recurses through those hooks. formatSelect turns row limits into ROWNUM filters
 * and may wrap the query once or twice, adding a parallel hint that is read from system properties
 * on each call. Select items, aggregate arguments and table names that match certain Token values
 * are rewritten to Oracle data-dictionary columns and views. Some of these rewrites change the
 * statement tree in place.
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
import kd.bos.ksql.dom.expr.SqlCharExpr;
import kd.bos.ksql.dom.expr.SqlExpr;
import kd.bos.ksql.dom.expr.SqlIdentifierExpr;
import kd.bos.ksql.dom.expr.SqlNCharExpr;
import kd.bos.ksql.dom.stmt.SqlInsertStmt;
import kd.bos.ksql.parser.Token;
import kd.bos.util.DisCardUtil;

public class OceanBaseForOracleSQLFormater extends OracleSQLFormater {

    /**
     * System property that switches the parallel hint. When it is absent, the hint stays enabled;
     * any value other than "true" (case-insensitive) turns it off.
     */
    private static String KEY_PARALLEL_ENABLE = "oracle.parallel.enable";
    /**
     * System property holding the parallel degree. When it is absent or is not a valid int, the
     * degree is 8.
     */
    private static String KEY_PARALLEL_NUM = "oracle.parallel.num";

    /**
     * Passes null to the superclass constructor in place of a caller-supplied StringBuilder.
     */
    public OceanBaseForOracleSQLFormater(){
        super(null);
    }

    /**
     * Hands the caller's builder to the superclass constructor, which owns the buffer that every
     * format method appends to.
     */
    public OceanBaseForOracleSQLFormater(StringBuilder sb) {
        super(sb);
    }

    /**
     * Returns the shared Oracle9iHints instance, which renders statement hints for both
     * formatInsertStmt and formatSelect.
     */
    public OracleHints getHints() {
        return Oracle9iHints.getInstance();
    }

    protected String getParallelHint() {
        int num = getParallelNum();

        if (num > 0) {
            return "/*+parallel(" + num + ")*/";
        }

        return "";
    }

    /**
     * Reads both properties on every call without caching, so a changed property affects the next
     * statement formatted. It returns -1 when disabled, otherwise the configured degree or 8 as
     * the fallback.
     */
    private int getParallelNum() {
        String str;

        boolean enable = true;
        str = System.getProperty(KEY_PARALLEL_ENABLE);
        if (str != null) {
            try {
                // Boolean.parseBoolean never throws; it yields false for anything but "true"
                // ignoring case, so a value such as "yes" disables the hint.
                enable = Boolean.parseBoolean(str);
            } catch (Exception t) {
                DisCardUtil.discard();
            }
        }

        // A disabled switch skips the degree lookup entirely, and -1 makes getParallelHint return
        // an empty string.
        if (!enable) {
            return -1;
        }

        int num = 8;

        str = System.getProperty(KEY_PARALLEL_NUM);
        if (str != null) {
            try {
                // Integer.parseInt throws NumberFormatException on text like "abc" or " 4" with
                // spaces; the catch keeps the default 8. A value of "0" parses and yields no hint.
                num = Integer.parseInt(str);
            } catch (Exception t) {
                DisCardUtil.discard();
            }
        }

        return num;
    }

    /**
     * Writes the national-character literal as N'text', appending expr.text unchanged between the
     * quotes.
     */
    protected void formatNChar(SqlNCharExpr expr) throws FormaterException {
        buffer.append("N'");
        buffer.append(expr.text);
        buffer.append("'");
    }

    /**
     * Emits INSERT, any hints, INTO and the table, then an optional column list, then either a
     * VALUES list or a subquery. The column loop must run first, because it sets hasRowNum, which
     * later decides whether the subquery is wrapped with ROWNUM.
     */
    protected void formatInsertStmt(SqlInsertStmt stmt) throws FormaterException {
        boolean hasRowNum = false;
        SqlInsert insert = stmt.insert;

        buffer.append("INSERT ");

        // Hints sit between INSERT and INTO; both branches then append the same "INTO ".
        if (insert.getHints() != null && !insert.getHints().isEmpty()) {
            getHints().formatHints(insert.getHints(), insert, buffer);

            buffer.append("INTO ");
        } else {
            buffer.append("INTO ");
        }
        buffer.append(insert.tableName);

        // Columns may be SqlIdentifierExpr or plain String; any other element throws
        // FormaterException. An empty list omits the parentheses altogether.
        if (insert.columnList.isEmpty() == false) {
            buffer.append(" (");
            Iterator iterator = insert.columnList.iterator();
            boolean flag = false;
            while (iterator.hasNext()) {
                if (flag) {
                    buffer.append(", ");
                }
                Object colItem = iterator.next();
                if (colItem instanceof SqlIdentifierExpr) {
                    SqlIdentifierExpr identExpr = (SqlIdentifierExpr) colItem;
                    // Only an identifier column named KSQL_SEQ (any case) triggers the ROWNUM
                    // wrapper; a String column with that name does not.
                    if (identExpr.value.equalsIgnoreCase("KSQL_SEQ")) {
                        hasRowNum = true;
                    }
                    buffer.append(identExpr.value);
                } else if (colItem instanceof String) {
                    buffer.append((String) colItem);
                } else {
                    throw new FormaterException("unexpect expression: '" + colItem + "'");
                }
                flag = true;
            }
            buffer.append(")");
        }

        // A non-empty valueList selects the VALUES form, and each element is cast to SqlExpr.
        // Otherwise the statement is written from insert.subQuery.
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
            // ROWNUM becomes the first selected column, followed by every column of the subquery,
            // so the insert column list must line up with that order. For example, with columns
            // (KSQL_SEQ, A) the output is INSERT INTO T (KSQL_SEQ, A) SELECT ROWNUM,KSQL_V1.* FROM
            // (...) KSQL_V1.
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
     * Maps the column's type name case-insensitively to an Oracle type, then appends the default,
     * nullability, constraint name, PRIMARY KEY, UNIQUE and CHECK in that fixed order. For
     * example, a VARCHAR column NAME of length 50 becomes "NAME VARCHAR2 (50)". An unlisted type
     * throws FormaterException after the name has already been appended.
     */
    protected void formatColumnDef(SqlColumnDef column) throws FormaterException {
        buffer.append(column.name);
        buffer.append(" ");
        if (column.dataType.equalsIgnoreCase("CHAR")) {
            buffer.append("CHAR (");
            buffer.append(column.length);
            buffer.append(")");
        }else if (column.dataType.equalsIgnoreCase("VARCHAR")
                || column.dataType.equalsIgnoreCase("VARCHAR2")) {
            buffer.append("VARCHAR2 (");
            buffer.append(column.length);
            buffer.append(")");
        } else if (column.dataType.equalsIgnoreCase("NCHAR")) {
            buffer.append("NCHAR (");
            buffer.append(column.length);
            buffer.append(")");
        } else if (column.dataType.equalsIgnoreCase("NVARCHAR")
                || column.dataType.equalsIgnoreCase("NVARCHAR2")) {
            buffer.append("NVARCHAR2 (");
            buffer.append(column.length);
            buffer.append(")");
        } else if (column.dataType.equalsIgnoreCase("NUMBER")
                || column.dataType.equalsIgnoreCase("DECIMAL")) {
            // A negative precision gives bare NUMBER; precision 18 with scale 2 gives "NUMBER (18,
            // 2)".
            if (column.precision >= 0) {
                buffer.append("NUMBER (");
                buffer.append(column.precision);
                buffer.append(", ");
                buffer.append(column.scale);
                buffer.append(")");
            } else {
                buffer.append("NUMBER");
            }
        } else if ((column.dataType.equalsIgnoreCase("INT") && column.autoIncrement == false)
                || (column.dataType.equalsIgnoreCase("INTEGER")
                        && column.autoIncrement == false)) {
            // This branch excludes auto-increment columns, which fall through to the INT/INTEGER
            // branch further down.
            buffer.append("NUMBER (10)");
        } else if (column.dataType.equalsIgnoreCase("SMALLINT")) {
            // SMALLINT gets the same ten-digit NUMBER as a plain INT.
            buffer.append("NUMBER (10)");
        } else if (column.dataType.equalsIgnoreCase("BIGINT")) {
            buffer.append("NUMBER (19)");
        } else if (column.dataType.equalsIgnoreCase("DATETIME")
                || column.dataType.equalsIgnoreCase("DATE")) {
            buffer.append("DATE");
        } else if (column.dataType.equalsIgnoreCase("LONG")) {
            buffer.append("LONG");
        } else if (column.dataType.equalsIgnoreCase("RAW")
                || column.dataType.equalsIgnoreCase("BINARY")) {
            buffer.append("RAW (");
            buffer.append(column.length);
            buffer.append(")");
        } else if (column.dataType.equalsIgnoreCase("LONG RAW")
                || column.dataType.equalsIgnoreCase("VARBINARY")) {
            // LONG RAW and VARBINARY are written as RAW with the column length, the same as RAW
            // and BINARY.
            buffer.append("RAW (");
            buffer.append(column.length);
            buffer.append(")");
        } else if (column.dataType.equalsIgnoreCase("ROWID")) {
            buffer.append("ROWID");
        } else if (column.dataType.equalsIgnoreCase("BLOB")) {
            buffer.append("BLOB");
        } else if (column.dataType.equalsIgnoreCase("CLOB")
                || column.dataType.equalsIgnoreCase("NCLOB")) {
            // NCLOB is written as CLOB.
            buffer.append("CLOB");
        } else if (column.dataType.equalsIgnoreCase("BFILE")) {
            buffer.append("BFILE");
        } else if (column.dataType.equalsIgnoreCase("UROWID")) {
            buffer.append("UROWID");
        } else if (column.dataType.equalsIgnoreCase("FLOAT")) {
            // A length of 0 means no length was given, so bare FLOAT is written; length 126 gives
            // "FLOAT (126)".
            if (column.length != 0) {
                buffer.append("FLOAT (");
                buffer.append(column.length);
                buffer.append(")");
            } else {
                buffer.append("FLOAT");
            }
        } else if ((column.dataType.equalsIgnoreCase("INT") || column.dataType.equalsIgnoreCase("INTEGER")) && column.autoIncrement == true) {
            // An auto-increment integer is written as INT, and its name is stored in the shared
            // context map under the "Identity" key.
            buffer.append("INT");
            context.put("Identity", column.name);
        } else if (column.dataType.equalsIgnoreCase("XMLTYPE")
                || column.dataType.equalsIgnoreCase("XML")) {
            buffer.append("XMLTYPE");
        } else {
            throw new FormaterException(
                    "not support datatype, column name is '" + column.name + "' datatype is '"
                            + column.dataType + "'");
        }

        if (column.defaultValueExpr != null) {
            buffer.append(" DEFAULT ");
            // A char or nchar default whose toString() is empty is written as a single-space
            // literal, giving "DEFAULT  ' ' ". Any other default goes through formatExpr.
            if ((column.defaultValueExpr instanceof SqlCharExpr || column.defaultValueExpr instanceof SqlNCharExpr)
                    && "".equals(column.defaultValueExpr.toString())) {
                buffer.append(" ' ' ");
            } else {
                formatExpr(column.defaultValueExpr);
            }
        }
        // TRUE writes NULL except on primary-key columns; FALSE writes NOT NULL; a null allowNull
        // writes nothing, so the database default applies.
        if (column.allowNull != null && column.allowNull == Boolean.TRUE) {
            if (!column.isPrimaryKey) {
                buffer.append(" NULL");
            }
        } else if (column.allowNull != null && column.allowNull == Boolean.FALSE) {
            buffer.append(" NOT NULL");
        } else {
            DisCardUtil.discard();
        }

        if (column.containtName != null && column.containtName.length() != 0) {
            // The inherited validConstraintName checks the name before it is written after
            // CONSTRAINT.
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
     * Writes an Oracle SELECT with ROWNUM in place of a limit. Select items and aggregate
     * arguments in the given tree are changed as a side effect: aliases are filled in and
     * identifier values are renamed.
     */
    protected void formatSelect(SqlSelect select) throws FormaterException {
        if (select.into != null) {
            buffer.append("CREATE TABLE ");
            buffer.append(select.into.new_table);
            buffer.append(" AS ");
        }
        // startPos is taken after any CREATE TABLE prefix, so the offset wrapper further down is
        // inserted inside it.
        int startPos = buffer.length();

        // A limit with ORDER BY, GROUP BY or DISTINCT needs the query wrapped, because ROWNUM is
        // assigned before sorting, grouping and removing duplicates. The closing ") WHERE ROWNUM <= n" is appended further down.
        // Without ordering or grouping, ROWNUM goes straight into the WHERE clause instead.
        if ((select.limit == null) || (select.orderBy.size() == 0 && select.groupBy.size() == 0 && select.distinct != 1)) {
            buffer.append("SELECT ");
        } else {
            buffer.append("SELECT * FROM (SELECT ");
        }

        // Hints come right after SELECT (or after the opening of the limit wrapper) and before
        // DISTINCT.
        getHints().formatHints(select.getHints(), select, buffer);

        // distinct is 1 for DISTINCT and 0 for none; any other value throws FormaterException.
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
            SqlSelectItem item = (SqlSelectItem) iterator.next();

            // An identifier that matches one of these Token values and has no alias gets the token
            // value as its alias. That sends it through the aliased branch below, so the
            // dictionary column it is renamed to keeps the KSQL name as its result label.
            if (item.expr instanceof SqlIdentifierExpr) {
                if (((SqlIdentifierExpr) item.expr).value
                        .equalsIgnoreCase(Token.KSQL_COL_NAME.value) && item.alias == null) {
                    item.alias = Token.KSQL_COL_NAME.value;
                } else if (((SqlIdentifierExpr) item.expr).value
                        .equalsIgnoreCase(Token.KSQL_COL_DEFAULT.value) && item.alias == null) {
                    item.alias = Token.KSQL_COL_DEFAULT.value;
                } else if (((SqlIdentifierExpr) item.expr).value
                        .equalsIgnoreCase(Token.TABNAME.value) && item.alias == null) {
                    item.alias = Token.TABNAME.value;
                } else if (((SqlIdentifierExpr) item.expr).value
                        .equalsIgnoreCase(Token.KSQL_CREATETIME.value) && item.alias == null) {
                    item.alias = Token.KSQL_CREATETIME.value;
                } else if (((SqlIdentifierExpr) item.expr).value
                        .equalsIgnoreCase(Token.KSQL_COL_TABNAME.value) && item.alias == null) {
                    item.alias = Token.KSQL_COL_TABNAME.value;
                } else if (((SqlIdentifierExpr) item.expr).value
                        .equalsIgnoreCase(Token.KSQL_COL_LENGTH.value) && item.alias == null) {
                    item.alias = Token.KSQL_COL_LENGTH.value;
                } else if (((SqlIdentifierExpr) item.expr).value
                        .equalsIgnoreCase(Token.KSQL_COL_TYPE.value) && item.alias == null) {
                    item.alias = Token.KSQL_COL_TYPE.value;
                } else if (((SqlIdentifierExpr) item.expr).value
                        .equalsIgnoreCase(Token.KSQL_COL_NULLABLE.value) && item.alias == null) {
                    item.alias = Token.KSQL_COL_NULLABLE.value;
                } else if (((SqlIdentifierExpr) item.expr).value
                        .equalsIgnoreCase(Token.INDNAME.value) && item.alias == null) {
                    item.alias = Token.INDNAME.value;
                } else if (((SqlIdentifierExpr) item.expr).value
                        .equalsIgnoreCase(Token.KSQL_CONS_NAME.value) && item.alias == null) {
                    item.alias = Token.KSQL_CONS_NAME.value;
                } else if (((SqlIdentifierExpr) item.expr).value
                        .equalsIgnoreCase(Token.KSQL_CONS_TABNAME.value) && item.alias == null) {
                    item.alias = Token.KSQL_CONS_TABNAME.value;
                } else if (((SqlIdentifierExpr) item.expr).value
                        .equalsIgnoreCase(Token.KSQL_CONS_TYPE.value) && item.alias == null) {
                    item.alias = Token.KSQL_CONS_TYPE.value;
                }
            } else if (item.expr instanceof SqlAggregateExpr) {
                // Identifier arguments of an aggregate are renamed in place to dictionary column
                // names. For example, an argument equal to Token.TABNAME.value becomes TABLE_NAME,
                // so COUNT over it renders as COUNT(TABLE_NAME) with no alias.
                List TparamList = ((SqlAggregateExpr) item.expr).paramList;
                Iterator paramListItor = TparamList.iterator();
                while (paramListItor.hasNext()) {
                    SqlExpr param = (SqlExpr) paramListItor.next();
                    if (param instanceof SqlIdentifierExpr) {
                        if (((SqlIdentifierExpr) param).value
                                .equalsIgnoreCase(Token.KSQL_COL_NAME.value)) {
                            ((SqlIdentifierExpr) param).value = "COLUMN_NAME";
                        } else if (((SqlIdentifierExpr) param).value
                                .equalsIgnoreCase(Token.KSQL_COL_TABNAME.value)) {
                            ((SqlIdentifierExpr) param).value = "TABLE_NAME";
                        } else if (((SqlIdentifierExpr) param).value
                                .equalsIgnoreCase(Token.TABNAME.value)) {
                            ((SqlIdentifierExpr) param).value = "TABLE_NAME";
                        } else if (((SqlIdentifierExpr) param).value
                                .equalsIgnoreCase(Token.INDNAME.value)) {
                            ((SqlIdentifierExpr) param).value = "INDEX_NAME";
                        } else if (((SqlIdentifierExpr) param).value
                                .equalsIgnoreCase(Token.KSQL_CONS_NAME.value)) {
                            ((SqlIdentifierExpr) param).value = "CONSTRAINT_NAME";
                        } else if (((SqlIdentifierExpr) param).value
                                .equalsIgnoreCase(Token.KSQL_CONS_TABNAME.value)) {
                            ((SqlIdentifierExpr) param).value = "TABLE_NAME";
                        } else if (((SqlIdentifierExpr) param).value
                                .equalsIgnoreCase(Token.KSQL_CONS_TYPE.value)) {
                            ((SqlIdentifierExpr) param).value = "CONSTRAINT_TYPE";
                        } else if (((SqlIdentifierExpr) param).value
                                .equalsIgnoreCase(Token.KSQL_COL_DEFAULT.value)) {
                            ((SqlIdentifierExpr) param).value = "DATA_DEFAULT";
                        } else if (((SqlIdentifierExpr) param).value
                                .equalsIgnoreCase(Token.KSQL_COL_NULLABLE.value)) {
                            ((SqlIdentifierExpr) param).value = "NULLABLE";
                        } else if (((SqlIdentifierExpr) param).value
                                .equalsIgnoreCase(Token.KSQL_COL_LENGTH.value)) {
                            ((SqlIdentifierExpr) param).value = "DATA_LENGTH";
                        } else if (((SqlIdentifierExpr) param).value
                                .equalsIgnoreCase(Token.KSQL_COL_TYPE.value)) {
                            ((SqlIdentifierExpr) param).value = "DATA_TYPE";
                        }
                    }
                }
            }

            // Aliased items write the expression, a space, and the alias upper-cased, without AS.
            // For matching tokens the expression is replaced by a freshly built identifier holding
            // the dictionary column name.
            if (item.alias != null && item.alias.length() != 0) {
                if (item.expr instanceof SqlIdentifierExpr) {
                    if (((SqlIdentifierExpr) item.expr).value
                            .equalsIgnoreCase(Token.KSQL_COL_NAME.value)) {
                        SqlIdentifierExpr columnNameExpr = new SqlIdentifierExpr();
                        columnNameExpr.value = "COLUMN_NAME";
                        formatExpr(columnNameExpr);
                    } else if (((SqlIdentifierExpr) item.expr).value
                            .equalsIgnoreCase(Token.TABNAME.value)) {
                        SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
                        tableNameExpr.value = "TABLE_NAME";
                        formatExpr(tableNameExpr);
                    } else if (((SqlIdentifierExpr) item.expr).value
                            .equalsIgnoreCase(Token.KSQL_COL_TABNAME.value)) {
                        SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
                        tableNameExpr.value = "TABLE_NAME";
                        formatExpr(tableNameExpr);
                    } else if (((SqlIdentifierExpr) item.expr).value
                            .equalsIgnoreCase(Token.KSQL_CREATETIME.value)) {
                        SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
                        tableNameExpr.value = "CREATE_TIME";
                        formatExpr(tableNameExpr);
                    } else if (((SqlIdentifierExpr) item.expr).value
                            .equalsIgnoreCase(Token.INDNAME.value)) {
                        SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
                        tableNameExpr.value = "INDEX_NAME";
                        formatExpr(tableNameExpr);
                    } else if (((SqlIdentifierExpr) item.expr).value
                            .equalsIgnoreCase(Token.KSQL_CONS_NAME.value)) {
                        SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
                        tableNameExpr.value = "CONSTRAINT_NAME";
                        formatExpr(tableNameExpr);
                    } else if (((SqlIdentifierExpr) item.expr).value
                            .equalsIgnoreCase(Token.KSQL_CONS_TABNAME.value)) {
                        SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
                        tableNameExpr.value = "TABLE_NAME";
                        formatExpr(tableNameExpr);
                    } else if (((SqlIdentifierExpr) item.expr).value
                            .equalsIgnoreCase(Token.KSQL_CONS_TYPE.value)) {
                        SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
                        tableNameExpr.value = "CONSTRAINT_TYPE";
                        formatExpr(tableNameExpr);
                    } else if (((SqlIdentifierExpr) item.expr).value
                            .equalsIgnoreCase(Token.KSQL_COL_DEFAULT.value)) {
                        SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
                        tableNameExpr.value = "DATA_DEFAULT";
                        formatExpr(tableNameExpr);
                    } else if (((SqlIdentifierExpr) item.expr).value
                            .equalsIgnoreCase(Token.KSQL_COL_NULLABLE.value)) {
                        SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
                        tableNameExpr.value = "NULLABLE";
                        formatExpr(tableNameExpr);
                    } else if (((SqlIdentifierExpr) item.expr).value
                            .equalsIgnoreCase(Token.KSQL_COL_TYPE.value)) {
                        SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
                        tableNameExpr.value = "DATA_TYPE";
                        formatExpr(tableNameExpr);
                    } else if (((SqlIdentifierExpr) item.expr).value
                            .equalsIgnoreCase(Token.KSQL_COL_LENGTH.value)) {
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
                buffer.append(item.alias.toUpperCase());
            } else {
                // Matching tokens reach this branch only when their alias is an empty string,
                // because a null alias was already filled in above. Items here are written with
                // formatExpr(expr, false).
                if (item.expr instanceof SqlIdentifierExpr) {
                    if (((SqlIdentifierExpr) item.expr).value
                            .equalsIgnoreCase(Token.KSQL_COL_NAME.value)) {
                        SqlIdentifierExpr columnNameExpr = new SqlIdentifierExpr();
                        columnNameExpr.value = "COLUMN_NAME";
                        formatExpr(columnNameExpr, false);
                    } else if (((SqlIdentifierExpr) item.expr).value
                            .equalsIgnoreCase(Token.TABNAME.value)) {
                        SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
                        tableNameExpr.value = "TABLE_NAME";
                        formatExpr(tableNameExpr, false);
                    } else if (((SqlIdentifierExpr) item.expr).value
                            .equalsIgnoreCase(Token.KSQL_CREATETIME.value)) {
                        SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
                        tableNameExpr.value = "CREATE_TIME";
                        formatExpr(tableNameExpr, false);
                    } else if (((SqlIdentifierExpr) item.expr).value
                            .equalsIgnoreCase(Token.INDNAME.value)) {
                        SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
                        tableNameExpr.value = "INDEX_NAME";
                        formatExpr(tableNameExpr, false);
                    } else if (((SqlIdentifierExpr) item.expr).value
                            .equalsIgnoreCase(Token.KSQL_CONS_NAME.value)) {
                        SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
                        tableNameExpr.value = "CONSTRAINT_NAME";
                        formatExpr(tableNameExpr, false);
                    } else if (((SqlIdentifierExpr) item.expr).value
                            .equalsIgnoreCase(Token.KSQL_CONS_TABNAME.value)) {
                        SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
                        tableNameExpr.value = "TABLE_NAME";
                        formatExpr(tableNameExpr, false);
                    } else if (((SqlIdentifierExpr) item.expr).value
                            .equalsIgnoreCase(Token.KSQL_CONS_TYPE.value)) {
                        SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
                        tableNameExpr.value = "CONSTRAINT_TYPE";
                        formatExpr(tableNameExpr, false);
                    } else if (((SqlIdentifierExpr) item.expr).value
                            .equalsIgnoreCase(Token.KSQL_COL_DEFAULT.value)) {
                        SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
                        tableNameExpr.value = "DATA_DEFAULT";
                        formatExpr(tableNameExpr, false);
                    } else if (((SqlIdentifierExpr) item.expr).value
                            .equalsIgnoreCase(Token.KSQL_COL_NULLABLE.value)) {
                        SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
                        tableNameExpr.value = "NULLABLE";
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

        // A select without a table source reads FROM DUAL.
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
        // In the unwrapped case the bound is rowCount + offset. For example, rowCount 10 with
        // offset 0 gives "WHERE ROWNUM <= 10", or "AND ROWNUM <= 10" after an existing condition.
        // A Percent limit throws only after the bound has been appended.
        if (select.limit != null
                && (select.orderBy.size() == 0 && select.groupBy.size() == 0 && select.distinct != 1)) {
            if (whereFlag == false) {
                buffer.append(" WHERE ROWNUM <= ");
            } else {
                buffer.append(" AND ROWNUM <= ");
            }
            buffer.append(select.limit.rowCount + select.limit.offset);
            if (select.limit.type == SqlSelectLimit.Percent) {
                throw new FormaterException("Not support");
            }
            whereFlag = true;
        }

        // START WITH is optional, but CONNECT BY is required and its absence throws. Both come
        // after WHERE and the ROWNUM filter and before GROUP BY.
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

            // With hasWithRollUp, the whole group list is enclosed, as in GROUP BY ROLLUP(A, B).
            if(select.hasWithRollUp){
                buffer.append("ROLLUP(");
            }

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

            if(select.hasWithRollUp){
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
            iterator = select.orderBy.iterator();

            while (iterator.hasNext()) {
                if (flag) {
                    buffer.append(", ");
                }

                SqlOrderByItem orderByIterm = (SqlOrderByItem) iterator.next();

                // Modes 2, 3 and 4 sort by pinyin, stroke and radical through NLSSORT; -1 sorts by
                // the plain expression.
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

                // mode 0 writes ASC; any other value writes DESC.
                if (orderByIterm.mode == 0) {
                    buffer.append(" ASC");
                } else {
                    buffer.append(" DESC");
                }

                flag = true;
            }

            if (select.distinct != 1 && (select.limit != null) && (select.groupBy.size() == 0)) {
                DisCardUtil.discard();
            }
        }

        // This closes the wrapper opened after the SELECT prefix under the same condition. For
        // example, ORDER BY X with rowCount 10 and offset 5 gives SELECT * FROM (SELECT ... ORDER
        // BY X ASC) WHERE ROWNUM <= 15.
        if ((select.limit != null) && (select.groupBy.size() != 0 || select.orderBy.size() != 0 || select.distinct == 1)) {
            if (select.limit != null) {
                buffer.append(") WHERE ROWNUM <= ");
                buffer.append(select.limit.rowCount + select.limit.offset);
                if (select.limit.type == SqlSelectLimit.Percent) {
                    throw new FormaterException("Not support");
                }
            }
        }

        // A non-zero offset wraps the text this select wrote, inserted where the select itself
        // began, and numbers its rows as rownum_r. For example, offset 20 and rowCount 10 give an
        // inner ROWNUM <= 30 and an outer BETWEEN 21 AND 30. Text written before this call, and
        // any CREATE TABLE prefix, stays outside the wrapper.
        if (select.limit != null) {
            if (select.limit.offset != 0) {
                // The parallel hint is placed only on this outermost offset wrapper and never on
                // the inner select.
                buffer.insert(startPos, "SELECT " + getParallelHint()
                        + "* FROM ( SELECT rownum_t.*,ROWNUM as rownum_r FROM ( ");
                buffer.append(")  rownum_t) rownum_t2 WHERE rownum_t2.rownum_r BETWEEN ")
                        .append(select.limit.offset + 1)
                        .append(" AND ")
                        .append(select.limit.rowCount + select.limit.offset);
            }
        }
    }

    /**
     * Writes a FROM-clause source. A null source writes nothing, joins recurse on both sides, and
     * subqueries go through formatSelectBase; any other source type throws FormaterException.
     */
    protected void formatTableSource(SqlTableSourceBase tableSource) throws FormaterException {
        if (tableSource == null) {
            return;
        }

        if (tableSource instanceof SqlTableSource) {
            SqlTableSource simpleTableSource = (SqlTableSource) tableSource;
            // These Token names are replaced by dictionary views. USERTABLES becomes a derived
            // table exposing TABLE_NAME and CREATE_TIME, the same names formatSelect renames
            // TABNAME and KSQL_CREATETIME to.
            if (simpleTableSource.name.equalsIgnoreCase(Token.USERTABLES.value)) {
                buffer.append("(SELECT OBJECT_NAME TABLE_NAME,CREATED CREATE_TIME FROM USER_OBJECTS WHERE OBJECT_TYPE='TABLE' OR OBJECT_TYPE='VIEW')");
            }else if (simpleTableSource.name.equalsIgnoreCase(Token.USERCOLUMNS.value)) {
                buffer.append("USER_TAB_COLUMNS");
            }else if (simpleTableSource.name.equalsIgnoreCase(Token.TABLECOLUMNDEFAULTVALUE.value)) {
                buffer.append("USER_TAB_COLUMNS");
            }else if (simpleTableSource.name.equalsIgnoreCase(Token.SYSINDEXES.value)) {
                buffer.append("USER_INDEXES");
            }else if (simpleTableSource.name.equalsIgnoreCase(Token.SYSCONSTRAINTS.value)) {
                buffer.append("USER_CONSTRAINTS");
            }else {
                buffer.append(simpleTableSource.name);
            }

            // A non-empty alias is written upper-cased after a space, without AS.
            if (simpleTableSource.alias != null && simpleTableSource.alias.length() != 0) {
                buffer.append(" ");
                buffer.append(simpleTableSource.alias.toUpperCase());
            }

            if (simpleTableSource.lockingHint != null && simpleTableSource.lockingHint.length() > 0) {
                // Only the holdlock hint (any case) is translated, as FOR UPDATE right after the
                // table; other locking hints write nothing.
                if ("holdlock".equalsIgnoreCase(simpleTableSource.lockingHint) ) {
                    buffer.append(" FOR UPDATE");
                }
            }
        } else if (tableSource instanceof SqlJoinedTableSource) {
            SqlJoinedTableSource joinedTable = (SqlJoinedTableSource) tableSource;

            // The output order is left side, join keyword, right side, then ON. For a left-nested
            // tree ((A JOIN B) JOIN C), this reads A INNER JOIN B ON ... INNER JOIN C ON ....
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
                // A joinType outside the five handled kinds throws FormaterException.
                throw new FormaterException("error");
            }

            formatTableSource(joinedTable.right);

            // ON is written only when a condition exists, so a comma join normally writes none.
            if (joinedTable.condition != null) {
                buffer.append(" ON ");
                formatExpr(joinedTable.condition);
            }
        } else if (tableSource instanceof SqlSubQueryTableSource) {
            SqlSubQueryTableSource subQueryTableSource = (SqlSubQueryTableSource) tableSource;
            buffer.append("(");
            formatSelectBase(subQueryTableSource.subQuery);
            buffer.append(")");

            // The subquery alias is checked only for null, unlike the table alias above, and is
            // written upper-cased.
            if (tableSource.alias != null) {
                buffer.append(" ");
                buffer.append(tableSource.alias.toUpperCase());
            }
        } else {
            throw new FormaterException("not support tableSource:" + tableSource);
        }
    }
}
