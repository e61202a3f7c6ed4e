/*
 * Turns a parsed KSQL tree into SQL text in a T-SQL-like dialect by appending to the buffer
 * inherited from TSQLFormater. Statement methods descend into formatStmt, formatSelect,
 * formatTableSource and formatExpr, and each writes its pieces in output order, so the buffer
 * holds the finished text only after the outermost call returns. The constructor sets name and
 * size limits that the isValidate* checks and formatColumnDef read. Two static builders return
 * function signatures for numeric and character functions. Unsupported input throws
 * FormaterException, and any text appended before the throw stays in the buffer.
 */
package kd.bos.ksql.formater;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.ksql.dom.SqlBlockStmt;
import kd.bos.ksql.dom.SqlColumnDef;
import kd.bos.ksql.dom.SqlJoinedTableSource;
import kd.bos.ksql.dom.SqlOrderByItem;
import kd.bos.ksql.dom.SqlSelect;
import kd.bos.ksql.dom.SqlSelectItem;
import kd.bos.ksql.dom.SqlSelectLimit;
import kd.bos.ksql.dom.SqlSubQueryTableSource;
import kd.bos.ksql.dom.SqlTableSource;
import kd.bos.ksql.dom.SqlTableSourceBase;
import kd.bos.ksql.dom.expr.SqlBinaryOpExpr;
import kd.bos.ksql.dom.expr.SqlDateTimeExpr;
import kd.bos.ksql.dom.expr.SqlExpr;
import kd.bos.ksql.dom.expr.SqlMethodInvokeExpr;
import kd.bos.ksql.dom.stmt.SqlAlterTableStmt;
import kd.bos.ksql.dom.stmt.SqlBreakStmt;
import kd.bos.ksql.dom.stmt.SqlCloseStmt;
import kd.bos.ksql.dom.stmt.SqlContinueStmt;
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
import kd.bos.ksql.parser.KeyWord;
import kd.bos.ksql.schema.FunctionDef;
import kd.bos.ksql.schema.ParameterDef;
import kd.bos.util.DisCardUtil;

/**
 * Dialect formatter built on TSQLFormater; it overrides the expression, select, column and
 * procedural-statement writers, and delegates the remaining statement kinds unchanged.
 */
public class DrSQLFormater extends TSQLFormater {

    /**
     * Shared instance created through the no-argument constructor, so the superclass receives a
     * null buffer.
     */
    public static final DrSQLFormater instance = new DrSQLFormater();

    public static class Types {

    }

    /**
     * Sets this dialect's limits on the inherited fields: 30 characters for index, table and
     * column names, 18 for constraint names, 255 columns and an 8000 row size. For example, a
     * 31-character table name fails isValidateTableName, and a 31-character column name makes
     * formatColumnDef throw.
     */
    public DrSQLFormater(StringBuilder buffer) {
        super(buffer);
        this.max_length_of_index_name = 30;
        this.max_length_of_table_name = 30;
        this.max_length_of_constraint_name = 18;

        this.max_length_of_column_name = 30;
        this.max_length_of_column_count = 255;
        this.max_length_of_row_size = 8000;
    }

    /**
     * Chains to the buffer constructor with null, so buffer handling is whatever TSQLFormater does
     * for a null argument.
     */
    public DrSQLFormater() {
        this(null);
    }

    /**
     * Adds nothing to the parent's insert output; it is kept as the dialect's hook for insert
     * statements.
     */
    @Override
    public void formatInsertStmt(SqlInsertStmt stmt) throws FormaterException {
        super.formatInsertStmt(stmt);
    }

    /**
     * Builds a new raw list of numeric function signatures on every call, so callers may change it
     * without affecting other callers. Each FunctionDef has a name and a return type string, and
     * each parameter is unnamed (null) with only a type string; for example MOD takes two INT
     * parameters and returns INT.
     */
    public static List getStandardFuncList_0() {
        ArrayList list = new ArrayList();

        // ABS
        FunctionDef func = new FunctionDef("ABS", "FLOAT");
        func.addParam(new ParameterDef(null, "FLOAT"));
        list.add(func);

        // ACOS
        func = new FunctionDef("ACOS", "FLOAT");
        func.addParam(new ParameterDef(null, "FLOAT"));
        list.add(func);

        // ASIN
        func = new FunctionDef("ASIN", "FLOAT");
        func.addParam(new ParameterDef(null, "FLOAT"));
        list.add(func);

        // ATAN
        func = new FunctionDef("ATAN", "FLOAT");
        func.name = "ATAN";
        func.addParam(new ParameterDef(null, "FLOAT"));
        list.add(func);

        // ATN2
        func = new FunctionDef("ATN2", "FLOAT");
        func.addParam(new ParameterDef(null, "FLOAT"));
        list.add(func);

        // CEILING
        func = new FunctionDef("CEILING", "INT");
        func.addParam(new ParameterDef(null, "FLOAT"));
        list.add(func);

        // COS
        func = new FunctionDef("COS", "FLOAT");
        func.addParam(new ParameterDef(null, "FLOAT"));
        list.add(func);

        // EXPR
        func = new FunctionDef("EXPR", "FLOAT");
        func.addParam(new ParameterDef(null, "FLOAT"));
        list.add(func);

        // FLOOR
        func = new FunctionDef("FLOOR", "INT");
        func.addParam(new ParameterDef(null, "FLOAT"));
        list.add(func);

        // MOD
        func = new FunctionDef("MOD", "INT");
        func.addParam(new ParameterDef(null, "INT"));
        func.addParam(new ParameterDef(null, "INT"));
        list.add(func);

        // LOG
        func = new FunctionDef("LOG", "FLOAT");
        func.addParam(new ParameterDef(null, "FLOAT"));
        func.addParam(new ParameterDef(null, "FLOAT"));
        list.add(func);

        // POWER
        func = new FunctionDef("POWER", "FLOAT");
        func.addParam(new ParameterDef(null, "FLOAT"));
        func.addParam(new ParameterDef(null, "FLOAT"));
        list.add(func);

        // ROUND
        func = new FunctionDef("ROUND", "FLOAT");
        func.addParam(new ParameterDef(null, "FLOAT"));
        func.addParam(new ParameterDef(null, "INT"));
        list.add(func);

        // SIGN
        func = new FunctionDef("SIGN", "BOOL");
        func.addParam(new ParameterDef(null, "FLOAT"));
        list.add(func);

        // SIN
        func = new FunctionDef("SIN", "FLOAT");
        func.addParam(new ParameterDef(null, "FLOAT"));
        list.add(func);

        // SQRT
        func = new FunctionDef("SQRT", "FLOAT");
        func.addParam(new ParameterDef(null, "FLOAT"));
        list.add(func);

        // TAN
        func = new FunctionDef("TAN", "FLOAT");
        func.addParam(new ParameterDef(null, "FLOAT"));
        list.add(func);
        return list;
    }

