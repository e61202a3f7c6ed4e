/*
 * Translates a parsed KSQL statement tree into Apache Derby SQL text, appending every fragment to
 * the StringBuilder buffer inherited from SQLFormater. The methods here override SQLFormater hooks
 * and call back into its formatExpr, formatStmt, formatTableSource and formatSelectBase, so nested
 * nodes are written depth-first in source order. Function calls are routed through formatMathFunc,
 * then formatDateTimeFunc, then a chain of string and conversion names. Unsupported constructs
 * throw FormaterException, often after part of the statement is already in the buffer.
 * formatIfStmt and formatCreateTableStmt share the formatter-context property "isIfStmtType",
 * which decides whether CREATE TABLE text has its single quotes doubled.
 */
package kd.bos.ksql.formater;

import java.util.Collection;
import java.util.Iterator;
import java.util.Locale;

import kd.bos.ksql.dom.SqlAlterTableAddItem;
import kd.bos.ksql.dom.SqlAlterTableAlterColumnItem;
import kd.bos.ksql.dom.SqlAlterTableDropItem;
import kd.bos.ksql.dom.SqlBlockStmt;
import kd.bos.ksql.dom.SqlColumnDef;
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
import kd.bos.ksql.dom.expr.SqlBinaryOpExpr;
import kd.bos.ksql.dom.expr.SqlCharExpr;
import kd.bos.ksql.dom.expr.SqlDateTimeExpr;
import kd.bos.ksql.dom.expr.SqlExistsExpr;
import kd.bos.ksql.dom.expr.SqlExpr;
import kd.bos.ksql.dom.expr.SqlIdentifierExpr;
import kd.bos.ksql.dom.expr.SqlMethodInvokeExpr;
import kd.bos.ksql.dom.expr.SqlNCharExpr;
import kd.bos.ksql.dom.expr.SqlPriorIdentifierExpr;
import kd.bos.ksql.dom.stmt.SqlAlterTableStmt;
import kd.bos.ksql.dom.stmt.SqlBreakStmt;
import kd.bos.ksql.dom.stmt.SqlCloseStmt;
import kd.bos.ksql.dom.stmt.SqlContinueStmt;
import kd.bos.ksql.dom.stmt.SqlCreateTableStmt;
import kd.bos.ksql.dom.stmt.SqlCursorLoopStmt;
import kd.bos.ksql.dom.stmt.SqlDeallocateStmt;
import kd.bos.ksql.dom.stmt.SqlExecStmt;
import kd.bos.ksql.dom.stmt.SqlFetchStmt;
import kd.bos.ksql.dom.stmt.SqlGotoStmt;
import kd.bos.ksql.dom.stmt.SqlIfStmt;
import kd.bos.ksql.dom.stmt.SqlLabelStmt;
import kd.bos.ksql.dom.stmt.SqlOpenStmt;
import kd.bos.ksql.dom.stmt.SqlSetLocalVariantStmt;
import kd.bos.ksql.dom.stmt.SqlShowColumnsStmt;
import kd.bos.ksql.dom.stmt.SqlShowTablesStmt;
import kd.bos.ksql.dom.stmt.SqlStmt;
import kd.bos.ksql.dom.stmt.SqlWhileStmt;
import kd.bos.ksql.parser.Token;
import kd.bos.util.DisCardUtil;

/**
 * Derby dialect of SQLFormater; every override writes into this.buffer, the StringBuilder handed
 * to the public constructor, while the protected no-argument constructor passes null to the base
 * constructor.
 */
public class DerbySQLFormater extends SQLFormater {

    protected DerbySQLFormater() {
        super(null);
    }

    public DerbySQLFormater(StringBuilder sb) {
        super(sb);
    }

    @Override
    protected void formatShowTablesStmt(SqlShowTablesStmt stmt) {
        // Fixed catalog query that ignores the statement's fields: it lists only rows of
        // SYS.SYSTABLES whose TYPE is 'T', renames TABLENAME to NAME and sorts by that name.
        final String sql = "SELECT TABLENAME NAME FROM SYS.SYSTABLES WHERE TYPE = 'T' ORDER BY NAME";
        this.buffer.append(sql);
    }

    @Override
    protected void formatShowColumnsStmt(SqlShowColumnsStmt stmt) {
        // quotes in the table name are doubled so the literal cannot be closed early
        final String sql
                = "SELECT C.COLUMNNAME, C.COLUMNDATATYPE, T.TABLENAME, T.TABLEID FROM SYS.SYSCOLUMNS C INNER JOIN SYS.SYSTABLES T ON C.REFERENCEID = T.TABLEID WHERE T.TABLENAME = '" + String.valueOf(stmt.tableName).replace("'", "''") + "' ORDER BY T.TABLENAME, C.COLUMNNUMBER";
        // The join matches each column's REFERENCEID to its table's TABLEID, and the ordering by
        // COLUMNNUMBER returns columns in declaration order; a null tableName becomes the text
        // null through String.valueOf.
        this.buffer.append(sql);
    }

    @Override
    protected void formatExecStmt(final SqlExecStmt stmt) throws FormaterException {
        // Procedure calls become CALL statements: processName p with parameters 1 and 'a' gives
        // CALL p (1, 'a'), while an empty parameter list gives CALL p with no parentheses at all.
        this.buffer.append("CALL ");
        this.buffer.append(stmt.processName);
        if (stmt.paramList.size() != 0) {
            this.buffer.append(" (");
            // The flag records that one argument was written, so the ", " separator goes before
            // every argument except the first; the same pattern recurs in the loops below.
            boolean flag = false;
            Iterator iter = stmt.paramList.iterator();
            while (iter.hasNext()) {
                if (flag) {
                    this.buffer.append(", ");
                }
                final SqlExpr expr = (SqlExpr) iter.next();
                this.formatExpr(expr);
                flag = true;
            }
            this.buffer.append(')');
        }
    }

    @Override
    protected void formatColumnDef(final SqlColumnDef column) throws FormaterException {
        // A name containing a space is wrapped in double quotes, making it a delimited identifier;
        // other names are written unchanged, followed by a single space before the type.
        if (column.name.indexOf(" ") >= 0) {
            this.buffer.append("\"");
            this.buffer.append(column.name);
            this.buffer.append("\" ");
        } else {
            this.buffer.append(column.name);
            this.buffer.append(" ");
        }

        // Cleared for TEXT, BLOB, CLOB and NCLOB, so for these large-object types neither NULL nor
        // NOT NULL is written, whatever allowNull holds.
        boolean appendNullOrNotNull = true;

        // Type names are matched case-insensitively: DATETIME becomes TIMESTAMP, NCHAR and
        // NVARCHAR lose their national form, IMAGE, TEXT and NTEXT become 1G LOBs, and any
        // unmatched name is copied verbatim.
        if (column.dataType.equalsIgnoreCase("BIGINT")) {
            this.buffer.append("BIGINT");
        } else if (column.dataType.equalsIgnoreCase("BINARY")) {
            // Fixed binary data is stored as bit-typed CHAR; a length of 16 yields CHAR (16) FOR
            // BIT DATA, and VARBINARY below follows the same rule with VARCHAR.
            this.buffer.append("CHAR (");
            this.buffer.append(column.length);
            this.buffer.append(") FOR BIT DATA");
        } else if (column.dataType.equalsIgnoreCase("CHAR")) {
            this.buffer.append("CHAR (");
            this.buffer.append(column.length);
            this.buffer.append(")");
        } else if (column.dataType.equalsIgnoreCase("DATETIME")) {
            this.buffer.append("TIMESTAMP");
        } else if (column.dataType.equalsIgnoreCase("DECIMAL")) {
            // Precision and scale are both written; precision 18 and scale 4 give DECIMAL (18, 4),
            // and NUMERIC below uses the same layout.
            this.buffer.append("DECIMAL (");
            this.buffer.append(column.precision);
            this.buffer.append(", ");
            this.buffer.append(column.scale);
            this.buffer.append(")");
        } else if (column.dataType.equalsIgnoreCase("FLOAT")) {
            this.buffer.append("FLOAT");
        } else if (column.dataType.equalsIgnoreCase("IMAGE")) {
            this.buffer.append("BLOB (1G)");
        } else if (column.dataType.equalsIgnoreCase("INT")) {
            this.buffer.append("INT");
        } else if (column.dataType.equalsIgnoreCase("NCHAR")) {
            this.buffer.append("CHAR (");
            this.buffer.append(column.length);
            this.buffer.append(")");
        } else if (column.dataType.equalsIgnoreCase("NTEXT")) {
            this.buffer.append("CLOB (1G)");
        } else if (column.dataType.equalsIgnoreCase("NUMERIC")) {
            this.buffer.append("NUMERIC (");
            this.buffer.append(column.precision);
            this.buffer.append(", ");
            this.buffer.append(column.scale);
            this.buffer.append(")");
        } else if (column.dataType.equalsIgnoreCase("NVARCHAR")) {
            this.buffer.append("VARCHAR (");
            this.buffer.append(column.length);
            this.buffer.append(")");
        } else if (column.dataType.equalsIgnoreCase("REAL")) {
            this.buffer.append("REAL");
        } else if (column.dataType.equalsIgnoreCase("TEXT")) {
            appendNullOrNotNull = false;
            this.buffer.append("CLOB (1G)");
        } else if (column.dataType.equalsIgnoreCase("TIMESTAMP")) {
            this.buffer.append("TIMESTAMP");
        } else if (column.dataType.equalsIgnoreCase("TIME")) {
            this.buffer.append("TIME");
        } else if (column.dataType.equalsIgnoreCase("DATE")) {
            this.buffer.append("DATE");
        } else if (column.dataType.equalsIgnoreCase("VARCHAR")) {
            this.buffer.append("VARCHAR (");
            this.buffer.append(column.length);
            this.buffer.append(")");
        } else if (column.dataType.equalsIgnoreCase("VARBINARY")) {
            this.buffer.append("VARCHAR (");
            this.buffer.append(column.length);
            this.buffer.append(") FOR BIT DATA");
        } else if (column.dataType.equalsIgnoreCase("BLOB")) {
            appendNullOrNotNull = false;
            this.buffer.append("BLOB (");
            this.buffer.append(column.length);
            this.buffer.append(")");
        } else if (column.dataType.equalsIgnoreCase("CLOB")) {
            appendNullOrNotNull = false;
            this.buffer.append("CLOB (");
            this.buffer.append(column.length);
            this.buffer.append(")");
        } else if (column.dataType.equalsIgnoreCase("NCLOB")) {
            appendNullOrNotNull = false;
            // A zero length gives a bare CLOB so Derby picks its default size; any other length n
            // gives CLOB (n).
            if (column.length != 0) {
                this.buffer.append("CLOB (");
                this.buffer.append(column.length);
                this.buffer.append(")");
            } else {
                this.buffer.append("CLOB");
            }
        } else {
            this.buffer.append(column.dataType);
        }

        // TRUE writes NULL only for columns that are not primary keys, FALSE writes NOT NULL, and
        // a null allowNull writes no nullability clause at all.
        if ((column.allowNull != null) && (column.allowNull == Boolean.TRUE)) {
            if (!column.isPrimaryKey) {
                if (appendNullOrNotNull) {
                    this.buffer.append(" NULL");
                }
            }
        } else if ((column.allowNull != null) && (column.allowNull == Boolean.FALSE)) {
            if (appendNullOrNotNull) {
                this.buffer.append(" NOT NULL");
            }
        } else {
            DisCardUtil.discard();
        }

        // Clause order after the type is DEFAULT, identity, CONSTRAINT name, PRIMARY KEY, UNIQUE,
        // CHECK; column id of type INT with allowNull FALSE, autoIncrement and isPrimaryKey set
        // yields id INT NOT NULL GENERATED ALWAYS AS IDENTITY PRIMARY KEY.
        if (column.defaultValueExpr != null) {
            this.buffer.append(" DEFAULT ");
            this.formatExpr(column.defaultValueExpr);
        }

        // Auto-increment columns use GENERATED ALWAYS, so inserts cannot supply their own value
        // for the column.
        if (column.autoIncrement) {
            this.buffer.append(" GENERATED ALWAYS AS IDENTITY");
        }

        // The name is checked by validConstraintName before output and comes ahead of PRIMARY KEY,
        // UNIQUE or CHECK, so it names the first of those that follows.
        if ((column.containtName != null) && (column.containtName.length() != 0)) {
            this.validConstraintName(column.containtName);
            this.buffer.append(" CONSTRAINT ");
            this.buffer.append(column.containtName);
        }

        if (column.isPrimaryKey) {
            this.buffer.append(" PRIMARY KEY");
        }

        if (column.isUnique) {
            this.buffer.append(" UNIQUE");
        }

        if (column.checkExpr != null) {
            this.buffer.append(" CHECK (");
            this.formatExpr(column.checkExpr);
            this.buffer.append(")");
        }

    }

    @Override
    protected final void formatAlterTableStmt(final SqlAlterTableStmt stmt) throws FormaterException {

        // Exactly one item kind is handled per statement: add, drop or alter-column, each chosen
        // by the runtime type of stmt.item.
        this.buffer.append("ALTER TABLE ");
        this.buffer.append(stmt.tableName);

        if (stmt.item instanceof SqlAlterTableAddItem) {
            final SqlAlterTableAddItem addColumnDefItem = (SqlAlterTableAddItem) stmt.item;
            // Several column definitions are separated by ", ". For example, two definitions give
            // ALTER TABLE t ADD COLUMN a INT, b INT. Each constraint after them gets its own ", ADD".
            this.buffer.append(" ADD ");

            // COLUMN is written only before the first definition; later definitions get just the
            // ", " separator.
            Iterator iterator = addColumnDefItem.columnDefItemList.iterator();
            boolean flag = false;
            while (iterator.hasNext()) {
                if (flag) {
                    this.buffer.append(", ");
                } else {
                    this.buffer.append("COLUMN ");
                }
                final SqlColumnDef columnDef = (SqlColumnDef) iterator.next();
                this.formatColumnDef(columnDef);
                flag = true;
            }

            // The flag carries over from the column loop, so ", ADD " is written before a
            // constraint only when something precedes it; column a INT with primary key pk on a
            // gives ALTER TABLE t ADD COLUMN a INT, ADD CONSTRAINT pk PRIMARY KEY (a).
            iterator = addColumnDefItem.constraintItemList.iterator();
            while (iterator.hasNext()) {
                if (flag) {
                    this.buffer.append(", ADD ");
                }
                final SqlTableConstraint constraint = (SqlTableConstraint) iterator.next();
                // A constraint error is rethrown with the table name prepended to its message and
                // the original exception kept as the cause.
                try {
                    this.formatTableConstraint(constraint);
                } catch (FormaterException ex) {
                    throw new FormaterException("alter table statement invalid. table name is '" + stmt.tableName + "', " + ex.getMessage(), ex);
                }
                flag = true;
            }

        }
        else if (stmt.item instanceof SqlAlterTableDropItem) {
            final SqlAlterTableDropItem dropColumnDefItem = (SqlAlterTableDropItem) stmt.item;

            // Drop items hold plain strings, so column and constraint names are copied verbatim
            // without any validation or quoting.
            this.buffer.append(" DROP ");

            Iterator iterator = dropColumnDefItem.columnDefItemList.iterator();
            boolean flag = false;
            while (iterator.hasNext()) {
                if (flag) {
                    this.buffer.append(", ");
                } else {
                    this.buffer.append("COLUMN ");
                }
                final String columnDef = (String) iterator.next();
                this.buffer.append(columnDef);
                flag = true;
            }

            iterator = dropColumnDefItem.constraintItemList.iterator();
            // The flag is reset so the constraint list opens with the CONSTRAINT keyword and
            // separates only its own names by ", ".
            flag = false;
            while (iterator.hasNext()) {
                if (flag) {
                    this.buffer.append(", ");
                } else {
                    this.buffer.append("CONSTRAINT ");
                }
                final String columnDef = (String) iterator.next();
                this.buffer.append(columnDef);
                flag = true;
            }

        }
        else if (stmt.item instanceof SqlAlterTableAlterColumnItem) {
            final SqlAlterTableAlterColumnItem alterColumnDefItem = (SqlAlterTableAlterColumnItem) stmt.item;

            // formatColumnDef writes the whole definition, so the column name is followed by its
            // type, nullability, default and constraints.
            this.buffer.append(" ALTER COLUMN ");
            this.formatColumnDef(alterColumnDefItem.columnDef);

        }
        else {
            // Any other alter item type is rejected before anything beyond ALTER TABLE and the
            // table name has been written.
            throw new FormaterException("TODO");
        }
    }

    @Override
    protected void formatDateTimeExpr(final SqlDateTimeExpr expr) throws FormaterException {
        // Date and time literals become quoted strings padded to two digits per field; hour 7,
        // minute 5, second 30 give '07:05:30', and a timeType matching none of the three branches
        // leaves just the two quotes.
        this.buffer.append("'");
        if (expr.timeType() == SqlDateTimeExpr.TIMESTAMP) {
            // Only a year below 10 gains a leading zero; larger years are written with their own
            // digits and no padding.
            this.buffer.append(expr.getYear() < 10 ? "0" : "");
            this.buffer.append(expr.getYear());
            this.buffer.append(expr.getMonth() < 10 ? "-0" : "-");
            this.buffer.append(expr.getMonth());
            this.buffer.append(expr.getDate() < 10 ? "-0" : "-");
            this.buffer.append(expr.getDate());
            this.buffer.append(expr.getHour() < 10 ? " 0" : " ");
            this.buffer.append(expr.getHour());
            this.buffer.append(expr.getMinute() < 10 ? ":0" : ":");
            this.buffer.append(expr.getMinute());
            this.buffer.append(expr.getSecond() < 10 ? ":0" : ":");
            this.buffer.append(expr.getSecond());
        }
        else if (expr.timeType() == SqlDateTimeExpr.DATE) {
            this.buffer.append(expr.getYear() < 10 ? "0" : "");
            this.buffer.append(expr.getYear());
            this.buffer.append(expr.getMonth() < 10 ? "-0" : "-");
            this.buffer.append(expr.getMonth());
            this.buffer.append(expr.getDate() < 10 ? "-0" : "-");
            this.buffer.append(expr.getDate());
        }
        else if (expr.timeType() == SqlDateTimeExpr.TIME) {
            this.buffer.append(expr.getHour() < 10 ? "0" : "");
            this.buffer.append(expr.getHour());
            this.buffer.append(expr.getMinute() < 10 ? ":0" : ":");
            this.buffer.append(expr.getMinute());
            this.buffer.append(expr.getSecond() < 10 ? ":0" : ":");
            this.buffer.append(expr.getSecond());
        }

        this.buffer.append("'");
    }