    /**
     * Returns false for null or empty names and for names longer than max_length_of_table_name (30
     * here), then applies the identifier rules. Because the empty check comes first,
     * isValidateIdentifier never sees an empty string from here.
     */
    public boolean isValidateTableName(String tableName) {
        if (tableName == null || tableName.length() == 0) {
            return false;
        }

        int len = tableName.length();
        if (len > this.max_length_of_table_name) {
            return false;
        }

        return isValidateIdentifier(tableName);
    }

    /**
     * Expects a non-empty string, because charAt(0) throws on an empty one; the four name checks
     * in this class guarantee that. The first character must be an underscore or a letter and each
     * later one an underscore, letter or digit, using Character's Unicode tests, so non-Latin
     * letters pass. For example "_a1" passes the character checks, "1a" fails on its first
     * character and "a-b" fails on the dash. A well-formed name is still rejected when
     * KeyWord.instance reports it as a keyword.
     */
    public boolean isValidateIdentifier(String ident) {
        char ch = ident.charAt(0);
        if (ch != '_' && !Character.isLetter(ch)) {
            return false;
        }

        int len = ident.length();
        for (int i = 1; i < len; ++i) {
            ch = ident.charAt(i);
            if (ch != '_' && !Character.isLetterOrDigit(ch)) {
                return false;
            }
        }

        boolean isKeyword = KeyWord.instance.isKeyWord(ident);
        if (isKeyword) {
            return false;
        }

        return true;
    }

    /**
     * Same null, empty and length gate as the table check, but against max_length_of_column_name
     * (30), followed by the identifier rules.
     */
    public boolean isValidateColumnName(String columnName) {
        if (columnName == null || columnName.length() == 0) {
            return false;
        }

        int len = columnName.length();
        if (len > this.max_length_of_column_name) {
            return false;
        }

        return isValidateIdentifier(columnName);
    }

    /**
     * Applies the 30-character max_length_of_index_name limit before the shared identifier rules;
     * null or empty input returns false.
     */
    public boolean isValidateIndexName(String columnName) {
        if (columnName == null || columnName.length() == 0) {
            return false;
        }

        int len = columnName.length();
        if (len > this.max_length_of_index_name) {
            return false;
        }

        return isValidateIdentifier(columnName);
    }

    /**
     * Uses the tighter 18-character max_length_of_constraint_name, so a 19-character name that
     * would be a valid index name is rejected here.
     */
    public boolean isValidateConstraintName(String columnName) {
        if (columnName == null || columnName.length() == 0) {
            return false;
        }

        int len = columnName.length();
        if (len > this.max_length_of_constraint_name) {
            return false;
        }

        return isValidateIdentifier(columnName);
    }

    /**
     * Like getStandardFuncList_0 this returns a new list on each call, here with the two
     * character-code functions: ASCII maps CHAR(1) to INT and CHAR maps INT back to CHAR(1).
     */
    public static List getStandardFuncList_1() {
        ArrayList list = new ArrayList();

        // ASCII
        FunctionDef func = new FunctionDef("ASCII", "INT");
        func.addParam(new ParameterDef(null, "CHAR(1)"));
        list.add(func);

        // CHAR
        func = new FunctionDef("CHAR", "CHAR(1)");
        func.addParam(new ParameterDef(null, "INT"));
        list.add(func);
        return list;
    }

    @Override
    public void formatShowTablesStmt(SqlShowTablesStmt stmt) {
        String sql = "SHOW TABLES";

        buffer.append(sql);
    }

    @Override
    public void formatShowColumnsStmt(SqlShowColumnsStmt stmt) {
        // The table name is placed verbatim between single quotes, so a tableName of T1 produces
        // SHOW COLUMNS FROM 'T1'.
        String sql = "SHOW COLUMNS FROM '" + stmt.tableName + "'";
        buffer.append(sql);
    }

    /**
     * Writes EXEC, the procedure name and the comma-separated arguments; the options argument is
     * not read. With processName P and arguments a and b the result is "EXEC P a, b".
     */
    public void formatExecStmt(SqlExecStmt stmt, FormatOptions options) throws FormaterException {
        buffer.append("EXEC ");
        buffer.append(stmt.processName);
        // An empty argument list returns before the separating space, so the output is just "EXEC
        // P" with no trailing blank.
        if (stmt.paramList.size() == 0) {
            return;
        }
        buffer.append(" ");

        // Set after the first argument so that ", " goes only between arguments, never before the
        // first one.
        boolean flag = false;
        for (Iterator iter = stmt.paramList.iterator(); iter.hasNext();) {
            if (flag) {
                buffer.append(", ");
            }

            SqlExpr expr = (SqlExpr) iter.next();
            formatExpr(expr);
            flag = true;
        }
    }