    @Override
    protected void formatSelect(final SqlSelect select) throws FormaterException {
        // The start position is kept so the leading SELECT keyword can be replaced by VALUES at
        // the end when no FROM clause was written.
        final int selectStart = this.buffer.length();
        this.buffer.append("SELECT ");

        // The distinct code 1 writes DISTINCT, 0 writes nothing, and 2 or any other value throws.
        if (select.distinct == 1) {
            this.buffer.append("DISTINCT ");
        } else if (select.distinct == 0) {
        } else if (select.distinct == 2) {
            throw new FormaterException("NOT SUPPORT.");
        } else {
            throw new FormaterException("distinct option not support.");
        }

        Iterator iterator = select.selectList.iterator();
        boolean flag = false;
        while (iterator.hasNext()) {
            if (flag) {
                this.buffer.append(", ");
            }
            final SqlSelectItem item = (SqlSelectItem) iterator.next();
            // An aliased item is written as the expression, a space and the alias, without AS; an
            // unaliased item is formatted through the overload that takes false.
            if ((item.alias != null) && (item.alias.length() != 0)) {
                this.formatExpr(item.expr);
                this.buffer.append(" ");
                this.buffer.append(item.alias);
            } else {
                this.formatExpr(item.expr, false);
            }
            flag = true;
        }

        // Stays true only when no table source is present, which later switches the statement to
        // the VALUES form.
        boolean onlySelectColumn = true;
        if (select.tableSource != null) {
            this.buffer.append(" FROM ");
            this.formatTableSource(select.tableSource);
            onlySelectColumn = false;
        }

        if (select.condition != null) {
            this.buffer.append(" WHERE ");
            this.formatExpr(select.condition);
        }

        // A hierarchical clause is rejected only after SELECT, FROM and WHERE have been appended,
        // so the buffer then holds a partial statement.
        if (select.hierarchicalQueryClause != null) {
            throw new FormaterException("NOT SUPPORT hierarchicalQueryClause");
        }

        if (select.groupBy.size() != 0) {
            this.buffer.append(" GROUP BY ");
            flag = false;
            for (iterator = select.groupBy.iterator(); iterator.hasNext();) {
                if (flag) {
                    this.buffer.append(", ");
                }
                final SqlExpr expr = (SqlExpr) iterator.next();
                this.formatExpr(expr);
                flag = true;
            }
        }

        if (select.having != null) {
            this.buffer.append(" HAVING ");
            this.formatExpr(select.having);
        }

        if (select.orderBy.size() != 0) {
            this.buffer.append(" ORDER BY ");
            flag = false;
            iterator = select.orderBy.iterator();
            while (iterator.hasNext()) {
                if (flag) {
                    this.buffer.append(", ");
                }
                final SqlOrderByItem orderByIterm = (SqlOrderByItem) iterator.next();
                this.formatExpr(orderByIterm.expr);
                // Mode 0 writes ASC, and every other mode value writes DESC.
                if (orderByIterm.mode == 0) {
                    this.buffer.append(" ASC");
                } else {
                    this.buffer.append(" DESC");
                }
                flag = true;
            }
        }

        // Paging uses the OFFSET and FETCH syntax: offset 20 with rowCount 10 gives OFFSET 20 ROWS
        // FETCH NEXT 10 ROWS ONLY; offset 0 omits OFFSET and rowCount -1 omits FETCH.
        if (select.limit != null) {
            if (select.limit.offset != 0) {
                this.buffer.append(" OFFSET ");
                this.buffer.append(select.limit.offset);
                this.buffer.append(" ROWS ");
            }

            if (select.limit.rowCount != -1) {
                this.buffer.append(" FETCH NEXT ");
                this.buffer.append(select.limit.rowCount);
                this.buffer.append(" ROWS ONLY ");
            }

            // A percent limit throws only after its OFFSET and FETCH text has already been
            // appended.
            if (select.limit.type == SqlSelectLimit.Percent) {
                throw new FormaterException("Not support");
            }
        }

        // a select without FROM is written as a VALUES expression
        if (onlySelectColumn) {
            // Only the six characters at selectStart are replaced, so SELECT 1, 2 becomes VALUES
            // 1, 2 and a following DISTINCT keyword stays in place.
            this.buffer.replace(selectStart, selectStart + "SELECT".length(), "VALUES");
        }

    }

    @Override
    protected void formatMethodInvokeExpr(final SqlMethodInvokeExpr expr) throws FormaterException {
        // An owner-qualified call writes the owner expression and a dot before the translated
        // function text.
        if (expr.owner != null) {
            this.formatExpr(expr.owner);
            this.buffer.append('.');
        }

        // Upper-casing with Locale.ENGLISH keeps every name comparison below independent of the
        // default locale, which could otherwise change how letters such as i are cased.
        final String methodNameI = expr.methodName.toUpperCase(Locale.ENGLISH);

        // Each helper returns true after writing a call it recognises and false for names outside
        // its set; a recognised name with the wrong argument count throws rather than falling
        // through to the later checks.
        if (this.formatMathFunc(methodNameI, expr)) {
            return;
        }

        if (this.formatDateTimeFunc(methodNameI, expr)) {
            return;
        }

        // Every branch checks the exact parameter count, and a mismatch throws
        // FormaterException("ERROR") after nothing of the call has been written.
        if (methodNameI.compareTo("ASCII") == 0) {
            if (expr.parameters.size() == 1) {
                this.buffer.append("ASCII(");
                this.formatExpr((SqlExpr) expr.parameters.get(0));
                this.buffer.append(")");
                return;
            }
            throw new FormaterException("ERROR");
        } else if (methodNameI.compareTo("CHAR") == 0) {
            if (expr.parameters.size() == 1) {
                this.buffer.append("CHAR(");
                this.formatExpr((SqlExpr) expr.parameters.get(0));
                this.buffer.append(")");
                return;
            }
            throw new FormaterException("ERROR");
        } else if (methodNameI.compareTo("CHARINDEX") == 0) {
            if (expr.parameters.size() == 2) {
                // CHARINDEX maps to LOCATE with its arguments in the same order; the optional
                // third argument, when present, is passed as LOCATE's third argument.
                this.buffer.append("LOCATE(");
                this.formatExpr((SqlExpr) expr.parameters.get(0));
                this.buffer.append(", ");
                this.formatExpr((SqlExpr) expr.parameters.get(1));
                this.buffer.append(")");
                return;
            } else if (expr.parameters.size() == 3) {
                this.buffer.append("LOCATE(");
                this.formatExpr((SqlExpr) expr.parameters.get(0));
                this.buffer.append(", ");
                this.formatExpr((SqlExpr) expr.parameters.get(1));
                this.buffer.append(", ");
                this.formatExpr((SqlExpr) expr.parameters.get(2));
                this.buffer.append(")");
                return;
            }
            throw new FormaterException("ERROR");
        } else if (methodNameI.compareTo("CONCAT") == 0) {
            // Two-argument CONCAT becomes the parenthesised infix form, so CONCAT(a, b) is written
            // as (a || b).
            if (expr.parameters.size() == 2) {
                this.buffer.append("(");
                this.formatExpr((SqlExpr) expr.parameters.get(0));
                this.buffer.append(" || ");
                this.formatExpr((SqlExpr) expr.parameters.get(1));
                this.buffer.append(")");
                return;
            }
            throw new FormaterException("ERROR");
        } else if (methodNameI.compareTo("LEFT") == 0) {
            if (expr.parameters.size() == 2) {
                this.buffer.append("LEFT(");
                this.formatExpr((SqlExpr) expr.parameters.get(0));
                this.buffer.append(", ");
                this.formatExpr((SqlExpr) expr.parameters.get(1));
                this.buffer.append(")");
                return;
            }
            throw new FormaterException("ERROR");
        } else if (methodNameI.compareTo("LEN") != 0 && methodNameI.compareTo("LENGTH") != 0) {
            if (methodNameI.compareTo("LENGTH") == 0) {
                if (expr.parameters.size() == 1) {
                    this.buffer.append("LENGTH(");
                    this.formatExpr((SqlExpr) expr.parameters.get(0));
                    this.buffer.append(")");
                    return;
                }
                throw new FormaterException("ERROR");
            } else if (methodNameI.compareTo("LOWER") == 0) {
                if (expr.parameters.size() == 1) {
                    this.buffer.append("LOWER(");
                    this.formatExpr((SqlExpr) expr.parameters.get(0));
                    this.buffer.append(")");
                    return;
                }
                throw new FormaterException("ERROR");
            } else if (methodNameI.compareTo("LCASE") == 0) {
                if (expr.parameters.size() == 1) {
                    // LCASE is an alias of LOWER, and UCASE below is likewise written as UPPER.
                    this.buffer.append("LOWER(");
                    this.formatExpr((SqlExpr) expr.parameters.get(0));
                    this.buffer.append(")");
                    return;
                }
                throw new FormaterException("ERROR");
            } else if (methodNameI.compareTo("LTRIM") == 0) {
                if (expr.parameters.size() == 1) {
                    this.buffer.append("LTRIM(");
                    this.formatExpr((SqlExpr) expr.parameters.get(0));
                    this.buffer.append(")");
                    return;
                }
                throw new FormaterException("ERROR");
            } else if (methodNameI.compareTo("REPLACE") == 0) {
                // REPLACE and SOUNDEX always throw, including the expression's text in the
                // message.
                throw new FormaterException("NOT SUPPORT" + expr.toString());
            } else if (methodNameI.compareTo("RIGHT") == 0) {
                if (expr.parameters.size() == 2) {
                    this.buffer.append("RIGHT(");
                    this.formatExpr((SqlExpr) expr.parameters.get(0));
                    this.buffer.append(", ");
                    this.formatExpr((SqlExpr) expr.parameters.get(1));
                    this.buffer.append(")");
                    return;
                }
                throw new FormaterException("ERROR");
            } else if (methodNameI.compareTo("RTRIM") == 0) {
                if (expr.parameters.size() == 1) {
                    this.buffer.append("RTRIM(");
                    this.formatExpr((SqlExpr) expr.parameters.get(0));
                    this.buffer.append(")");
                    return;
                }
                throw new FormaterException("ERROR");
            } else if (methodNameI.compareTo("SOUNDEX") == 0) {
                throw new FormaterException("NOT SUPPORT" + expr.toString());
            } else if (methodNameI.compareTo("SUBSTRING") == 0) {
                if (expr.parameters.size() == 3) {
                    // SUBSTRING with exactly three arguments maps to SUBSTR, each argument
                    // formatted through the overload that takes false.
                    this.buffer.append("SUBSTR(");
                    this.formatExpr((SqlExpr) expr.parameters.get(0), false);
                    this.buffer.append(", ");
                    this.formatExpr((SqlExpr) expr.parameters.get(1), false);
                    this.buffer.append(", ");
                    this.formatExpr((SqlExpr) expr.parameters.get(2), false);
                    this.buffer.append(")");
                    return;
                }
                throw new FormaterException("ERROR");
            } else if (methodNameI.compareTo("TRIM") == 0) {
                if (expr.parameters.size() == 1) {
                    // TRIM has no single-call form here and is built as LTRIM(RTRIM(x)).
                    this.buffer.append("LTRIM(RTRIM(");
                    this.formatExpr((SqlExpr) expr.parameters.get(0));
                    this.buffer.append("))");
                    return;
                }
                throw new FormaterException("ERROR");
            } else if (methodNameI.compareTo("UCASE") == 0) {
                if (expr.parameters.size() == 1) {
                    this.buffer.append("UPPER(");
                    this.formatExpr((SqlExpr) expr.parameters.get(0));
                    this.buffer.append(")");
                    return;
                }
                throw new FormaterException("ERROR");
            } else if (methodNameI.compareTo("UPPER") == 0) {
                if (expr.parameters.size() == 1) {
                    this.buffer.append("UPPER(");
                    this.formatExpr((SqlExpr) expr.parameters.get(0));
                    this.buffer.append(")");
                    return;
                }
                throw new FormaterException("ERROR");
            } else if (methodNameI.compareTo("TOCHAR") != 0 && methodNameI.compareTo("TO_CHAR") != 0) {
                if (methodNameI.compareTo("ISNULL") == 0) {
                    if (expr.parameters.size() == 2) {
                        // ISNULL(a, b) becomes COALESCE(a, b), which returns the first operand
                        // that is not null.
                        this.buffer.append("COALESCE(");
                        this.formatExpr((SqlExpr) expr.parameters.get(0));
                        this.buffer.append(", ");
                        this.formatExpr((SqlExpr) expr.parameters.get(1));
                        this.buffer.append(")");
                        return;
                    }
                    throw new FormaterException("ERROR");
                } else if (methodNameI.compareTo("NULLIF") == 0) {
                    if (expr.parameters.size() == 2) {
                        this.buffer.append("NULLIF(");
                        this.formatExpr((SqlExpr) expr.parameters.get(0));
                        this.buffer.append(", ");
                        this.formatExpr((SqlExpr) expr.parameters.get(1));
                        this.buffer.append(")");
                        return;
                    }
                    throw new FormaterException("ERROR");
                } else if (methodNameI.compareTo("TO_NUMBER") == 0) {
                    if (expr.parameters.size() == 1) {
                        // TO_NUMBER wraps its argument as CONVERT(FLOAT, x), and TO_INT or
                        // TO_INTEGER wrap the same call in FLOOR.
                        this.buffer.append("CONVERT(FLOAT, ");
                        this.formatExpr((SqlExpr) expr.parameters.get(0));
                        this.buffer.append(")");
                        return;
                    }
                    throw new FormaterException("ERROR");
                } else if (methodNameI.compareTo("TO_INT") == 0 || methodNameI.compareTo("TO_INTEGER") == 0) {
                    if (expr.parameters.size() == 1) {
                        this.buffer.append("FLOOR(CONVERT(FLOAT, ");
                        this.formatExpr((SqlExpr) expr.parameters.get(0));
                        this.buffer.append("))");
                        return;
                    }
                    throw new FormaterException("ERROR");
                } else {
                    // Any name not matched by the helpers or this chain is passed unchanged to
                    // formeatUnkownMethodInvokeExpr in the base class.
                    this.formeatUnkownMethodInvokeExpr(expr);
                }
            } else {
                if (expr.parameters.size() == 1) {
                    this.buffer.append("('' || ");
                    this.formatExpr((SqlExpr) expr.parameters.get(0));
                    this.buffer.append(")");
                    return;
                }
                throw new FormaterException("ERROR");
            }
        } else {
            if (expr.parameters.size() == 1) {
                this.buffer.append("LENGTH(");
                this.formatExpr((SqlExpr) expr.parameters.get(0));
                this.buffer.append(")");
                return;
            }
            throw new FormaterException("ERROR");
        }

    }

    /**
     * Handles date and time function names: it returns true after writing a translation, false
     * when the name is not one it knows, and throws when a known name has the wrong argument
     * count.
     */
    private boolean formatDateTimeFunc(final String methodNameI, final SqlMethodInvokeExpr expr) throws FormaterException {
        if (methodNameI.compareTo("CURDATE") == 0) {
            if (expr.parameters.size() == 0) {
                this.buffer.append("CURRENT_DATE");
                return true;
            }
            throw new FormaterException("ERROR");
        } else if (methodNameI.compareTo("CURTIME") == 0) {
            if (expr.parameters.size() == 0) {
                this.buffer.append("CURRENT_TIME");
                return true;
            }
            throw new FormaterException("ERROR");
        } else if (methodNameI.compareTo("DATEADD") == 0) {
            // DATEADD takes the date as its first argument and a seconds count as its second,
            // writing DATE_ADD(d, INTERVAL n SECOND).
            if (expr.parameters.size() == 2) {
                this.buffer.append("DATE_ADD(");
                this.formatExpr((SqlExpr) expr.parameters.get(0));
                this.buffer.append(", INTERVAL ");
                this.formatExpr((SqlExpr) expr.parameters.get(1));
                this.buffer.append(" SECOND)");
                return true;
            }
            throw new FormaterException("ERROR");
        } else if (methodNameI.compareTo("DATEDIFF") == 0) {
            if (expr.parameters.size() == 2) {
                // The arguments are swapped: DATEDIFF(x, y) is written as DATEDIFF(SS, y, x), with
                // the unit fixed to seconds.
                this.buffer.append("DATEDIFF(SS, ");
                this.formatExpr((SqlExpr) expr.parameters.get(1));
                this.buffer.append(", ");
                this.formatExpr((SqlExpr) expr.parameters.get(0));
                this.buffer.append(")");
                return true;
            }
            throw new FormaterException("ERROR");
        } else if (methodNameI.compareTo("DAYNAME") == 0) {
            if (expr.parameters.size() == 1) {
                this.buffer.append("DAYNAME(");
                this.formatExpr((SqlExpr) expr.parameters.get(0));
                this.buffer.append(")");
                return true;
            }
            throw new FormaterException("ERROR");
        } else if (methodNameI.compareTo("DAYOFMONTH") == 0) {
            if (expr.parameters.size() == 1) {
                this.buffer.append("DAYOFMONTH(");
                this.formatExpr((SqlExpr) expr.parameters.get(0));
                this.buffer.append(")");
                return true;
            }
            throw new FormaterException("ERROR");
        } else if (methodNameI.compareTo("DAYOFWEEK") != 0 && methodNameI.compareTo("WEEKDAY") != 0) {
            if (methodNameI.compareTo("DAYOFYEAR") == 0) {
                if (expr.parameters.size() == 1) {
                    // DAYOFYEAR is written as a TO_DAYS call on its single argument.
                    this.buffer.append("TO_DAYS(");
                    this.formatExpr((SqlExpr) expr.parameters.get(0));
                    this.buffer.append(")");
                    return true;
                }
                throw new FormaterException("ERROR");
            } else if (methodNameI.compareTo("GETDATE") == 0) {
                // GETDATE and NOW both become CURRENT_TIMESTAMP and take no arguments.
                if (expr.parameters.size() == 0) {
                    this.buffer.append("CURRENT_TIMESTAMP");
                    return true;
                }
                throw new FormaterException("ERROR");
            } else if (methodNameI.compareTo("HOUR") == 0) {
                if (expr.parameters.size() == 1) {
                    this.buffer.append("HOUR(");
                    this.formatExpr((SqlExpr) expr.parameters.get(0));
                    this.buffer.append(")");
                    return true;
                }
                throw new FormaterException("ERROR");
            } else if (methodNameI.compareTo("MINUTE") == 0) {
                if (expr.parameters.size() == 1) {
                    this.buffer.append("MINUTE(");
                    this.formatExpr((SqlExpr) expr.parameters.get(0));
                    this.buffer.append(")");
                    return true;
                }
                throw new FormaterException("ERROR");
            } else if (methodNameI.compareTo("MONTH") == 0) {
                if (expr.parameters.size() == 1) {
                    this.buffer.append("MONTH(");
                    this.formatExpr((SqlExpr) expr.parameters.get(0));
                    this.buffer.append(")");
                    return true;
                }
                throw new FormaterException("ERROR");
            } else if (methodNameI.compareTo("MONTHNAME") == 0) {
                if (expr.parameters.size() == 1) {
                    this.buffer.append("MONTHNAME(");
                    this.formatExpr((SqlExpr) expr.parameters.get(0));
                    this.buffer.append(")");
                    return true;
                }
                throw new FormaterException("ERROR");
            } else if (methodNameI.compareTo("NOW") == 0) {
                if (expr.parameters.size() == 0) {
                    this.buffer.append("CURRENT_TIMESTAMP");
                    return true;
                }
                throw new FormaterException("ERROR");
            } else if (methodNameI.compareTo("QUARTER") == 0) {
                if (expr.parameters.size() == 1) {
                    this.buffer.append("QUARTER(");
                    this.formatExpr((SqlExpr) expr.parameters.get(0));
                    this.buffer.append(")");
                    return true;
                }
                throw new FormaterException("ERROR");
            } else if (methodNameI.compareTo("SECOND") == 0) {
                if (expr.parameters.size() == 1) {
                    this.buffer.append("SECOND(");
                    this.formatExpr((SqlExpr) expr.parameters.get(0));
                    this.buffer.append(")");
                    return true;
                }
                throw new FormaterException("ERROR");
            } else if (methodNameI.compareTo("WEEK") == 0) {
                if (expr.parameters.size() == 1) {
                    this.buffer.append("WEEK(");
                    this.formatExpr((SqlExpr) expr.parameters.get(0));
                    // The week number is shifted up by one, and the + 1 is written without
                    // surrounding parentheses.
                    this.buffer.append(") + 1");
                    return true;
                }
                throw new FormaterException("ERROR");
            } else if (methodNameI.compareTo("YEAR") == 0) {
                if (expr.parameters.size() == 1) {
                    this.buffer.append("YEAR(");
                    this.formatExpr((SqlExpr) expr.parameters.get(0));
                    this.buffer.append(")");
                    return true;
                }
                throw new FormaterException("ERROR");
            } else if (methodNameI.compareTo("TO_DATE") == 0) {
                if (expr.parameters.size() == 1) {
                    this.buffer.append("(");
                    this.formatExpr((SqlExpr) expr.parameters.get(0));
                    this.buffer.append(")");
                    return true;
                }
                throw new FormaterException("ERROR");
            } else if (methodNameI.compareTo("MONTHS_BETWEEN") == 0) {
                if (expr.parameters.size() == 2) {
                    // Month difference from year and month parts only, ignoring days: a in month 2
                    // of year Y+1 and b in month 11 of year Y give (1 * 12 + 2 - 11) = 3.
                    this.buffer.append("((YEAR(");
                    this.formatExpr((SqlExpr) expr.parameters.get(0));
                    this.buffer.append(") - YEAR(");
                    this.formatExpr((SqlExpr) expr.parameters.get(1));
                    this.buffer.append(")) * 12 + ");
                    this.buffer.append("MONTH(");
                    this.formatExpr((SqlExpr) expr.parameters.get(0));
                    this.buffer.append(") - MONTH(");
                    this.formatExpr((SqlExpr) expr.parameters.get(1));
                    this.buffer.append("))");
                    return true;
                }
                throw new FormaterException("ERROR");
            } else if (methodNameI.compareTo("ADD_MONTHS") == 0) {
                if (expr.parameters.size() == 2) {
                    // ADD_MONTHS, ADD_YEARS, ADD_DAYS, ADD_HOURS, ADD_MINUTES and ADD_SECONDS all
                    // map to DATE_ADD with the matching INTERVAL unit and the second argument as
                    // the amount.
                    this.buffer.append("DATE_ADD(");
                    this.formatExpr((SqlExpr) expr.parameters.get(0));
                    this.buffer.append(", INTERVAL ");
                    this.formatExpr((SqlExpr) expr.parameters.get(1));
                    this.buffer.append(" MONTH)");
                    return true;
                }
                throw new FormaterException("ERROR");
            } else if (methodNameI.compareTo("ADD_YEARS") == 0) {
                if (expr.parameters.size() == 2) {
                    this.buffer.append("DATE_ADD(");
                    this.formatExpr((SqlExpr) expr.parameters.get(0));
                    this.buffer.append(", INTERVAL ");
                    this.formatExpr((SqlExpr) expr.parameters.get(1));
                    this.buffer.append(" YEAR)");
                    return true;
                }
                throw new FormaterException("ERROR");
            } else if (methodNameI.compareTo("ADD_DAYS") == 0) {
                if (expr.parameters.size() == 2) {
                    this.buffer.append("DATE_ADD(");
                    this.formatExpr((SqlExpr) expr.parameters.get(0));
                    this.buffer.append(", INTERVAL ");
                    this.formatExpr((SqlExpr) expr.parameters.get(1));
                    this.buffer.append(" DAY)");
                    return true;
                }
                throw new FormaterException("ERROR");
            } else if (methodNameI.compareTo("ADD_HOURS") == 0) {
                if (expr.parameters.size() == 2) {
                    this.buffer.append("DATE_ADD(");
                    this.formatExpr((SqlExpr) expr.parameters.get(0));
                    this.buffer.append(", INTERVAL ");
                    this.formatExpr((SqlExpr) expr.parameters.get(1));
                    this.buffer.append(" HOUR)");
                    return true;
                }
                throw new FormaterException("ERROR");
            } else if (methodNameI.compareTo("ADD_MINUTES") == 0) {
                if (expr.parameters.size() == 2) {
                    this.buffer.append("DATE_ADD(");
                    this.formatExpr((SqlExpr) expr.parameters.get(0));
                    this.buffer.append(", INTERVAL ");
                    this.formatExpr((SqlExpr) expr.parameters.get(1));
                    this.buffer.append(" MINUTE)");
                    return true;
                }
                throw new FormaterException("ERROR");
            } else if (methodNameI.compareTo("ADD_SECONDS") == 0) {
                if (expr.parameters.size() == 2) {
                    this.buffer.append("DATE_ADD(");
                    this.formatExpr((SqlExpr) expr.parameters.get(0));
                    this.buffer.append(", INTERVAL ");
                    this.formatExpr((SqlExpr) expr.parameters.get(1));
                    this.buffer.append(" SECOND)");
                    return true;
                }
                throw new FormaterException("ERROR");
            }
        } else if (expr.parameters.size() == 1) {
            this.buffer.append("((WEEKDAY(");
            this.formatExpr((SqlExpr) expr.parameters.get(0));
            this.buffer.append(") + 1) % 7 + 1)");
            return true;
        } else {
            throw new FormaterException("ERROR");
        }
        // Reached only when the name matched none of the date and time names, telling the caller
        // to try other translations.
        return false;
    }