    /**
     * Writes one column definition in a fixed order: name, type, nullability, DEFAULT, CONSTRAINT,
     * PRIMARY KEY, UNIQUE, CHECK. For example a non-key VARCHAR column F1 of length 50 with
     * allowNull FALSE and a default gives "F1 VARCHAR (50) NOT NULL DEFAULT ...". Keeping
     * CONSTRAINT after DEFAULT puts the constraint name directly before the key, unique or check
     * clause it names.
     */
    @Override
    public void formatColumnDef(SqlColumnDef column) throws FormaterException {
        if (column.name == null) {
            throw new FormaterException("column name is null");
        }

        // A limit of -1 switches the length check off; with the limit of 30 set in the
        // constructor, a 31-character name throws and the message quotes the name.
        if (this.max_length_of_column_name != -1 && column.name != null && column.name.length() > this.max_length_of_column_name) {
            throw new FormaterException("column name greate than "
                    + this.max_length_of_column_name
                    + ", column name is '"
                    + column.name
                    + "'");
        }

        buffer.append(column.name);
        buffer.append(" ");
        // The type name is matched case-insensitively, so "varchar" and "VARCHAR" format the same;
        // a null dataType throws NullPointerException from equalsIgnoreCase.
        if (column.dataType.equalsIgnoreCase("BINARY")) {
            buffer.append("BINARY (");
            buffer.append(column.length);
            buffer.append(")");
        } else if (column.dataType.equalsIgnoreCase("BLOB")) {
            buffer.append("BLOB (");
            buffer.append(column.length);
            buffer.append(")");
        } else if (column.dataType.equalsIgnoreCase("CHAR")) {
            buffer.append("CHAR (");
            buffer.append(column.length);
            buffer.append(")");
        } else if (column.dataType.equalsIgnoreCase("CLOB")) {
            buffer.append("CLOB (");
            buffer.append(column.length);
            buffer.append(")");
        } else if (column.dataType.equalsIgnoreCase("DATETIME")) {
            buffer.append("DATETIME");
        } else if (column.dataType.equalsIgnoreCase("DECIMAL")) {
            // DECIMAL is written as NUMERIC with precision and scale, so precision 18 and scale 2
            // become "NUMERIC (18, 2)", the same as an explicit NUMERIC column.
            buffer.append("NUMERIC (");
            buffer.append(column.precision);
            buffer.append(", ");
            buffer.append(column.scale);
            buffer.append(")");
        } else if (column.dataType.equalsIgnoreCase("INT")
                || column.dataType.equalsIgnoreCase("INTTEGER")) {
            // Both INT and INTTEGER map to plain INT with no size.
            buffer.append("INT");
        } else if (column.dataType.equalsIgnoreCase("NCHAR")) {
            buffer.append("NCHAR (");
            buffer.append(column.length);
            buffer.append(")");
        } else if (column.dataType.equalsIgnoreCase("NCLOB")) {
            buffer.append("NCLOB (");
            buffer.append(column.length);
            buffer.append(")");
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
        } else if (column.dataType.equalsIgnoreCase("SMALLINT")) {
            buffer.append("SMALLINT");
        } else if (column.dataType.equalsIgnoreCase("VARBINARY")) {
            buffer.append("VARBINARY (");
            buffer.append(column.length);
            buffer.append(")");
        } else if (column.dataType.equalsIgnoreCase("VARCHAR")) {
            buffer.append("VARCHAR (");
            buffer.append(column.length);
            buffer.append(")");
        } else {
            // Any type not listed above stops formatting; the message carries the column name and
            // the rejected type so the failing column can be found.
            throw new FormaterException("not support datatype, column name is '"
                    + column.name
                    + "' datatype is '"
                    + column.dataType
                    + "'");
        }

        // for null/notnull
        if (column.allowNull != null && column.allowNull == Boolean.TRUE) {
            // 如果是PK，就不用注明null
            if (!column.isPrimaryKey) {
                // Reached only when allowNull is TRUE; a primary-key column gets no NULL word
                // here.
                buffer.append(" NULL");
            }
        } else if (column.allowNull != null && column.allowNull == Boolean.FALSE) {
            // FALSE writes NOT NULL; when allowNull is null neither branch writes anything and the
            // definition has no nullability clause.
            buffer.append(" NOT NULL");
        } else {
            // nothing
            DisCardUtil.discard();
        }

        if (column.defaultValueExpr != null) {
            // The default expression goes through formatExpr, so it uses this class's expression
            // rules, for example the upper-cased function names of formatMethodInvokeExpr.
            buffer.append(" DEFAULT ");
            formatExpr(column.defaultValueExpr);
        }

        if (column.containtName != null && column.containtName.length() != 0) {
            // The name is checked before the CONSTRAINT keyword is appended; an empty string
            // counts as no constraint and is not checked.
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
            // The check expression is wrapped in parentheses here, whatever formatExpr adds inside
            // them.
            buffer.append(" CHECK (");
            formatExpr(column.checkExpr);
            buffer.append(")");
        }
    }