    /**
     * Handles numeric function names with the same contract as formatDateTimeFunc: true after
     * writing, false for an unknown name, an exception for a wrong argument count.
     */
    private boolean formatMathFunc(final String methodNameI, final SqlMethodInvokeExpr expr) throws FormaterException {
        if (methodNameI.compareTo("ABS") == 0) {
            if (expr.parameters.size() == 1) {
                this.buffer.append("ABS(");
                this.formatExpr((SqlExpr) expr.parameters.get(0));
                this.buffer.append(")");
                return true;
            }
            throw new FormaterException("ERROR");
        } else if (methodNameI.compareTo("ACOS") == 0) {
            if (expr.parameters.size() == 1) {
                this.buffer.append("ACOS(");
                this.formatExpr((SqlExpr) expr.parameters.get(0));
                this.buffer.append(")");
                return true;
            }
            throw new FormaterException("ERROR");
        } else if (methodNameI.compareTo("ASIN") == 0) {
            if (expr.parameters.size() == 1) {
                this.buffer.append("ASIN(");
                this.formatExpr((SqlExpr) expr.parameters.get(0));
                this.buffer.append(")");
                return true;
            }
            throw new FormaterException("ERROR");
        } else if (methodNameI.compareTo("ATAN") == 0) {
            if (expr.parameters.size() == 1) {
                this.buffer.append("ATAN(");
                this.formatExpr((SqlExpr) expr.parameters.get(0));
                this.buffer.append(")");
                return true;
            }
            throw new FormaterException("ERROR");
        } else if (methodNameI.compareTo("ATN2") != 0 && methodNameI.compareTo("ATAN2") != 0) {
            if (methodNameI.compareTo("CEILING") == 0) {
                if (expr.parameters.size() == 1) {
                    this.buffer.append("CEILING(");
                    this.formatExpr((SqlExpr) expr.parameters.get(0));
                    this.buffer.append(")");
                    return true;
                }
                throw new FormaterException("ERROR");
            } else if (methodNameI.compareTo("COS") == 0) {
                if (expr.parameters.size() == 1) {
                    this.buffer.append("COS(");
                    this.formatExpr((SqlExpr) expr.parameters.get(0));
                    this.buffer.append(")");
                    return true;
                }
                throw new FormaterException("ERROR");
            } else if (methodNameI.compareTo("COT") == 0) {
                if (expr.parameters.size() == 1) {
                    this.buffer.append("COT(");
                    this.formatExpr((SqlExpr) expr.parameters.get(0));
                    this.buffer.append(")");
                    return true;
                }
                throw new FormaterException("ERROR");
            } else if (methodNameI.compareTo("DEGREE") == 0) {
                if (expr.parameters.size() == 1) {
                    this.buffer.append("DEGREE(");
                    this.formatExpr((SqlExpr) expr.parameters.get(0));
                    this.buffer.append(")");
                    return true;
                }
                throw new FormaterException("ERROR");
            } else if (methodNameI.compareTo("EXP") == 0) {
                if (expr.parameters.size() == 1) {
                    this.buffer.append("EXP(");
                    this.formatExpr((SqlExpr) expr.parameters.get(0));
                    this.buffer.append(")");
                    return true;
                }
                throw new FormaterException("ERROR");
            } else if (methodNameI.compareTo("FLOOR") == 0) {
                if (expr.parameters.size() == 1) {
                    this.buffer.append("FLOOR(");
                    this.formatExpr((SqlExpr) expr.parameters.get(0));
                    this.buffer.append(")");
                    return true;
                }
                throw new FormaterException("ERROR");
            } else if (methodNameI.compareTo("GREATEAST") == 0) {
                // Accepts one or more arguments, joined by ", " in the same order; an empty
                // argument list throws. LEAST below follows the same rule.
                if (expr.parameters.size() > 0) {
                    this.buffer.append("GREATEAST(");
                    for (int i = 0; i < expr.parameters.size(); ++i) {
                        if (i != 0) {
                            this.buffer.append(", ");
                        }
                        this.formatExpr((SqlExpr) expr.parameters.get(i));
                    }
                    this.buffer.append(")");
                    return true;
                }
                throw new FormaterException("ERROR");
            } else if (methodNameI.compareTo("LEAST") == 0) {
                if (expr.parameters.size() > 0) {
                    this.buffer.append("LEAST(");
                    for (int i = 0; i < expr.parameters.size(); ++i) {
                        if (i != 0) {
                            this.buffer.append(", ");
                        }
                        this.formatExpr((SqlExpr) expr.parameters.get(i));
                    }
                    this.buffer.append(")");
                    return true;
                }
                throw new FormaterException("ERROR");
            } else if (methodNameI.compareTo("MOD") == 0) {
                if (expr.parameters.size() == 2) {
                    this.buffer.append("MOD(");
                    this.formatExpr((SqlExpr) expr.parameters.get(0));
                    this.buffer.append(", ");
                    this.formatExpr((SqlExpr) expr.parameters.get(1));
                    this.buffer.append(")");
                    return true;
                }
                throw new FormaterException("ERROR");
            } else if (methodNameI.compareTo("LOG") == 0) {
                if (expr.parameters.size() == 1) {
                    this.buffer.append("LOG(");
                    this.formatExpr((SqlExpr) expr.parameters.get(0));
                    this.buffer.append(")");
                    return true;
                }
                throw new FormaterException("ERROR");
            } else if (methodNameI.compareTo("LOG10") == 0) {
                if (expr.parameters.size() == 1) {
                    this.buffer.append("LOG10(");
                    this.formatExpr((SqlExpr) expr.parameters.get(0));
                    this.buffer.append(")");
                    return true;
                }
                throw new FormaterException("ERROR");
            } else if (methodNameI.compareTo("PI") == 0) {
                if (expr.parameters.size() == 0) {
                    this.buffer.append("PI()");
                    return true;
                }
                throw new FormaterException("ERROR");
            } else if (methodNameI.compareTo("POW") != 0 && methodNameI.compareTo("POWER") != 0) {
                if (methodNameI.compareTo("RADIANS") == 0) {
                    if (expr.parameters.size() == 1) {
                        this.buffer.append("RADIANS(");
                        this.formatExpr((SqlExpr) expr.parameters.get(0));
                        this.buffer.append(")");
                        return true;
                    }
                    throw new FormaterException("ERROR");
                } else if (methodNameI.compareTo("RAND") == 0) {
                    // RAND accepts zero or one argument and ROUND below accepts one or two; any
                    // other count throws.
                    if (expr.parameters.size() == 0) {
                        this.buffer.append("RAND()");
                        return true;
                    } else if (expr.parameters.size() == 1) {
                        this.buffer.append("RAND(");
                        this.formatExpr((SqlExpr) expr.parameters.get(0));
                        this.buffer.append(")");
                        return true;
                    }
                    throw new FormaterException("ERROR");
                } else if (methodNameI.compareTo("ROUND") == 0) {
                    if (expr.parameters.size() == 1) {
                        this.buffer.append("ROUND(");
                        this.formatExpr((SqlExpr) expr.parameters.get(0));
                        this.buffer.append(")");
                        return true;
                    } else if (expr.parameters.size() == 2) {
                        this.buffer.append("ROUND(");
                        this.formatExpr((SqlExpr) expr.parameters.get(0));
                        this.buffer.append(", ");
                        this.formatExpr((SqlExpr) expr.parameters.get(1));
                        this.buffer.append(")");
                        return true;
                    }
                    throw new FormaterException("ERROR");
                } else if (methodNameI.compareTo("SIGN") == 0) {
                    if (expr.parameters.size() == 1) {
                        this.buffer.append("SIGN(");
                        this.formatExpr((SqlExpr) expr.parameters.get(0));
                        this.buffer.append(")");
                        return true;
                    }
                    throw new FormaterException("ERROR");
                } else if (methodNameI.compareTo("SIN") == 0) {
                    if (expr.parameters.size() == 1) {
                        this.buffer.append("SIN(");
                        this.formatExpr((SqlExpr) expr.parameters.get(0));
                        this.buffer.append(")");
                        return true;
                    }
                    throw new FormaterException("ERROR");
                } else if (methodNameI.compareTo("SQRT") == 0) {
                    if (expr.parameters.size() == 1) {
                        this.buffer.append("SQRT(");
                        this.formatExpr((SqlExpr) expr.parameters.get(0));
                        this.buffer.append(")");
                        return true;
                    }
                    throw new FormaterException("ERROR");
                } else if (methodNameI.compareTo("TAN") == 0) {
                    if (expr.parameters.size() == 1) {
                        this.buffer.append("TAN(");
                        this.formatExpr((SqlExpr) expr.parameters.get(0));
                        this.buffer.append(")");
                        return true;
                    }
                    throw new FormaterException("ERROR");
                } else if (methodNameI.compareTo("TRUNCATE") == 0) {
                    if (expr.parameters.size() == 2) {
                        this.buffer.append("TRUNCATE(");
                        this.formatExpr((SqlExpr) expr.parameters.get(0));
                        this.buffer.append(", ");
                        this.formatExpr((SqlExpr) expr.parameters.get(1));
                        this.buffer.append(")");
                        return true;
                    }
                    throw new FormaterException("ERROR");
                }
            } else {
                if (expr.parameters.size() == 2) {
                    this.buffer.append("POWER(");
                    this.formatExpr((SqlExpr) expr.parameters.get(0));
                    this.buffer.append(", ");
                    this.formatExpr((SqlExpr) expr.parameters.get(1));
                    this.buffer.append(")");
                    return true;
                }
                throw new FormaterException("ERROR");
            }
        } else {
            if (expr.parameters.size() == 2) {
                this.buffer.append("ATAN2(");
                this.formatExpr((SqlExpr) expr.parameters.get(0));
                this.buffer.append(", ");
                this.formatExpr((SqlExpr) expr.parameters.get(1));
                this.buffer.append(")");
                return true;
            }
            throw new FormaterException("ERROR");
        }
        // Reached only when no numeric name matched, so formatMethodInvokeExpr goes on to the date
        // and time names.
        return false;
    }

    /**
     * Operators needing a different SQL form are handled first, each returning early; the
     * remaining ones fall through to a generic infix form with optional parentheses.
     */
    @Override
    protected void formatBinaryOpExpr(final SqlBinaryOpExpr expr, final boolean appendBrace) throws FormaterException {
        // When the left side is the TABNAME pseudo-column compared against a string literal, the
        // literal is upper-cased in place, which changes the parsed node itself and not just this
        // output.
        if ((expr.left instanceof SqlIdentifierExpr) && (expr.right instanceof SqlCharExpr) && (((SqlIdentifierExpr) expr.left).value.equalsIgnoreCase(Token.TABNAME.value))) {
            ((SqlCharExpr) expr.right).text = ((SqlCharExpr) expr.right).text.toUpperCase(
                    Locale.ENGLISH);
        }

        // Mod is written in function form, so a % b becomes MOD(a, b).
        if (expr.operator == SqlBinaryOpExpr.Mod) {
            this.buffer.append("MOD(");
            this.formatExpr(expr.left);
            this.buffer.append(", ");
            this.formatExpr(expr.right);
            this.buffer.append(")");
            return;
        }
        if (expr.operator == SqlBinaryOpExpr.Concat) {
            this.buffer.append("(");
            this.formatExpr(expr.left);
            this.buffer.append(" || ");
            this.formatExpr(expr.right);
            this.buffer.append(")");
            return;
        }
        // IS and IS NOT ignore the right operand and always write a parenthesised IS NULL or IS
        // NOT NULL test on the left operand.
        if (expr.operator == SqlBinaryOpExpr.Is) {
            this.buffer.append("(");
            this.formatExpr(expr.left);
            this.buffer.append(" IS NULL)");
            return;
        }
        if (expr.operator == SqlBinaryOpExpr.IsNot) {
            this.buffer.append("(");
            this.formatExpr(expr.left);
            this.buffer.append(" IS NOT NULL)");
            return;
        }
        // string concatenation with "+" is turned into CONCAT or "||"
        if (expr.operator == SqlBinaryOpExpr.Add) {
            // When either operand is a string literal the sum becomes a function call, so 'a' +
            // name is written as CONCAT('a', name).
            if ((expr.left instanceof SqlCharExpr) || (expr.left instanceof SqlNCharExpr) || (expr.right instanceof SqlCharExpr) || (expr.right instanceof SqlNCharExpr)) {
                this.buffer.append("CONCAT(");
                this.formatExpr(expr.left);
                this.buffer.append(", ");
                this.formatExpr(expr.right);
                this.buffer.append(")");
                return;
            }
            // The left function names are compared with equals against these upper-case spellings
            // as stored on the node, and a match yields a || b without parentheses.
            if (expr.left instanceof SqlMethodInvokeExpr) {
                final SqlMethodInvokeExpr funcExpr = (SqlMethodInvokeExpr) expr.left;
                if (funcExpr.methodName.equals("CHAR") || funcExpr.methodName.equals("LTRIM") || funcExpr.methodName.equals("RTRIM") || funcExpr.methodName.equals("LCASE") || funcExpr.methodName.equals("LOWER") || funcExpr.methodName.equals("UPPER") || funcExpr.methodName.equals("UCASE") || funcExpr.methodName.equals("SUBSTR")) {
                    this.formatExpr(expr.left);
                    this.buffer.append(" || ");
                    this.formatExpr(expr.right);
                    return;
                }
            }
            if (expr.right instanceof SqlMethodInvokeExpr) {
                final SqlMethodInvokeExpr funcExpr2 = (SqlMethodInvokeExpr) expr.right;
                if (funcExpr2.methodName.equals("CHAR")) {
                    this.formatExpr(expr.left);
                    this.buffer.append(" || ");
                    this.formatExpr(expr.right);
                    return;
                }
            }
            // Nested sums take the || form when the inner sum has a literal operand: ('a' + x) + y
            // is written as CONCAT('a', x) || y.
            if (expr.left instanceof SqlBinaryOpExpr) {
                final SqlBinaryOpExpr binaryOpExpr = (SqlBinaryOpExpr) expr.left;
                if ((binaryOpExpr.left instanceof SqlCharExpr) || (binaryOpExpr.left instanceof SqlNCharExpr) || (binaryOpExpr.right instanceof SqlCharExpr) || (binaryOpExpr.right instanceof SqlNCharExpr)) {
                    this.formatExpr(expr.left);
                    this.buffer.append(" || ");
                    this.formatExpr(expr.right);
                    return;
                }
            }
            if (expr.right instanceof SqlBinaryOpExpr) {
                final SqlBinaryOpExpr binaryOpExpr2 = (SqlBinaryOpExpr) expr.right;
                if ((binaryOpExpr2.left instanceof SqlCharExpr) || (binaryOpExpr2.left instanceof SqlNCharExpr) || (binaryOpExpr2.right instanceof SqlCharExpr) || (binaryOpExpr2.right instanceof SqlNCharExpr)) {
                    this.formatExpr(expr.left);
                    this.buffer.append(" || ");
                    this.formatExpr(expr.right);
                    return;
                }
            }
        }
        // Equality, Dot, Escape and As never receive parentheses, whatever appendBrace says.
        if (expr.operator == SqlBinaryOpExpr.Equality) {
            this.formatExpr(expr.left);
            this.buffer.append(" = ");
            this.formatExpr(expr.right);
            return;
        }
        if (expr.operator == SqlBinaryOpExpr.Dot) {
            this.formatExpr(expr.left);
            this.buffer.append(".");
            this.formatExpr(expr.right);
            return;
        }
        if (expr.operator == SqlBinaryOpExpr.Escape) {
            this.formatExpr(expr.left, false);
            this.buffer.append(" ESCAPE ");
            this.formatExpr(expr.right, false);
            return;
        }
        // An identifier or string-literal alias is upper-cased and written unquoted, so x AS
        // 'total' becomes x AS TOTAL; any other right operand is formatted normally.
        if (expr.operator == SqlBinaryOpExpr.As) {
            this.formatExpr(expr.left);
            this.buffer.append(" AS ");
            if (expr.right instanceof SqlIdentifierExpr) {
                final String alias = ((SqlIdentifierExpr) expr.right).value.toUpperCase();
                this.buffer.append(alias);
            } else if (expr.right instanceof SqlCharExpr) {
                final String alias = ((SqlCharExpr) expr.right).text.toUpperCase();
                this.buffer.append(alias);
            } else if (expr.right instanceof SqlNCharExpr) {
                final String alias = ((SqlNCharExpr) expr.right).text.toUpperCase();
                this.buffer.append(alias);
            } else {
                this.formatExpr(expr.right);
            }
            return;
        }

        // The left operand is written before the operator is looked up, so an unsupported operator
        // throws after the left side is already in the buffer.
        if (appendBrace) {
            this.buffer.append("(");
        }
        this.formatExpr(expr.left);
        boolean match = true;
        switch (expr.operator) {
            case SqlBinaryOpExpr.BooleanAnd: {
                this.buffer.append(" AND ");
                break;
            }
            case SqlBinaryOpExpr.Divide: {
                this.buffer.append(" / ");
                break;
            }
            case SqlBinaryOpExpr.LessThan: {
                this.buffer.append(" < ");
                break;
            }
            case SqlBinaryOpExpr.LessThanOrEqual: {
                this.buffer.append(" <= ");
                break;
            }
            case SqlBinaryOpExpr.GreaterThan: {
                this.buffer.append(" > ");
                break;
            }
            case SqlBinaryOpExpr.GreaterThanOrEqual: {
                this.buffer.append(" >= ");
                break;
            }
            case SqlBinaryOpExpr.BooleanOr: {
                this.buffer.append(" OR ");
                break;
            }
            case SqlBinaryOpExpr.Subtract: {
                this.buffer.append(" - ");
                break;
            }
            case SqlBinaryOpExpr.Mod: {
                this.buffer.append(" % ");
                break;
            }
            case SqlBinaryOpExpr.RightShift: {
                this.buffer.append(" >> ");
                break;
            }
            case SqlBinaryOpExpr.NotEqual: {
                this.buffer.append(" != ");
                break;
            }
            case SqlBinaryOpExpr.NotLessThan: {
                this.buffer.append(" !< ");
                break;
            }
            case SqlBinaryOpExpr.NotGreaterThan: {
                this.buffer.append(" !> ");
                break;
            }
            case SqlBinaryOpExpr.Multiply: {
                this.buffer.append(" * ");
                break;
            }
            case SqlBinaryOpExpr.LessThanOrGreater: {
                this.buffer.append(" <> ");
                break;
            }
            case SqlBinaryOpExpr.Modulus: {
                throw new FormaterException("not support");
            }
            case SqlBinaryOpExpr.Like: {
                this.buffer.append(" LIKE ");
                break;
            }
            // NotLike and NotILike both become NOT LIKE, and ILike becomes plain LIKE with no
            // added case folding.
            case SqlBinaryOpExpr.NotLike:
            case SqlBinaryOpExpr.NotILike: {
                this.buffer.append(" NOT LIKE ");
                break;
            }
            case SqlBinaryOpExpr.ILike: {
                this.buffer.append(" LIKE ");
                break;
            }
            case 44: {
                this.buffer.append(" LIKE ");
                break;
            }
            // Assignment is written with the same = sign as Equality.
            case SqlBinaryOpExpr.Assignment: {
                this.buffer.append(" = ");
                break;
            }
            case SqlBinaryOpExpr.Union: {
                this.buffer.append(" UNION ");
                break;
            }
            case SqlBinaryOpExpr.Add: {
                this.buffer.append(" + ");
                break;
            }
            case SqlBinaryOpExpr.BitwiseAnd: {
                throw new FormaterException("not support");
            }
            case SqlBinaryOpExpr.BitwiseOr: {
                throw new FormaterException("not support");
            }
            case SqlBinaryOpExpr.BitwiseXor: {
                throw new FormaterException("not support");
            }
            default: {
                match = false;
                break;
            }
        }
        // The right operand and the closing parenthesis are written only when the operator matched
        // one of the cases above.
        if (match) {
            this.formatExpr(expr.right);
            if (appendBrace) {
                this.buffer.append(")");
            }
        } else {
            throw new FormaterException("not support");
        }
    }