    /**
     * With a non-empty alias the expression is written through the one-argument formatExpr and the
     * alias follows after one space, with no AS keyword. Without an alias the brace flag is passed
     * as false, so a top-level binary expression handled by formatBinaryOpExpr is not wrapped,
     * giving "a + b" rather than "(a + b)".
     */
    public void formatSelectItem(SqlSelectItem item) throws FormaterException {
        if (item.alias != null && item.alias.length() != 0) {
            formatExpr(item.expr);
            buffer.append(" ");
            buffer.append(item.alias);
        } else {
            formatExpr(item.expr, false);
        }
    }

    @Override
    public void formatSelect(SqlSelect select) throws FormaterException {
        buffer.append("SELECT ");
        // Only 0 (no keyword) and 1 (DISTINCT) are accepted; any other distinct value throws
        // before the select list is written.
        if (select.distinct == 1) {
            buffer.append("DISTINCT ");
        } else if (select.distinct == 0) {
            DisCardUtil.discard();
        } else {
            throw new FormaterException("distinct option not support.");
        }

        if (select.limit != null) {
            // The row count is written before the percent check, so a percent limit throws with
            // "TOP n " already in the buffer. A plain limit of 10 gives "SELECT TOP 10 col...".
            buffer.append("TOP ");
            buffer.append(select.limit.rowCount);
            buffer.append(" ");
            // type 1 is TOP PERCENT
            if (select.limit.type == SqlSelectLimit.Percent) {
                throw new FormaterException("'TOP PERCENT' is not support.");
            }
        }

        boolean flag = false;
        // The flag puts ", " only between items, so a single item has no separator.
        for (Iterator iterator = select.selectList.iterator(); iterator.hasNext();) {
            if (flag) {
                buffer.append(", ");
            }
            SqlSelectItem item = (SqlSelectItem) iterator.next();
            formatSelectItem(item);
            flag = true;
        }

        if (select.tableSource != null) {
            buffer.append(" FROM ");
            // FROM is written only when a table source exists, so a select without one ends after
            // its select list.
            formatTableSource(select.tableSource);
        }

        // WHERE
        if (select.condition != null) {
            buffer.append(" WHERE ");
            formatExpr(select.condition);
        }

        if (select.hierarchicalQueryClause != null) {
            // The hierarchical-clause test runs after FROM and WHERE have been written, so this
            // exception leaves that partial text in the buffer.
            throw new FormaterException("NOT SUPPORT hierarchicalQueryClause");
        }

        // GROUP BY
        if (select.groupBy.size() != 0) {
            buffer.append(" GROUP BY ");

            flag = false;
            // Grouping expressions are comma-separated with the same first-item flag, now reset to
            // false after its use in the select list.
            for (Iterator iterator = select.groupBy.iterator(); iterator.hasNext();) {
                if (flag) {
                    buffer.append(", ");
                }

                SqlExpr expr = (SqlExpr) iterator.next();
                formatExpr(expr);
                flag = true;
            }
        }

        // HAVING
        if (select.having != null) {
            buffer.append(" HAVING ");
            // HAVING is written whenever a condition exists, even without GROUP BY, because the
            // two clauses are checked separately.
            formatExpr(select.having);
        }

        // ORDER BY
        if (select.orderBy.size() != 0) {
            buffer.append(" ORDER BY ");
            flag = false;
            for (Iterator iterator = select.orderBy.iterator(); iterator.hasNext();) {
                if (flag) {
                    buffer.append(", ");
                }

                SqlOrderByItem orderByIterm = (SqlOrderByItem) iterator.next();
                // Each item is its expression, an optional Chinese collation word and a direction.
                formatExpr(orderByIterm.expr);

                // modes 2, 3 and 4 carry an explicit Chinese sort type
                if (orderByIterm.chineseOrderByMode == 2
                        || orderByIterm.chineseOrderByMode == 4
                        || orderByIterm.chineseOrderByMode == 3) {
                    buffer.append(" ");
                    // The word comes from getOrgChineseOrderByType and is separated from the
                    // expression by one space.
                    buffer.append(orderByIterm.getOrgChineseOrderByType());
                }
                // The direction is always written explicitly: mode 0 gives ASC and every other
                // value gives DESC, so an item name with mode 1 becomes "name DESC".
                if (orderByIterm.mode == 0) {
                    buffer.append(" ASC");
                } else {
                    buffer.append(" DESC");
                }
                flag = true;
            }
        }
    }

    @Override
    public void formatTableSource(SqlTableSourceBase tableSource) throws FormaterException {
        if (tableSource instanceof SqlTableSource) {
            SqlTableSource simpleTableSource = (SqlTableSource) tableSource;
            buffer.append(simpleTableSource.name);
            // An empty alias is treated the same as null, so no trailing space is written.
            if (simpleTableSource.alias != null && simpleTableSource.alias.length() != 0) {
                buffer.append(" ");
                buffer.append(simpleTableSource.alias);
            }
        } else if (tableSource instanceof SqlJoinedTableSource) {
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
                    // A comma join writes only ", " between the two sides; the ON clause after it
                    // is still added if the join holds a condition.
                    buffer.append(", ");
                    break;
                default:
                    // An unrecognised join type throws after the left side has already been
                    // written.
                    throw new FormaterException("error");
            }

            formatTableSource(joinedTable.right);
            if (joinedTable.condition != null) {
                buffer.append(" ON ");
                formatExpr(joinedTable.condition);
            }
        } else if (tableSource instanceof SqlSubQueryTableSource) {
            SqlSubQueryTableSource subQueryTableSource = (SqlSubQueryTableSource) tableSource;
            buffer.append("(");
            // A derived table is formatted through formatSelectBase inside parentheses; its alias
            // is added whenever it is non-null, so an empty alias leaves a single trailing space.
            formatSelectBase(subQueryTableSource.subQuery);
            buffer.append(")");

            if (tableSource.alias != null) {
                buffer.append(" ");
                buffer.append(tableSource.alias);
            }
        } else {
            throw new FormaterException("not support tableSource:" + tableSource);
        }
    }

    @Override
    public void formatDateTimeExpr(SqlDateTimeExpr expr) throws FormaterException {
        buffer.append("{");
        // -19000 datetime, -19001 date, -19002 time
        if (expr.timeType() == SqlDateTimeExpr.TIMESTAMP) {
            buffer.append("TS");
            buffer.append(" '");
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
        } else if (expr.timeType() == SqlDateTimeExpr.DATE) {
            buffer.append("D");
            buffer.append(" '");
            buffer.append(expr.getYear() < 10 ? "0" : "");
            buffer.append(expr.getYear());
            buffer.append(expr.getMonth() < 10 ? "-0" : "-");
            buffer.append(expr.getMonth());
            buffer.append(expr.getDate() < 10 ? "-0" : "-");
            buffer.append(expr.getDate());
        } else if (expr.timeType() == SqlDateTimeExpr.TIME) {
            buffer.append("T");
            buffer.append(" '");
            buffer.append(expr.getHour() < 10 ? "0" : "");
            buffer.append(expr.getHour());
            buffer.append(expr.getMinute() < 10 ? ":0" : ":");
            buffer.append(expr.getMinute());
            buffer.append(expr.getSecond() < 10 ? ":0" : ":");
            buffer.append(expr.getSecond());
        }
        buffer.append("'}");
    }

    @Override
    public void formatMethodInvokeExpr(SqlMethodInvokeExpr expr) throws FormaterException {
        // A method call on an owner is written as owner.NAME(...), with the owner formatted first.
        if (expr.owner != null) {
            formatExpr(expr.owner);
            buffer.append('.');
        }

        // toUpperCase() with no argument uses the default locale, so "substring" is written as
        // SUBSTRING.
        String methodNameI = expr.methodName.toUpperCase();
        buffer.append(methodNameI);
        buffer.append("(");
        boolean flag = false;
        // Arguments are comma-separated; an empty parameter list gives "NAME()". For example
        // substring with arguments x, 1 and 2 becomes "SUBSTRING(x, 1, 2)".
        for (Iterator iter = expr.parameters.iterator(); iter.hasNext();) {
            SqlExpr pramExpr = (SqlExpr) iter.next();

            if (flag) {
                buffer.append(", ");
            }

            this.formatExpr(pramExpr);
            flag = true;
        }

        buffer.append(")");
    }

    @Override
    public void formatBinaryOpExpr(SqlBinaryOpExpr expr, boolean appendBrace) throws FormaterException {
        // IS
        if (expr.operator == SqlBinaryOpExpr.Is) {
            buffer.append("(");
            formatExpr(expr.left);
            buffer.append(" IS ");
            formatExpr(expr.right);
            buffer.append(")");

            return;
        }

        // IS NOT
        if (expr.operator == SqlBinaryOpExpr.IsNot) {
            buffer.append("(");
            formatExpr(expr.left);
            buffer.append(" IS NOT ");
            formatExpr(expr.right);
            buffer.append(")");

            return;
        }

        // dot
        if (expr.operator == SqlBinaryOpExpr.Dot) {
            formatExpr(expr.left);
            buffer.append(".");
            formatExpr(expr.right);

            return;
        }

        // ESCAPE
        if (expr.operator == SqlBinaryOpExpr.Escape) {
            formatExpr(expr.left, false);
            buffer.append(" ESCAPE ");
            formatExpr(expr.right, false);

            return;
        }

        // equality
        if (expr.operator == SqlBinaryOpExpr.Equality) {
            formatExpr(expr.left);
            buffer.append(" = ");
            formatExpr(expr.right);

            return;
        }

        // add: chained additions are written without inner braces
        if (expr.operator == SqlBinaryOpExpr.Add) {
            // Chained additions are written as one flat sum. Given (a + b) + (c + d) with
            // appendBrace true, both sides are Add, so they are formatted with false and the
            // result is "(a + b + c + d)".
            if (appendBrace) {
                buffer.append("(");
            }

            if (expr.left instanceof SqlBinaryOpExpr) {
                SqlBinaryOpExpr binaryOpLeft = (SqlBinaryOpExpr) expr.left;
                if (binaryOpLeft.operator == SqlBinaryOpExpr.Add) {
                    formatExpr(binaryOpLeft, false);
                } else {
                    // A non-Add binary operand goes through the one-argument formatExpr, so its
                    // own bracing rule applies; a product stays a separate unit inside the sum.
                    this.formatExpr(binaryOpLeft);
                }
            } else {
                this.formatExpr(expr.left);
            }

            buffer.append(" + ");

            if (expr.right instanceof SqlBinaryOpExpr) {
                SqlBinaryOpExpr binaryOpRight = (SqlBinaryOpExpr) expr.right;
                if (binaryOpRight.operator == SqlBinaryOpExpr.Add) {
                    formatExpr(binaryOpRight, false);
                } else {
                    this.formatExpr(binaryOpRight);
                }
            } else {
                this.formatExpr(expr.right);
            }
            if (appendBrace) {
                buffer.append(")");
            }

            return;
        }

        // OR: nested OR chains are flattened iteratively
        if (expr.operator == SqlBinaryOpExpr.BooleanOr) {
            if (appendBrace) {
                buffer.append("(");
            }

            // Holds the right operands still waiting to be written, used as a stack, so a long
            // left-nested OR chain is walked in a loop instead of by recursion.
            List list = new ArrayList();
            SqlExpr sqlExpr = expr;
            for (;;) {
                // The walk ends only when the current node is used up and no pending right operand
                // is left.
                if (sqlExpr == null && list.isEmpty()) {
                    break;
                }

                while (sqlExpr != null) {
                    // A leaf that is not a binary expression is written directly and ends the
                    // inner descent.
                    if (!(sqlExpr instanceof SqlBinaryOpExpr)) {
                        formatExpr(sqlExpr);

                        sqlExpr = null;
                        continue;
                    }

                    SqlBinaryOpExpr sqlBExpr = (SqlBinaryOpExpr) sqlExpr;
                    if (sqlBExpr.operator == SqlBinaryOpExpr.BooleanOr) {
                        if (sqlBExpr.left instanceof SqlBinaryOpExpr) {
                            SqlBinaryOpExpr binaryOpLeft = (SqlBinaryOpExpr) sqlBExpr.left;
                            if (binaryOpLeft.operator == SqlBinaryOpExpr.BooleanOr) {
                                // For a left operand that is itself OR, the right side is saved
                                // and the walk moves left. Tracing ((a OR b) OR c) OR d: d is
                                // pushed, then c, then a OR b writes "a OR b", and the pops below
                                // add " OR c" and " OR d".
                                list.add(sqlBExpr.right);

                                sqlExpr = binaryOpLeft;
                                continue;
                            }

                            // A left operand with any other operator, such as AND, is written as a
                            // unit through formatExpr, followed by OR, and the walk continues with
                            // the right side.
                            formatExpr(binaryOpLeft);
                            buffer.append(" OR ");

                            sqlExpr = sqlBExpr.right;
                            continue;
                        } else {
                            formatExpr(sqlBExpr.left);
                            buffer.append(" OR ");

                            sqlExpr = sqlBExpr.right;
                            continue;
                        }
                    } else {
                        // A non-OR binary node reached on the right is written whole and ends this
                        // descent.
                        formatExpr(sqlExpr);
                        sqlExpr = null;
                    }
                }

                if (!list.isEmpty()) {
                    buffer.append(" OR ");
                    // Removing the last element takes the most recently saved operand, which is
                    // the innermost pending right side, so the operands come out left to right.
                    sqlExpr = (SqlExpr) list.remove(list.size() - 1);
                }
            }
            if (appendBrace) {
                buffer.append(")");
            }

            return;
        }

        // Wrapping happens only when the caller asks for braces and the operator allows them.
        boolean needBrace = true;
        String opString = null;
        switch (expr.operator) {
            case SqlBinaryOpExpr.Add:
                opString = " + ";
                break;

            case SqlBinaryOpExpr.As:
                opString = " AS ";
                break;

            case SqlBinaryOpExpr.Assignment:
                opString = " = ";
                break;

            case SqlBinaryOpExpr.BooleanAnd:
                // AND clears needBrace, so an AND expression is never parenthesised here even when
                // appendBrace is true.
                needBrace = false;
                opString = " AND ";
                break;

            case SqlBinaryOpExpr.BooleanOr:
                opString = " OR ";
                break;

            case SqlBinaryOpExpr.Divide:
                opString = " / ";
                break;

            case SqlBinaryOpExpr.Equality:
                opString = " = ";
                break;

            case SqlBinaryOpExpr.GreaterThan:
                opString = " > ";
                break;

            case SqlBinaryOpExpr.GreaterThanOrEqual:
                opString = " >= ";
                break;

            case SqlBinaryOpExpr.LessThan:
                opString = " < ";
                break;

            case SqlBinaryOpExpr.LessThanOrEqual:
                opString = " <= ";
                break;

            case SqlBinaryOpExpr.LessThanOrGreater:
                opString = " <> ";
                break;

            case SqlBinaryOpExpr.Like:
                opString = " LIKE ";
                break;

            case SqlBinaryOpExpr.RightShift:
                opString = " >> ";
                break;

            case SqlBinaryOpExpr.Dot:
                opString = ".";
                break;

            case SqlBinaryOpExpr.Mod:
                opString = " % ";
                break;

            case SqlBinaryOpExpr.Multiply:
                opString = " * ";
                break;

            case SqlBinaryOpExpr.NotEqual:
                opString = " != ";
                break;

            case SqlBinaryOpExpr.NotLessThan:
                opString = " !< ";
                break;

            case SqlBinaryOpExpr.NotGreaterThan:
                opString = " !> ";
                break;

            case SqlBinaryOpExpr.Subtract:
                opString = " - ";
                break;

            case SqlBinaryOpExpr.Union:
                opString = " UNION ";
                break;

            case SqlBinaryOpExpr.NotLike:
            case SqlBinaryOpExpr.NotILike:
                // NotLike and NotILike both write NOT LIKE, while ILike keeps its own ILIKE
                // keyword.
                opString = " NOT LIKE ";
                break;

            case SqlBinaryOpExpr.Concat:
                opString = " || ";
                break;

            case 44:
                opString = " LIKE ";
                break;

            case SqlBinaryOpExpr.ILike:
                opString = " ILIKE ";
                break;

            default:
                // Any operator missing from this table throws before either operand is written.
                throw new FormaterException("not support");
        }

        // With braces requested, a > 1 becomes "(a > 1)"; without them it is "a > 1".
        if (appendBrace && needBrace) {
            buffer.append("(");
        }
        this.formatExpr(expr.left);
        buffer.append(opString);
        this.formatExpr(expr.right);
        if (appendBrace && needBrace) {
            buffer.append(")");
        }
    }

    @Override
    protected void validateCreateTableStmt(SqlCreateTableStmt stmt) throws FormaterException {
        // The parent's checks run first; only then is a name containing a space character
        // rejected.
        super.validateCreateTableStmt(stmt);

        if (stmt.name.indexOf(" ") >= 0) {
            throw new FormaterException("table name cannot contians space.");
        }
    }

    @Override
    public void formatBlockStmt(SqlBlockStmt stmt) throws FormaterException {
        if (stmt.declItemList != null && stmt.declItemList.size() != 0) {
            buffer.append("DECLARE ");

            for (int i = 0; i < stmt.declItemList.size(); ++i) {
                SqlBlockStmt.DeclItem item = (SqlBlockStmt.DeclItem) stmt.declItemList.get(i);
                if (item instanceof SqlBlockStmt.DeclVarItem) {
                    SqlBlockStmt.DeclVarItem declItem = (SqlBlockStmt.DeclVarItem) item;

                    // The variable name is written as stored, so a leading '@' is kept, unlike
                    // cursor names below.
                    buffer.append(item.name);
                    buffer.append(" ");
                    if (declItem.dataType.equalsIgnoreCase("BINARY")) {
                        buffer.append("BINARY (");
                        buffer.append(declItem.length);
                        buffer.append(")");
                    } else if (declItem.dataType.equalsIgnoreCase("BLOB")) {
                        // In declarations BLOB, CLOB and NCLOB are written without a length, while
                        // formatColumnDef writes a length for them.
                        buffer.append("BLOB");
                    } else if (declItem.dataType.equalsIgnoreCase("CHAR")) {
                        buffer.append("CHAR (");
                        buffer.append(declItem.length);
                        buffer.append(")");
                    } else if (declItem.dataType.equalsIgnoreCase("CLOB")) {
                        buffer.append("CLOB");
                    } else if (declItem.dataType.equalsIgnoreCase("DATETIME")) {
                        buffer.append("DATETIME");
                    } else if (declItem.dataType.equalsIgnoreCase("DECIMAL")) {
                        buffer.append("NUMERIC (");
                        buffer.append(declItem.precision);
                        buffer.append(", ");
                        buffer.append(declItem.scale);
                        buffer.append(")");
                    } else if (declItem.dataType.equalsIgnoreCase("INT")
                            || declItem.dataType.equalsIgnoreCase("INTTEGER")) {
                        buffer.append("INT");
                    } else if (declItem.dataType.equalsIgnoreCase("NCHAR")) {
                        buffer.append("NCHAR (");
                        buffer.append(declItem.length);
                        buffer.append(")");
                    } else if (declItem.dataType.equalsIgnoreCase("NCLOB")) {
                        buffer.append("NCLOB");
                    } else if (declItem.dataType.equalsIgnoreCase("NUMERIC")) {
                        buffer.append("NUMERIC (");
                        buffer.append(declItem.precision);
                        buffer.append(", ");
                        buffer.append(declItem.scale);
                        buffer.append(")");
                    } else if (declItem.dataType.equalsIgnoreCase("NVARCHAR")) {
                        buffer.append("NVARCHAR (");
                        buffer.append(declItem.length);
                        buffer.append(")");
                    } else if (declItem.dataType.equalsIgnoreCase("SMALLINT")) {
                        buffer.append("SMALLINT");
                    } else if (declItem.dataType.equalsIgnoreCase("VARBINARY")) {
                        buffer.append("VARBINARY (");
                        buffer.append(declItem.length);
                        buffer.append(")");
                    } else if (declItem.dataType.equalsIgnoreCase("VARCHAR")) {
                        buffer.append("VARCHAR (");
                        buffer.append(declItem.length);
                        buffer.append(")");
                    } else {
                        throw new FormaterException("not support datatype, column name is '"
                                + declItem.name
                                + "' datatype is '"
                                + declItem.dataType
                                + "'");
                    }

                    if (declItem.defaultValueExpr != null) {
                        // A variable default is written as "= expr" after the type, where a column
                        // definition uses the DEFAULT keyword.
                        buffer.append(" = ");
                        formatExpr(declItem.defaultValueExpr);
                    }
                    buffer.append(";\n");
                } else if (item instanceof SqlBlockStmt.DeclCurItem) {
                    SqlBlockStmt.DeclCurItem curItem = (SqlBlockStmt.DeclCurItem) item;
                    buffer.append("CURSOR ");
                    String name = curItem.name;
                    // Only one leading '@' is removed, so "@c" becomes "c" and "@@c" becomes "@c";
                    // the cursor query follows IS and goes through formatSelectBase.
                    if (name != null && name.length() > 0 && name.charAt(0) == '@') {
                        name = name.substring(1);
                        buffer.append(name);
                    } else {
                        buffer.append(name);
                    }
                    buffer.append(" IS ");
                    this.formatSelectBase(curItem.select);
                    buffer.append(";\n");
                } else {
                    // Any declaration that is neither a variable nor a cursor stops formatting
                    // with an exception.
                    throw new FormaterException("not support statement:" + item);
                }
            }
        }

        buffer.append("BEGIN\n");
        int size = stmt.stmtList.size();
        for (int i = 0; i < size; ++i) {
            SqlStmt itemStmt = (SqlStmt) stmt.stmtList.get(i);
            // Each inner statement is sent back through formatStmt, so nested blocks, IFs and
            // loops use the overrides in this class.
            formatStmt(itemStmt);
            buffer.append(";\n");
        }
        buffer.append("END;");
    }

    @Override
    public void formatSetLocalVariantStmt(SqlSetLocalVariantStmt stmt) throws FormaterException {
        // Both the target and the value are expressions, so the variable name is written by
        // formatExpr rather than copied as text.
        buffer.append("SET ");
        formatExpr(stmt.variant);
        buffer.append(" = ");
        formatExpr(stmt.value);
    }

    @Override
    public void formatIfStmt(SqlIfStmt stmt) throws FormaterException {
        buffer.append("IF (");
        this.formatExpr(stmt.condition);
        buffer.append(")\n");

        buffer.append("BEGIN\n");
        for (int i = 0; i < stmt.trueStmtList.size(); ++i) {
            SqlStmt itemStmt = (SqlStmt) stmt.trueStmtList.get(i);
            formatStmt(itemStmt);
            buffer.append(";\n");
        }
        buffer.append("END");

        if (stmt.falseStmtList == null || stmt.falseStmtList.size() <= 0) {
            return;
        }

        buffer.append("\nELSE\n");
        buffer.append("BEGIN\n");
        for (int i = 0; i < stmt.falseStmtList.size(); ++i) {
            SqlStmt itemStmt = (SqlStmt) stmt.falseStmtList.get(i);
            formatStmt(itemStmt);
            buffer.append(";\n");
        }
        buffer.append("END");
    }

    @Override
    public void formatWhileStmt(SqlWhileStmt stmt) throws FormaterException {
        // Unlike IF, no parentheses are added around the condition here; any brackets come from
        // formatExpr.
        buffer.append("WHILE ");
        this.formatExpr(stmt.condition);
        buffer.append("\n");
        buffer.append("BEGIN\n");
        for (int i = 0; i < stmt.stmtList.size(); ++i) {
            SqlStmt itemStmt = (SqlStmt) stmt.stmtList.get(i);
            formatStmt(itemStmt);
            buffer.append(";\n");
        }
        buffer.append("END");
    }

    @Override
    public void formatDeallocateStmt(SqlDeallocateStmt stmt) throws FormaterException {
        buffer.append("DEALLOCATE ");
        // Cursor names in DEALLOCATE, CLOSE and OPEN are written as stored, with no '@' removal.
        buffer.append(stmt.curName);
    }

    @Override
    public void formatCloseStmt(SqlCloseStmt stmt) throws FormaterException {
        buffer.append("CLOSE ");
        buffer.append(stmt.curName);
    }

    @Override
    public void formatOpenStmt(SqlOpenStmt stmt) throws FormaterException {
        buffer.append("OPEN ");
        buffer.append(stmt.curName);
    }

    @Override
    public void formatCursorLoopStmt(SqlCursorLoopStmt stmt) throws FormaterException {
        buffer.append("CURSOR_LOOP ");
        buffer.append(stmt.curName);

        if (stmt.fieldList != null && stmt.fieldList.size() > 0) {
            buffer.append(" (");
            for (int i = 0; i < stmt.fieldList.size(); ++i) {
                if (i != 0) {
                    buffer.append(", ");
                }

                SqlExpr expr = (SqlExpr) stmt.fieldList.get(i);
                formatExpr(expr);
            }
            buffer.append(")");
        }

        buffer.append(" INTO ");
        if (stmt.fieldList != null && stmt.intoList.size() > 0) {
            buffer.append(" (");
            for (int i = 0; i < stmt.intoList.size(); ++i) {
                if (i != 0) {
                    buffer.append(", ");
                }

                SqlExpr expr = (SqlExpr) stmt.intoList.get(i);
                formatExpr(expr);
            }
            buffer.append(")");
        }

        buffer.append(" DO\n");
        int size = stmt.stmtList.size();
        for (int i = 0; i < size; ++i) {
            SqlStmt itemStmt = (SqlStmt) stmt.stmtList.get(i);
            formatStmt(itemStmt);
            buffer.append(";\n");
        }
        buffer.append("END CURSOR_LOOP");
    }

    @Override
    public void formatFetchStmt(SqlFetchStmt stmt) throws FormaterException {
        // FETCH statements always throw here, so a tree containing one cannot be formatted by this
        // class.
        throw new FormaterException("not support formater fetch statement");
    }

    @Override
    public void formatBreakStmt(SqlBreakStmt stmt) throws FormaterException {
        buffer.append("BREAK");
    }

    @Override
    public void formatContinueStmt(SqlContinueStmt stmt) throws FormaterException {
        buffer.append("CONTINUE");
    }

    @Override
    public void formatGotoStmt(SqlGotoStmt stmt) throws FormaterException {
        buffer.append("GOTO ");
        buffer.append(stmt.name);
    }

    @Override
    public void formatLabelStmt(SqlLabelStmt stmt) throws FormaterException {
        // A label is its name followed by a colon.
        buffer.append(stmt.name);
        buffer.append(":");
    }

    @Override
    public void formatCreateTableStmt(SqlCreateTableStmt stmt) throws FormaterException {
        // Create, drop, alter, select, update and delete only delegate to the parent, but any call
        // the parent makes to a method overridden here, such as formatColumnDef, formatSelect or
        // validateCreateTableStmt, still reaches this class's version through dynamic dispatch.
        super.formatCreateTableStmt(stmt);
    }

    @Override
    public void formatDropTableStmt(SqlDropTableStmt stmt) throws FormaterException {
        super.formatDropTableStmt(stmt);
    }

    @Override
    public void formatAlterTableStmt(SqlAlterTableStmt stmt) throws FormaterException {
        super.formatAlterTableStmt(stmt);
    }

    @Override
    public void formatSelectStmt(SqlSelectStmt stmt) throws FormaterException {
        super.formatSelectStmt(stmt);
    }

    @Override
    public void formatUpdateStmt(SqlUpdateStmt stmt) throws FormaterException {
        super.formatUpdateStmt(stmt);
    }

    @Override
    public void formatDeleteStmt(SqlDeleteStmt stmt) throws FormaterException {
        super.formatDeleteStmt(stmt);
    }

}