    @Override
    protected void formatCreateTableStmt(final SqlCreateTableStmt stmt) throws FormaterException {
        // The flag is read before any output; Boolean.parseBoolean gives false when the property
        // is absent, so quotes are doubled only when formatIfStmt has set the property to "true".
        final boolean isIfStmtType = Boolean.parseBoolean((String) this.formaterContext.getProperty("isIfStmtType"));
        // The statement is validated by the base class before anything is appended to the buffer.
        this.validateCreateTableStmt(stmt);

        final int createStartPos = this.buffer.length();
        // A table name containing a space is wrapped in square brackets, unlike column names,
        // which formatColumnDef wraps in double quotes.
        if (stmt.name.indexOf(" ") >= 0) {
            this.buffer.append("CREATE TABLE [");
            this.buffer.append(stmt.name);
            this.buffer.append("] (");
        } else {
            this.buffer.append("CREATE TABLE ");
            this.buffer.append(stmt.name);
            this.buffer.append(" (");
        }

        boolean flag = false;
        Iterator iterator = stmt.columnList.iterator();
        while (iterator.hasNext()) {
            if (flag) {
                this.buffer.append(", ");
            }
            final SqlColumnDef column = (SqlColumnDef) iterator.next();
            this.formatColumnDef(column);
            flag = true;
        }

        // Each table constraint follows the column definitions with its own leading ", ".
        this.formatTableConstraintList(stmt.constraintList);

        this.buffer.append(")");

        // inside an IF statement the statement is passed as a quoted literal
        final int createTableEndPos = this.buffer.length();
        // Within an IF statement every quote in the CREATE TABLE text is doubled in place, so
        // DEFAULT 'x' becomes DEFAULT ''x''; formatIfStmt reverses this before doing its own
        // doubling.
        if (isIfStmtType) {
            String createTableSql = this.buffer.substring(createStartPos, createTableEndPos);
            createTableSql = createTableSql.replaceAll("'", "''");
            this.buffer.replace(createStartPos, createTableEndPos, createTableSql);
        }
    }

    /**
     * Writes ", " before every constraint including the first, which suits its call right after
     * the column list has been written.
     */
    protected final void formatTableConstraintList(final Collection constraintList) throws FormaterException {
        Iterator constraintIterator = constraintList.iterator();
        while (constraintIterator.hasNext()) {
            final SqlTableConstraint constraint = (SqlTableConstraint) constraintIterator.next();
            this.buffer.append(", ");
            this.formatTableConstraint(constraint);
        }
    }

    /**
     * Writes an optional CONSTRAINT name followed by the constraint body. Without a name, the text
     * starts with a space. Derby knows no CLUSTERED or NONCLUSTERED, so clustered and non-clustered
     * keys are written alike. An unknown constraint kind throws.
     */
    protected void formatTableConstraint(final SqlTableConstraint constraint) throws FormaterException {
        // validConstraintName runs before the emptiness test, so it also receives null and empty
        // names.
        this.validConstraintName(constraint.name);
        if ((constraint.name != null) && (constraint.name.length() != 0)) {
            this.buffer.append("CONSTRAINT ");
            this.buffer.append(constraint.name);
        }
        if (constraint instanceof SqlTablePrimaryKey) {
            final SqlTablePrimaryKey primaryKey = (SqlTablePrimaryKey) constraint;
            // Column names in PRIMARY KEY and UNIQUE lists are copied as plain strings, separated
            // by ", ".
            this.buffer.append(" PRIMARY KEY (");

            boolean flag = false;
            Iterator iterator = primaryKey.columnList.iterator();
            while (iterator.hasNext()) {
                if (flag) {
                    this.buffer.append(", ");
                }
                final String columnName = (String) iterator.next();
                this.buffer.append(columnName);
                flag = true;
            }

            this.buffer.append(")");
        } else if (constraint instanceof SqlTableUnique) {
            final SqlTableUnique unique = (SqlTableUnique) constraint;

            this.buffer.append(" UNIQUE (");

            boolean flag = false;
            Iterator iterator = unique.columnList.iterator();
            while (iterator.hasNext()) {
                if (flag) {
                    this.buffer.append(", ");
                }
                final String columnName = (String) iterator.next();
                this.buffer.append(columnName);
                flag = true;
            }

            this.buffer.append(")");
        } else if (constraint instanceof SqlTableForeignKey) {
            final SqlTableForeignKey foreignKey = (SqlTableForeignKey) constraint;
            // Local columns come first, then the referenced table and its columns, so FOREIGN KEY
            // (a) REFERENCES p (id); the two column counts are not compared here.
            this.buffer.append(" FOREIGN KEY (");

            boolean flag = false;
            Iterator iterator = foreignKey.columnList.iterator();
            while (iterator.hasNext()) {
                if (flag) {
                    this.buffer.append(", ");
                }
                final String columnName = (String) iterator.next();
                this.buffer.append(columnName);
                flag = true;
            }

            this.buffer.append(")");

            this.buffer.append(" REFERENCES ");
            this.buffer.append(foreignKey.refTableName);
            this.buffer.append(" (");
            flag = false;
            iterator = foreignKey.refColumnList.iterator();
            while (iterator.hasNext()) {
                if (flag) {
                    this.buffer.append(", ");
                }
                final String refColumnName = (String) iterator.next();
                this.buffer.append(refColumnName);
                flag = true;
            }
            this.buffer.append(")");
        } else if (constraint instanceof SqlTableCheck) {
            final SqlTableCheck check = (SqlTableCheck) constraint;
            this.buffer.append(" CHECK (");
            // The check expression is formatted through the overload that takes false, and the
            // surrounding parentheses come from CHECK ( ... ) itself.
            this.formatExpr(check.expr, false);
            this.buffer.append(")");
        } else {
            throw new FormaterException("TODO");
        }
    }

    /**
     * Replaces KSQL catalog pseudo-column names, matched case-insensitively, with Derby catalog
     * column names; both KSQL_COL_TABNAME and TABNAME become TABLENAME, while KSQL_CONS_TABNAME
     * becomes TABLEID.
     */
    @Override
    protected void formatIdentifierExpr(final SqlExpr expr) {
        String ident = ((SqlIdentifierExpr) expr).value;

        if (ident.equalsIgnoreCase(Token.KSQL_COL_NAME.value)) {
            ident = "COLUMNNAME";
        } else if (ident.equalsIgnoreCase(Token.KSQL_COL_TABNAME.value)) {
            ident = "TABLENAME";
        } else if (ident.equalsIgnoreCase(Token.INDNAME.value)) {
            ident = "CONGLOMERATENAME";
        } else if (ident.equalsIgnoreCase(Token.TABNAME.value)) {
            ident = "TABLENAME";
        } else if (ident.equalsIgnoreCase(Token.KSQL_CONS_NAME.value)) {
            ident = "CONSTRAINTNAME";
        } else if (ident.equalsIgnoreCase(Token.KSQL_CONS_TABNAME.value)) {
            ident = "TABLEID";
        } else if (ident.equalsIgnoreCase(Token.KSQL_COL_DEFAULT.value)) {
            ident = "datadefault";
        } else if (ident.equalsIgnoreCase(Token.KSQL_COL_NULLABLE.value)) {
            ident = "nullable";
        } else if (ident.equalsIgnoreCase(Token.KSQL_CONS_TYPE.value)) {
            ident = "TYPE";
        }

        // An identifier beginning with a double quote is lower-cased entirely, quotes kept;
        // KSQL_SEQ goes to formatIdentity instead of being written, and every other identifier is
        // written as mapped.
        if (!ident.isEmpty() && ident.startsWith("\"")) {
            this.buffer.append(ident.toLowerCase());
        } else if (ident.equalsIgnoreCase("KSQL_SEQ")) {
            this.formatIdentity(expr);
        } else {
            this.buffer.append(ident);
        }
    }

    /**
     * Writes a table source recursively: a named table, a join of two sources with an optional ON
     * condition, or a parenthesised subquery with its alias.
     */
    @Override
    protected final void formatTableSource(final SqlTableSourceBase tableSource) throws FormaterException {
        if (tableSource instanceof SqlTableSource) {
            final SqlTableSource simpleTableSource = (SqlTableSource) tableSource;
            // Catalog pseudo-tables become Derby SYS tables; the LEFT JOIN variants keep their
            // filter TABLETYPE='T' in the ON clause, so catalog rows without a matching user table
            // remain in the result with null table columns.
            if (simpleTableSource.name.equalsIgnoreCase(Token.USERTABLES.value)) {
                this.buffer.append("SYS.SYSTABLES");
            } else if (simpleTableSource.name.equalsIgnoreCase(Token.USERCOLUMNS.value)) {
                this.buffer.append("SYS.SYSCOLUMNS SYSCOL LEFT JOIN SYS.SYSTABLES SYSTABS ON SYSCOL.REFERENCEID = SYSTABS.TABLEID AND SYSTABS.TABLETYPE='T'");
            } else if (simpleTableSource.name.equalsIgnoreCase(Token.SYSINDEXES.value)) {
                this.buffer.append("SYS.SYSCONGLOMERATES SYSCONS LEFT JOIN SYS.SYSTABLES SYSTABS ON SYSCONS.TABLEID = SYSTABS.TABLEID AND SYSTABS.TABLETYPE='T'");
            } else if (simpleTableSource.name.equalsIgnoreCase(Token.SYSCONSTRAINTS.value)) {
                this.buffer.append("SYS.SYSCONSTRAINTS SYSCONS LEFT JOIN SYS.SYSTABLES SYSTABS ON SYSCONS.TABLEID = SYSTABS.TABLEID AND SYSTABS.TABLETYPE='T'");
            } else {
                // Ordinary table names are lower-cased, while the alias is written exactly as
                // given.
                this.buffer.append(simpleTableSource.name.toLowerCase());
            }

            if ((simpleTableSource.alias != null) && (simpleTableSource.alias.length() != 0)) {
                this.buffer.append(" ");
                this.buffer.append(simpleTableSource.alias);
            }

            // Only the holdlock hint, matched case-insensitively, becomes FOR UPDATE after the
            // alias; every other hint is dropped from the output.
            if ((simpleTableSource.lockingHint != null) && (simpleTableSource.lockingHint.length() > 0) && ("holdlock".equalsIgnoreCase(simpleTableSource.lockingHint))) {
                this.buffer.append(" FOR UPDATE");
            }
        } else if (tableSource instanceof SqlJoinedTableSource) {
            final SqlJoinedTableSource joinedTable = (SqlJoinedTableSource) tableSource;
            this.formatTableSource(joinedTable.left);
            switch (joinedTable.joinType) {
                case SqlJoinedTableSource.InnerJoin: {
                    this.buffer.append(" INNER JOIN ");
                    break;
                }
                case SqlJoinedTableSource.LeftOuterJoin: {
                    this.buffer.append(" LEFT OUTER JOIN ");
                    break;
                }
                case SqlJoinedTableSource.FullOuterJoin: {
                    this.buffer.append(" FULL OUTER JOIN ");
                    break;
                }
                // A comma join is written as CROSS JOIN, and an ON clause still follows if the
                // join has a condition; a right outer join throws.
                case SqlJoinedTableSource.CommaJoin: {
                    this.buffer.append(" CROSS JOIN ");
                    break;
                }
                case SqlJoinedTableSource.RightOuterJoin: {
                    throw new FormaterException("not supported.");
                }
                default: {
                    throw new FormaterException("error");
                }
            }
            this.formatTableSource(joinedTable.right);
            if (joinedTable.condition != null) {
                this.buffer.append(" ON ");
                this.formatExpr(joinedTable.condition);
            }
        } else {
            // Any source that is neither a named table, a join nor a subquery throws.
            if (!(tableSource instanceof SqlSubQueryTableSource)) {
                throw new FormaterException("TODO");
            }
            final SqlSubQueryTableSource subQueryTableSource = (SqlSubQueryTableSource) tableSource;
            this.buffer.append("(");
            // The subquery goes through formatSelectBase from the base class, so this class's
            // formatSelect translation applies inside the parentheses.
            this.formatSelectBase(subQueryTableSource.subQuery);
            this.buffer.append(")");
            if (tableSource.alias != null) {
                this.buffer.append(" ");
                this.buffer.append(tableSource.alias);
            }
        }
    }

    /**
     * Prior identifiers belong to hierarchical queries, which formatSelect also rejects, so they
     * always throw here.
     */
    @Override
    protected void formatPriorIdentifierExpr(final SqlPriorIdentifierExpr expr) throws FormaterException {
        throw new FormaterException("Not Support. PriorIdentifierExpr");
    }

    @Override
    protected void formatIdentity(SqlExpr stmt) {
    }

    @Override
    protected void formatBlockStmt(final SqlBlockStmt stmt) throws FormaterException {
        throw new FormaterException("TODO");
    }

    @Override
    protected void formatSetLocalVariantStmt(final SqlSetLocalVariantStmt stmt) throws FormaterException {
        throw new FormaterException("TODO");
    }

    /**
     * Builds CALL IFEXIST('condition', 'flag', 'statement'), passing both the condition and the
     * statement as quoted string literals to the procedure.
     */
    @Override
    protected void formatIfStmt(final SqlIfStmt stmt) throws FormaterException {
        // Set before the nested statement is formatted so that formatCreateTableStmt sees it and
        // doubles its quotes; the property is left in place afterwards.
        this.formaterContext.setProperty("isIfStmtType", "true");

        // condition and statement are passed to the IFEXIST procedure as quoted literals
        this.buffer.append("CALL IFEXIST('");
        // The position just after the opening quote marks where the condition text starts, so it
        // can be quote-escaped in place afterwards.
        int startConditionPos = buffer.length();
        // For an EXISTS test only the inner select is written, without the EXISTS keyword, and its
        // NOT is passed as the flag; a subquery that is not a SqlSelect writes no condition text.
        if (stmt.condition instanceof SqlExistsExpr) {
            if (((SqlExistsExpr) stmt.condition).subQuery instanceof SqlSelect) {
                this.formatSelect((SqlSelect) ((SqlExistsExpr) stmt.condition).subQuery);
            }
        } else {
            this.formatExpr(stmt.condition);
        }

        int endConditionPos = buffer.length();
        String conditionSql = buffer.substring(startConditionPos, endConditionPos);
        // Doubling the quotes keeps the condition intact inside the literal: name = 'x' becomes
        // name = ''x''.
        conditionSql = conditionSql.replaceAll("'", "''");
        buffer.replace(startConditionPos, endConditionPos, conditionSql);
        buffer.append("',");
        // The flag is '0' for NOT EXISTS and '1' for every other condition.
        buffer.append((stmt.condition instanceof SqlExistsExpr && ((SqlExistsExpr) stmt.condition).not) ? "'0'" : "'1'");
        buffer.append(",'");
        startConditionPos = buffer.length();
        // Only element 0 of trueStmtList is formatted into the statement argument.
        final SqlStmt itemStmt = (SqlStmt) stmt.trueStmtList.get(0);
        this.formatStmt(itemStmt);
        endConditionPos = buffer.length();
        String executeSql = buffer.substring(startConditionPos, endConditionPos);
        if (itemStmt instanceof SqlCreateTableStmt) {
            executeSql = executeSql.replaceAll("''", "'");
        }
        executeSql = executeSql.replaceAll("'", "''");
        buffer.replace(startConditionPos, endConditionPos, executeSql);
        buffer.append("')");
    }

    @Override
    protected void formatWhileStmt(final SqlWhileStmt stmt) throws FormaterException {
        throw new FormaterException("TODO");
    }

    @Override
    protected void formatDeallocateStmt(final SqlDeallocateStmt stmt) throws FormaterException {
        throw new FormaterException("TODO");
    }

    @Override
    protected void formatCloseStmt(final SqlCloseStmt stmt) throws FormaterException {
        throw new FormaterException("TODO");
    }

    @Override
    protected void formatOpenStmt(final SqlOpenStmt stmt) throws FormaterException {
        throw new FormaterException("TODO");
    }

    @Override
    protected void formatCursorLoopStmt(final SqlCursorLoopStmt stmt) throws FormaterException {
        throw new FormaterException("TODO");
    }

    @Override
    protected void formatFetchStmt(final SqlFetchStmt stmt) throws FormaterException {
        throw new FormaterException("TODO");
    }

    @Override
    protected void formatBreakStmt(final SqlBreakStmt stmt) throws FormaterException {
        throw new FormaterException("TODO");
    }

    @Override
    protected void formatContinueStmt(final SqlContinueStmt stmt) throws FormaterException {
        throw new FormaterException("TODO");
    }

    @Override
    protected void formatGotoStmt(final SqlGotoStmt stmt) throws FormaterException {
        throw new FormaterException("TODO");
    }

    @Override
    protected void formatLabelStmt(final SqlLabelStmt stmt) throws FormaterException {
        throw new FormaterException("TODO");
    }
}
