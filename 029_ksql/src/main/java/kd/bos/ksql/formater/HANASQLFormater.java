/*
 * Renders a parsed KSQL statement tree as SQL text for a dialect that reads its catalog from
 * SYS.TABLES and SYS.TABLE_COLUMNS and selects constants FROM DUMMY, reusing the Oracle formatter
 * and overriding the parts that differ. Every method appends to the inherited buffer in output
 * order, and statement-level methods hand sub-nodes to inherited helpers such as formatExpr,
 * formatStmt and formatTableConstraintList. formatSelect and the SUBSTRING translation change the
 * input tree: they set aliases, rename aggregate parameters and replace a start literal, so
 * formatting the same tree twice sees the changed nodes. formatIfStmt sets the isScriptContext
 * entry of the shared context only while it formats each nested statement of an EXISTS block and
 * clears it afterwards. Unsupported nodes, functions or argument counts stop formatting with
 * FormaterException.
 */
package kd.bos.ksql.formater;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import kd.bos.ksql.datatype.DataType;
import kd.bos.ksql.dom.SqlBlockStmt;
import kd.bos.ksql.dom.SqlCaseItem;
import kd.bos.ksql.dom.SqlColumnDef;
import kd.bos.ksql.dom.SqlJoinedTableSource;
import kd.bos.ksql.dom.SqlOrderByItem;
import kd.bos.ksql.dom.SqlSelect;
import kd.bos.ksql.dom.SqlSelectItem;
import kd.bos.ksql.dom.SqlSubQueryTableSource;
import kd.bos.ksql.dom.SqlTableCheck;
import kd.bos.ksql.dom.SqlTableConstraint;
import kd.bos.ksql.dom.SqlTableForeignKey;
import kd.bos.ksql.dom.SqlTablePrimaryKey;
import kd.bos.ksql.dom.SqlTableSource;
import kd.bos.ksql.dom.SqlTableSourceBase;
import kd.bos.ksql.dom.SqlTableUnique;
import kd.bos.ksql.dom.expr.SqlAggregateExpr;
import kd.bos.ksql.dom.expr.SqlCaseExpr;
import kd.bos.ksql.dom.expr.SqlCharExpr;
import kd.bos.ksql.dom.expr.SqlDateTimeExpr;
import kd.bos.ksql.dom.expr.SqlExistsExpr;
import kd.bos.ksql.dom.expr.SqlExpr;
import kd.bos.ksql.dom.expr.SqlIdentifierExpr;
import kd.bos.ksql.dom.expr.SqlIntExpr;
import kd.bos.ksql.dom.expr.SqlMethodInvokeExpr;
import kd.bos.ksql.dom.expr.SqlNullExpr;
import kd.bos.ksql.dom.stmt.SqlBreakStmt;
import kd.bos.ksql.dom.stmt.SqlCreateTableStmt;
import kd.bos.ksql.dom.stmt.SqlIfStmt;
import kd.bos.ksql.dom.stmt.SqlShowColumnsStmt;
import kd.bos.ksql.dom.stmt.SqlShowTablesStmt;
import kd.bos.ksql.dom.stmt.SqlStmt;
import kd.bos.ksql.parser.Token;
import kd.bos.util.DisCardUtil;


public class HANASQLFormater extends OracleSQLFormater {

    /**
     * Hands the caller's builder to the superclass constructor; the format methods below append to
     * the inherited buffer field.
     */
    public HANASQLFormater(StringBuilder out) {
        super(out);
    }

    /**
     * Passes null instead of a builder, so the buffer the methods write to is whatever the
     * superclass constructor sets up from a null argument.
     */
    public HANASQLFormater() {
        super(null);
    }

    @Override
    protected void formatShowTablesStmt(SqlShowTablesStmt stmt) {
        // The statement's own fields are ignored: the output is a fixed catalog query restricted
        // to the current schema and sorted by name, so its result has a single TABLE_NAME column.
        String sql = "SELECT TABLE_NAME FROM SYS.TABLES WHERE SCHEMA_NAME = CURRENT_SCHEMA ORDER BY TABLE_NAME";
        this.buffer.append(sql);
    }

    @Override
    protected void formatShowColumnsStmt(SqlShowColumnsStmt stmt) {
        // Catalog columns are projected under the alias names that callers read, with LENGTH used
        // twice, as DEFAULT_LENGTH and as DATA_PRECISION; LENGTH and SCALE are double-quoted so
        // they are read as column identifiers.
        String sql = "SELECT COLUMN_NAME,DATA_TYPE_NAME AS DATA_TYPE,\"LENGTH\" AS DEFAULT_LENGTH ,\"LENGTH\" AS DATA_PRECISION, \"SCALE\" AS DATA_SCALE, IS_NULLABLE AS NULLABLE,TABLE_NAME FROM SYS.TABLE_COLUMNS ";
        // A null or empty table name adds no WHERE clause at all, so the schema filter is dropped
        // too and the query lists columns of every table in SYS.TABLE_COLUMNS.
        if (stmt.tableName != null && stmt.tableName.length() != 0) {
            // Single quotes in the name are doubled so the name stays inside the literal: a table
            // name A'B is written as 'A''B'.
            sql = sql + "WHERE SCHEMA_NAME = CURRENT_SCHEMA AND TABLE_NAME = '" + stmt.tableName.replace("'", "''") + "' ";
        }
        // The sort is appended in both cases; after the table filter it follows a trailing space,
        // which only doubles the blank between the clauses.
        sql = sql + " ORDER BY COLUMN_ID";
        this.buffer.append(sql);
    }


    @Override
    protected void formatCreateTableStmt(SqlCreateTableStmt stmt) throws FormaterException {
        // Validation runs before anything is appended, so a statement rejected there leaves no
        // partial CREATE text from this method in the buffer.
        validateCreateTableStmt(stmt);
        this.buffer.append("CREATE");

        this.buffer.append(" TABLE");
        this.buffer.append(" ").append(stmt.name);
        this.buffer.append(" (");

        // flag stays false until the first column has been written, so the separator goes only
        // between columns: columns a, b and c come out as a, b, c with no leading comma.
        boolean flag = false;
        for (Iterator<SqlColumnDef> iterator = stmt.columnList.iterator(); iterator.hasNext(); ) {
            if (flag) {
                this.buffer.append(", ");
            }
            SqlColumnDef column = iterator.next();

            // Each column is written by the formatColumnDef override below, which emits name, type
            // and column-level clauses.
            formatColumnDef(column);

            flag = true;
        }
        // Table-level constraints are written after the last column and before the closing
        // parenthesis, so they end up inside the column list of the CREATE TABLE.
        formatTableConstraintList(stmt.constraintList);
        this.buffer.append(")");
        // The tablespace clause follows the closing parenthesis; formatTableSpace receives the raw
        // field value, including null when no tablespace was given.
        String ts = stmt.tableSpace;
        formatTableSpace(ts);
    }

    @Override
    protected void formatTableConstraint(SqlTableConstraint constraint) throws FormaterException {
        // The constraint name is validated but never written; each branch below emits only the
        // constraint body, starting with a space, so the caller controls any separator before it.
        validConstraintName(constraint.name);
        if ((constraint instanceof SqlTablePrimaryKey)) {
            SqlTablePrimaryKey primaryKey = (SqlTablePrimaryKey) constraint;
            this.buffer.append(" PRIMARY KEY (");
            boolean flag = false;
            // Primary key columns are joined with ", " using the same first-item flag as the
            // column loop, e.g. columns id and code give PRIMARY KEY (id, code).
            for (Iterator<String> iterator = primaryKey.columnList.iterator(); iterator.hasNext(); ) {
                if (flag) {
                    this.buffer.append(", ");
                }
                String refColumnName = iterator.next();
                this.buffer.append(refColumnName);

                flag = true;
            }
            this.buffer.append(")");
        } else if ((constraint instanceof SqlTableUnique)) {
            SqlTableUnique unique = (SqlTableUnique) constraint;
            // A UNIQUE constraint is written exactly like the primary key list with a different
            // keyword.
            this.buffer.append(" UNIQUE (");
            boolean flag = false;
            for (Iterator<String> iterator = unique.columnList.iterator(); iterator.hasNext(); ) {
                if (flag) {
                    this.buffer.append(", ");
                }
                String refColumnName = iterator.next();
                this.buffer.append(refColumnName);
                flag = true;
            }
            this.buffer.append(")");
        } else if ((constraint instanceof SqlTableForeignKey)) {
            SqlTableForeignKey foreignKey = (SqlTableForeignKey) constraint;
            // A foreign key writes its local column list, the referenced table, then the
            // referenced column list, each list in its own parentheses.
            this.buffer.append(" FOREIGN KEY (");
            boolean flag = false;
            for (Iterator<String> iterator = foreignKey.columnList.iterator(); iterator.hasNext(); ) {
                if (flag) {
                    this.buffer.append(", ");
                }
                String refColumnName = iterator.next();
                this.buffer.append(refColumnName);
                flag = true;
            }
            this.buffer.append(")");
            this.buffer.append(" REFERENCES ");
            this.buffer.append(foreignKey.refTableName);
            this.buffer.append(" (");
            // The flag is reset before the second list; without this the referenced list would
            // start with a comma because the local loop left flag true.
            flag = false;
            for (Iterator<String> iterator = foreignKey.refColumnList.iterator(); iterator.hasNext(); ) {
                if (flag) {
                    this.buffer.append(", ");
                }
                String refColumnName = iterator.next();
                this.buffer.append(refColumnName);

                flag = true;
            }
            this.buffer.append(")");
        } else if ((constraint instanceof SqlTableCheck)) {
            SqlTableCheck check = (SqlTableCheck) constraint;
            // The check expression is formatted with false as the second formatExpr argument,
            // unlike the column-level CHECK in formatColumnDef, which uses the one-argument form.
            this.buffer.append(" CHECK (");
            formatExpr(check.expr, false);
            this.buffer.append(")");
        } else {
            // Any other constraint subtype stops formatting, with the constraint's string form in
            // the message.
            throw new FormaterException("not support constraint:" + constraint);
        }
    }

    @Override
    protected void formatColumnDef(SqlColumnDef column) throws FormaterException {
        // The column text is built in a fixed order: name, mapped type, DEFAULT, nullability,
        // PRIMARY KEY, UNIQUE and CHECK.
        this.buffer.append(column.name);

        this.buffer.append(" ");

        // Type names are compared ignoring case and mapped onto this dialect's names, so int, INT
        // and INTEGER all become INTEGER and LONG becomes BIGINT.
        if ((column.dataType.equalsIgnoreCase("INT")) || (column.dataType.equalsIgnoreCase("INTEGER"))) {
            this.buffer.append("INTEGER");
        } else if ((column.dataType.equalsIgnoreCase("BIGINT")) || (column.dataType.equalsIgnoreCase("LONG"))) {
            this.buffer.append("BIGINT");
        } else if ((column.dataType.equalsIgnoreCase("VARCHAR")) || (column.dataType.equalsIgnoreCase("VARCHAR2"))) {
            // VARCHAR2 is accepted as a synonym and written as VARCHAR; the length is appended
            // as-is, so a length of 100 gives VARCHAR (100).
            this.buffer.append("VARCHAR (");
            this.buffer.append(column.length);
            this.buffer.append(")");
        } else if ((column.dataType.equalsIgnoreCase("NVARCHAR")) || (column.dataType.equalsIgnoreCase("NVARCHAR2"))) {
            this.buffer.append("NVARCHAR (");
            this.buffer.append(column.length);
            this.buffer.append(")");
        } else if ((column.dataType.equalsIgnoreCase("DATETIME")) || (column.dataType.equalsIgnoreCase("DATE"))) {
            // Both DATETIME and DATE map to TIMESTAMP, so a DATE column here is created with a
            // time part as well.
            this.buffer.append("TIMESTAMP");
        } else if ((column.dataType.equalsIgnoreCase("NUMBER")) || (column.dataType.equalsIgnoreCase("DECIMAL"))) {
            // Precision and scale come straight from the column: precision 18 and scale 2 produce
            // DECIMAL (18, 2).
            this.buffer.append("DECIMAL (");//DECIMAL,NUMBER
            this.buffer.append(column.precision);
            this.buffer.append(", ");
            this.buffer.append(column.scale);
            this.buffer.append(")");
        } else if (column.dataType.equalsIgnoreCase("CHAR")) {
            this.buffer.append("CHAR (");
            this.buffer.append(column.length);
            this.buffer.append(")");
        } else if (column.dataType.equalsIgnoreCase("NCHAR")) {
            this.buffer.append("NCHAR (");
            this.buffer.append(column.length);
            this.buffer.append(")");
        } else if (column.dataType.equalsIgnoreCase("SMALLINT")) {
            this.buffer.append("SMALLINT");
        } else if ((column.dataType.equalsIgnoreCase("VARBINARY")) || (column.dataType.equalsIgnoreCase("BINARY"))) {
            this.buffer.append("VARBINARY (");
            this.buffer.append(column.length);
            this.buffer.append(")");
        } else if (column.dataType.equalsIgnoreCase("BLOB")) {
            this.buffer.append("BLOB");
        } else if (column.dataType.equalsIgnoreCase("CLOB")) {
            this.buffer.append("CLOB");
        } else if (column.dataType.equalsIgnoreCase("NCLOB")) {
            // A type name outside these branches writes no type text, leaving only the name and
            // the space before any DEFAULT or nullability clause.
            this.buffer.append("NCLOB");
        }
        // The default expression is written by formatExpr right after the keyword, before the
        // nullability clause.
        if (column.defaultValueExpr != null) {
            this.buffer.append(" DEFAULT ");

            formatExpr(column.defaultValueExpr);
        }
        // allowNull has three states: TRUE writes NULL unless the column is also a primary key,
        // FALSE writes NOT NULL, and null writes no nullability clause.
        if ((column.allowNull != null) && (column.allowNull == Boolean.TRUE)) {
            // A primary-key column skips the explicit NULL so that NULL is not written next to the
            // PRIMARY KEY keyword added below.
            if (!column.isPrimaryKey) {
                this.buffer.append(" NULL");
            }
        } else if ((column.allowNull != null) && (column.allowNull == Boolean.FALSE)) {
            this.buffer.append(" NOT NULL");
        } else {
            DisCardUtil.discard();
        }
        // Column-level PRIMARY KEY and UNIQUE are written independently, so a column flagged with
        // both gets both keywords in that order.
        if (column.isPrimaryKey) {
            this.buffer.append(" PRIMARY KEY");
        }
        if (column.isUnique) {
            this.buffer.append(" UNIQUE");
        }
        // The column check expression is wrapped in parentheses after the keyword, e.g. a check x
        // > 0 gives CHECK (x > 0).
        if (column.checkExpr != null) {
            this.buffer.append(" CHECK (");
            formatExpr(column.checkExpr);
            this.buffer.append(")");
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void formatSelect(SqlSelect select) throws FormaterException {
        // SELECT ... INTO is rewritten as CREATE TABLE new_table AS SELECT ..., so the rest of the
        // method writes the query that fills the new table.
        if (select.into != null) {
            this.buffer.append("CREATE TABLE ");

            this.buffer.append(select.into.new_table);
            this.buffer.append(" AS ");
        }
        this.buffer.append("SELECT ");
        // Query hints are written right after SELECT and before DISTINCT, so they come first in
        // the select list.
        formateQueryHints(select);
        // distinct 1 writes DISTINCT, 0 writes nothing, and any other value stops formatting with
        // an exception.
        if (select.distinct == 1) {
            this.buffer.append("DISTINCT ");
        } else if (select.distinct == 0) {
            DisCardUtil.discard();
        } else {
            throw new FormaterException("distinct option not support.");
        }
        // The same first-item flag separates select items with ", " and is reused later for the
        // GROUP BY and ORDER BY lists.
        boolean flag = false;
        for (Iterator<SqlSelectItem> iterator = select.selectList.iterator(); iterator.hasNext(); ) {
            if (flag) {
                this.buffer.append(", ");
            }
            SqlSelectItem item = iterator.next();
            // First pass over an identifier item: if it matches one of the KSQL catalog tokens and
            // has no alias, the token text itself becomes its alias, so the output column keeps
            // the token name after the identifier is swapped for a catalog column below; the alias
            // is stored on the item and stays after this call.
            if ((item.expr instanceof SqlIdentifierExpr)) {
                if ((((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.KSQL_COL_NAME.value)) && (item.alias == null)) {
                    item.alias = Token.KSQL_COL_NAME.value;
                } else if ((((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.TABNAME.value)) && (item.alias == null)) {
                    item.alias = Token.TABNAME.value;
                } else if ((((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.KSQL_COL_TABNAME.value)) && (item.alias == null)) {
                    item.alias = Token.KSQL_COL_TABNAME.value;
                } else if ((((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.KSQL_COL_LENGTH.value)) && (item.alias == null)) {
                    item.alias = Token.KSQL_COL_LENGTH.value;
                } else if ((((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.KSQL_COL_TYPE.value)) && (item.alias == null)) {
                    item.alias = Token.KSQL_COL_TYPE.value;
                } else if ((((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.KSQL_COL_NULLABLE.value)) && (item.alias == null)) {
                    item.alias = Token.KSQL_COL_NULLABLE.value;
                } else if ((((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.KSQL_COL_DEFAULT.value)) && (item.alias == null)) {
                    item.alias = Token.KSQL_COL_DEFAULT.value;
                } else if ((((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.INDNAME.value)) && (item.alias == null)) {
                    item.alias = Token.INDNAME.value;
                } else if ((((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.KSQL_CONS_NAME.value)) && (item.alias == null)) {
                    item.alias = Token.KSQL_CONS_NAME.value;
                } else if ((((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.KSQL_CONS_TABNAME.value)) && (item.alias == null)) {
                    item.alias = Token.KSQL_CONS_TABNAME.value;
                } else if ((((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.KSQL_CONS_TYPE.value)) && (item.alias == null)) {
                    item.alias = Token.KSQL_CONS_TYPE.value;
                }
            } else if ((item.expr instanceof SqlAggregateExpr)) {
                // For aggregates, identifier parameters that match a catalog token are renamed in
                // place to catalog column names, so an aggregate over the column-name token is
                // written over COLUMN_NAME; the tree keeps the new names.
                List TparamList = ((SqlAggregateExpr) item.expr).paramList;
                for (Iterator<SqlExpr> paramListItor = TparamList.iterator(); paramListItor.hasNext(); ) {
                    SqlExpr param = paramListItor.next();
                    if ((param instanceof SqlIdentifierExpr)) {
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
            // Second pass writes the item. With a non-empty alias, token identifiers are written
            // as fresh identifiers naming the catalog column, followed by the uppercased alias;
            // the column-name token with the alias set above comes out as COLUMN_NAME and then the
            // token text in upper case.
            if ((item.alias != null) && (item.alias.length() != 0)) {
                if ((item.expr instanceof SqlIdentifierExpr)) {
                    SqlIdentifierExpr tableNameExpr;
                    if (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.KSQL_COL_NAME.value)) {
                        // A new identifier is built for output instead of changing item.expr, so
                        // only the written text differs and the select item keeps its token name.
                        tableNameExpr = new SqlIdentifierExpr();
                        tableNameExpr.value = "COLUMN_NAME";

                        formatExpr(tableNameExpr);
                    } else if (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.TABNAME.value)) {
                        tableNameExpr = new SqlIdentifierExpr();
                        tableNameExpr.value = "TABLE_NAME";

                        formatExpr(tableNameExpr);
                    } else if (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.KSQL_COL_TABNAME.value)) {
                        tableNameExpr = new SqlIdentifierExpr();
                        tableNameExpr.value = "TABLE_NAME";

                        formatExpr(tableNameExpr);
                    } else if (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.INDNAME.value)) {
                        tableNameExpr = new SqlIdentifierExpr();
                        tableNameExpr.value = "INDEX_NAME";

                        formatExpr(tableNameExpr);
                    } else if (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.KSQL_CONS_NAME.value)) {
                        tableNameExpr = new SqlIdentifierExpr();
                        tableNameExpr.value = "CONSTRAINT_NAME";

                        formatExpr(tableNameExpr);
                    } else if (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.KSQL_CONS_TABNAME.value)) {
                        tableNameExpr = new SqlIdentifierExpr();
                        tableNameExpr.value = "TABLE_NAME";

                        formatExpr(tableNameExpr);
                    } else if (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.KSQL_CONS_TYPE.value)) {
                        tableNameExpr = new SqlIdentifierExpr();
                        tableNameExpr.value = "CONSTRAINT_TYPE";

                        formatExpr(tableNameExpr);
                    } else if (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.KSQL_COL_DEFAULT.value)) {
                        tableNameExpr = new SqlIdentifierExpr();
                        tableNameExpr.value = "DATA_DEFAULT";

                        formatExpr(tableNameExpr);
                    } else if (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.KSQL_COL_NULLABLE.value)) {
                        tableNameExpr = new SqlIdentifierExpr();
                        tableNameExpr.value = "NULLABLE";

                        formatExpr(tableNameExpr);
                    } else if (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.KSQL_COL_LENGTH.value)) {
                        tableNameExpr = new SqlIdentifierExpr();
                        tableNameExpr.value = "DATA_LENGTH";

                        formatExpr(tableNameExpr);
                    } else if (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.KSQL_COL_TYPE.value)) {
                        tableNameExpr = new SqlIdentifierExpr();
                        tableNameExpr.value = "DATA_TYPE";

                        formatExpr(tableNameExpr);
                    } else {
                        // Identifiers that are not catalog tokens are written unchanged before the
                        // alias.
                        formatExpr(item.expr);
                    }
                } else {
                    formatExpr(item.expr);
                }
                this.buffer.append(" ");
                // The alias is uppercased on output, so an alias total is written as TOTAL.
                this.buffer.append(item.alias.toUpperCase());
            } else {
                // Without an alias, formatExpr gets false as its second argument. A null alias on
                // a token identifier was filled in by the first pass, so the token branches here
                // are reached only when the alias is an empty string.
                if ((item.expr instanceof SqlIdentifierExpr)) {
                    SqlIdentifierExpr tableNameExpr;
                    if (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.KSQL_COL_NAME.value)) {
                        tableNameExpr = new SqlIdentifierExpr();
                        tableNameExpr.value = "COLUMN_NAME";
                        formatExpr(tableNameExpr, false);
                    } else if (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.KSQL_COL_TABNAME.value)) {
                        tableNameExpr = new SqlIdentifierExpr();
                        tableNameExpr.value = "TABLE_NAME";

                        formatExpr(tableNameExpr, false);
                    } else if (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.TABNAME.value)) {
                        tableNameExpr = new SqlIdentifierExpr();
                        tableNameExpr.value = "TABLE_NAME";

                        formatExpr(tableNameExpr, false);
                    } else if (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.INDNAME.value)) {
                        tableNameExpr = new SqlIdentifierExpr();
                        tableNameExpr.value = "INDEX_NAME";

                        formatExpr(tableNameExpr, false);
                    } else if (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.KSQL_CONS_NAME.value)) {
                        tableNameExpr = new SqlIdentifierExpr();
                        tableNameExpr.value = "CONSTRAINT_NAME";

                        formatExpr(tableNameExpr, false);
                    } else if (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.KSQL_CONS_TABNAME.value)) {
                        tableNameExpr = new SqlIdentifierExpr();
                        tableNameExpr.value = "TABLE_NAME";

                        formatExpr(tableNameExpr, false);
                    } else if (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.KSQL_CONS_TYPE.value)) {
                        tableNameExpr = new SqlIdentifierExpr();
                        tableNameExpr.value = "CONSTRAINT_TYPE";

                        formatExpr(tableNameExpr, false);
                    } else if (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.KSQL_COL_DEFAULT.value)) {
                        tableNameExpr = new SqlIdentifierExpr();
                        tableNameExpr.value = "DATA_DEFAULT";

                        formatExpr(tableNameExpr, false);
                    } else if (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.KSQL_COL_NULLABLE.value)) {
                        tableNameExpr = new SqlIdentifierExpr();
                        tableNameExpr.value = "NULLABLE";

                        formatExpr(tableNameExpr, false);
                    } else if (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.KSQL_COL_LENGTH.value)) {
                        tableNameExpr = new SqlIdentifierExpr();
                        tableNameExpr.value = "DATA_LENGTH";

                        formatExpr(tableNameExpr, false);
                    } else if (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.KSQL_COL_TYPE.value)) {
                        tableNameExpr = new SqlIdentifierExpr();
                        tableNameExpr.value = "DATA_TYPE";

                        formatExpr(tableNameExpr, false);
                    } else {
                        formatExpr(item.expr, false);
                    }
                } else {
                    formatExpr(item.expr, false);
                }
            }

            // Setting the flag after the first item is what makes every later item start with a
            // comma.
            flag = true;
        }
        // A select without a table source reads from DUMMY, so a query for the constant 1 becomes
        // SELECT 1 FROM DUMMY.
        if (select.tableSource != null) {
            this.buffer.append(" FROM ");

            // The FROM source is written by the formatTableSource override below, which also maps
            // pseudo-table tokens to catalog sources.
            formatTableSource(select.tableSource);
        } else {
            this.buffer.append(" FROM DUMMY");
        }
        if (select.condition != null) {
            this.buffer.append(" WHERE ");
            // The WHERE condition comes before START WITH and CONNECT BY in the output.
            formatExpr(select.condition);
        }
        // A hierarchical clause must carry a CONNECT BY condition, otherwise formatting stops;
        // START WITH is optional and, when present, is written first.
        if (select.hierarchicalQueryClause != null) {
            if (select.hierarchicalQueryClause.startWithCondition != null) {
                this.buffer.append(" START WITH ");

                formatExpr(select.hierarchicalQueryClause.startWithCondition);
            }
            if (select.hierarchicalQueryClause.connectByCondition != null) {
                this.buffer.append(" CONNECT BY ");

                formatExpr(select.hierarchicalQueryClause.connectByCondition);
            } else {
                throw new FormaterException("connectByCondition is null");
            }
        }
        // GROUP BY is written only for a non-empty list; with hasWithRollUp the whole list is
        // wrapped, so a, b becomes ROLLUP(a, b).
        if (select.groupBy.size() != 0) {
            this.buffer.append(" GROUP BY ");
            if (select.hasWithRollUp) {
                this.buffer.append("ROLLUP(");
            }
            flag = false;
            for (Iterator<SqlExpr> iterator = select.groupBy.iterator(); iterator.hasNext(); ) {
                if (flag) {
                    this.buffer.append(", ");
                }
                SqlExpr expr = iterator.next();
                formatExpr(expr);
                flag = true;
            }
            if (select.hasWithRollUp) {
                this.buffer.append(")");
            }
        }
        if (select.having != null) {
            this.buffer.append(" HAVING ");

            // HAVING is written after GROUP BY whether or not a grouping list is present.
            formatExpr(select.having);
        }
        if (select.orderBy.size() != 0) {
            this.buffer.append(" ORDER BY ");
            flag = false;
            for (Iterator<SqlOrderByItem> iterator = select.orderBy.iterator(); iterator.hasNext(); ) {
                if (flag) {
                    this.buffer.append(", ");
                }
                SqlOrderByItem orderByIterm = iterator.next();
                // chineseOrderByMode -1 means a plain sort; modes 2, 3 and 4 wrap the expression
                // in NLSSORT with the pinyin, stroke or radical sort name, so mode 2 on name gives
                // NLSSORT(name,'NLS_SORT=SCHINESE_PINYIN_M').
                if (orderByIterm.chineseOrderByMode != -1) {
                    this.buffer.append("NLSSORT(");
                    formatExpr(orderByIterm.expr);
                    this.buffer.append(",'NLS_SORT=");
                    if (orderByIterm.chineseOrderByMode == 2) {
                        this.buffer.append("SCHINESE_PINYIN_M')");
                    } else if (orderByIterm.chineseOrderByMode == 3) {
                        this.buffer.append("SCHINESE_STROKE_M')");
                    } else if (orderByIterm.chineseOrderByMode == 4) {
                        this.buffer.append("SCHINESE_RADICAL_M')");
                    }
                } else {
                    formatExpr(orderByIterm.expr);
                }
                // mode 0 writes ASC and every other value writes DESC, so each ORDER BY item gets
                // an explicit direction.
                if (orderByIterm.mode == 0) {
                    this.buffer.append(" ASC");
                } else {
                    this.buffer.append(" DESC");
                }

                flag = true;
            }
        }
        // Both row count and offset are written whenever limit is set, e.g. rowCount 10 and offset
        // 20 give LIMIT 10 OFFSET 20.
        if (select.limit != null) {
            this.buffer.append(" LIMIT ").append(select.limit.rowCount).append(" OFFSET ");

            this.buffer.append(select.limit.offset);
        }

        // FOR UPDATE is added at the very end only when the top-level source is a SqlTableSource
        // whose locking hint equals holdlock in any case; the null and length checks come first so
        // equalsIgnoreCase never sees a null hint.
        if ((select.tableSource instanceof SqlTableSource)
                && (((SqlTableSource) select.tableSource).lockingHint != null)
                && (((SqlTableSource) select.tableSource).lockingHint.length() > 0)
                && ("holdlock".equalsIgnoreCase(((SqlTableSource) select.tableSource).lockingHint))) {
            this.buffer.append(" FOR UPDATE");
        }
    }

    @Override
    protected void formatTableSource(SqlTableSourceBase tableSource) throws FormaterException {
        // A simple table source writes its name, or a catalog mapping for a pseudo-table token,
        // followed by an optional alias.
        if ((tableSource instanceof SqlTableSource)) {
            SqlTableSource simpleTableSource = (SqlTableSource) tableSource;
            // Names starting with # are rejected with an exception before anything is written for
            // this source.
            if (simpleTableSource.name.startsWith("#")) {
                throw new FormaterException("not support talbeSource:" + simpleTableSource);
            }

            // KSQL pseudo-table tokens map to catalog sources: the user-tables token becomes a
            // subquery over SYS.TABLES for the current schema, the column, index and constraint
            // tokens become the catalog views named here, and other names are written unchanged.
            if (simpleTableSource.name.equalsIgnoreCase(Token.USERTABLES.value)) {
                this.buffer.append("(SELECT TABLE_NAME FROM SYS.TABLES WHERE SCHEMA_NAME = CURRENT_SCHEMA)");
            } else if (simpleTableSource.name.equalsIgnoreCase(Token.USERCOLUMNS.value)) {
                this.buffer.append("TABLE_COLUMNS");
            } else if (simpleTableSource.name.equalsIgnoreCase(Token.SYSINDEXES.value)) {
                this.buffer.append("INDEX_COLUMNS");
            } else if (simpleTableSource.name.equalsIgnoreCase(Token.SYSCONSTRAINTS.value)) {
                this.buffer.append("CONSTRAINTS");
            } else {
                this.buffer.append(simpleTableSource.name);
            }
            // Table aliases are uppercased, matching how select-item aliases are written in
            // formatSelect.
            if ((simpleTableSource.alias != null) && (simpleTableSource.alias.length() != 0)) {
                this.buffer.append(" ");
                this.buffer.append(simpleTableSource.alias.toUpperCase());
            }
        } else if ((tableSource instanceof SqlJoinedTableSource)) {
            // Joins are written left side first and recursively, so a left-nested join tree comes
            // out as one flat chain of JOIN clauses.
            SqlJoinedTableSource joinedTable = (SqlJoinedTableSource) tableSource;
            formatTableSource(joinedTable.left);
            switch (joinedTable.joinType) {
                case SqlJoinedTableSource.InnerJoin:
                    this.buffer.append(" INNER JOIN ");
                    break;
                case SqlJoinedTableSource.LeftOuterJoin:
                    this.buffer.append(" LEFT JOIN ");
                    break;
                case SqlJoinedTableSource.RightOuterJoin:
                    this.buffer.append(" RIGHT JOIN ");
                    break;
                case SqlJoinedTableSource.FullOuterJoin:
                    this.buffer.append(" FULL JOIN ");
                    break;
                // A comma join writes only a comma; the ON clause below is still added if the node
                // carries a condition.
                case SqlJoinedTableSource.CommaJoin:
                    this.buffer.append(", ");
                    break;
                default:
                    // An unknown join type stops formatting with a generic error message.
                    throw new FormaterException("error");
            }
            formatTableSource(joinedTable.right);
            // ON is written only when a condition is present, after the right-hand source has been
            // formatted.
            if (joinedTable.condition != null) {
                this.buffer.append(" ON ");
                formatExpr(joinedTable.condition);
            }
        } else if ((tableSource instanceof SqlSubQueryTableSource)) {
            SqlSubQueryTableSource subQueryTableSource = (SqlSubQueryTableSource) tableSource;
            this.buffer.append("(");
            // A subquery source is written in parentheses through formatSelectBase, then given its
            // alias in upper case.
            formatSelectBase(subQueryTableSource.subQuery);
            this.buffer.append(")");
            if (tableSource.alias != null) {
                this.buffer.append(" ");

                this.buffer.append(tableSource.alias.toUpperCase());
            }
        } else {
            // Any other table source type stops formatting, with the source's string form in the
            // message.
            throw new FormaterException("not support tableSource:" + tableSource);
        }
    }

    @Override
    protected void formatDateTimeExpr(SqlDateTimeExpr expr) throws FormaterException {
        // The literal keyword and layout depend on timeType; DATE, TIME and TIMESTAMP are the only
        // accepted kinds.
        switch (expr.timeType()) {
            case SqlDateTimeExpr.DATE:
                // Each field below 10 gets a leading zero, so month 3 and day 9 give -03-09; the
                // year is padded only up to two digits.
                this.buffer.append("DATE'");

                this.buffer.append(expr.getYear() < 10 ? "0" : "");
                this.buffer.append(expr.getYear());
                this.buffer.append(expr.getMonth() < 10 ? "-0" : "-");
                this.buffer.append(expr.getMonth());
                this.buffer.append(expr.getDate() < 10 ? "-0" : "-");
                this.buffer.append(expr.getDate());
                this.buffer.append("'");
                break;
            case SqlDateTimeExpr.TIME:
                // Hour 5, minute 30 and second 7 are written as TIME'05:30:07'.
                this.buffer.append("TIME'");

                this.buffer.append(expr.getHour() < 10 ? "0" : "");
                this.buffer.append(expr.getHour());
                this.buffer.append(expr.getMinute() < 10 ? ":0" : ":");
                this.buffer.append(expr.getMinute());
                this.buffer.append(expr.getSecond() < 10 ? ":0" : ":");
                this.buffer.append(expr.getSecond());
                this.buffer.append("'");
                break;
            case SqlDateTimeExpr.TIMESTAMP:
                // Date and time parts use the same padding, joined by one space, and no fractional
                // seconds are written.
                this.buffer.append("TIMESTAMP'");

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
                this.buffer.append("'");
                break;
            default:
                // Any other time type stops formatting, with the expression's string form in the
                // message.
                throw new FormaterException("not support sql datetime expr:" + expr);
        }
    }

    @Override
    protected void formatCaseExpr(SqlCaseExpr expr) throws FormaterException {
        this.buffer.append("CASE ");
        // With valueExpr present this is the simple form CASE v WHEN x THEN y; without it each
        // WHEN holds a full condition and the text starts CASE followed by two spaces.
        if (expr.valueExpr != null) {
            formatExpr(expr.valueExpr);
        }
        // Each item adds a WHEN/THEN pair in list order; an empty item list writes no WHEN clause
        // at all.
        for (Iterator<SqlCaseItem> iterator = expr.itemList.iterator(); iterator.hasNext(); ) {
            this.buffer.append(" WHEN ");

            SqlCaseItem caseItem = iterator.next();

            formatExpr(caseItem.conditionExpr);

            this.buffer.append(" THEN ");

            formatExpr(caseItem.valueExpr);
        }
        // ELSE is optional and comes after the last WHEN pair, right before END.
        if (expr.elseExpr != null) {
            this.buffer.append(" ELSE ");
            formatExpr(expr.elseExpr);
        }
        this.buffer.append(" END");
    }

    @Override
    protected void formatMethodInvokeExpr(SqlMethodInvokeExpr expr) throws FormaterException {
        // An owner expression is written with a dot before the function text, whichever branch
        // below produces that text.
        if (expr.owner != null) {
            formatExpr(expr.owner);
            this.buffer.append('.');
        }
        // The name is uppercased with Locale.ENGLISH so the comparisons below do not depend on the
        // default locale's casing rules; each branch checks the argument count and throws
        // FormaterException on a mismatch.
        String methodNameI = expr.methodName.toUpperCase(Locale.ENGLISH);
        if (methodNameI.compareTo("ABS") == 0) {
            // Functions with the same name in this dialect are written with their arguments
            // unchanged, as here for ABS with exactly one argument.
            if (expr.parameters.size() == 1) {
                this.buffer.append("ABS(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                this.buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
        } else if (methodNameI.compareTo("ACOS") == 0) {
            if (expr.parameters.size() == 1) {
                this.buffer.append("ACOS(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                this.buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
        } else if (methodNameI.compareTo("ASIN") == 0) {
            if (expr.parameters.size() == 1) {
                this.buffer.append("ASIN(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                this.buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
        } else if (methodNameI.compareTo("ATAN") == 0) {
            if (expr.parameters.size() == 1) {
                this.buffer.append("ATAN(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                this.buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
        } else if (methodNameI.compareTo("ATN2") == 0) {
            // ATN2 is renamed to ATAN2, with both arguments kept in their original order.
            if (expr.parameters.size() == 2) {
                this.buffer.append("ATAN2(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                this.buffer.append(", ");
                formatExpr((SqlExpr) expr.parameters.get(1));
                this.buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
        } else if (methodNameI.compareTo("CEILING") == 0) {
            // CEILING is written under the shorter name CEIL, with one argument.
            if (expr.parameters.size() == 1) {
                this.buffer.append("CEIL(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                this.buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
        } else if (methodNameI.compareTo("COS") == 0) {
            if (expr.parameters.size() == 1) {
                this.buffer.append("COS(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                this.buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
        } else if (methodNameI.compareTo("EXP") == 0) {
            if (expr.parameters.size() == 1) {
                this.buffer.append("EXP(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                this.buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
        } else if (methodNameI.compareTo("FLOOR") == 0) {
            if (expr.parameters.size() == 1) {
                this.buffer.append("FLOOR(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                this.buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
        } else if (methodNameI.compareTo("MOD") == 0) {
            // MOD and POWER take exactly two arguments and pass them through in order.
            if (expr.parameters.size() == 2) {
                this.buffer.append("MOD(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                this.buffer.append(", ");
                formatExpr((SqlExpr) expr.parameters.get(1));
                this.buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
        } else if (methodNameI.compareTo("LOG") == 0) {
            // LOG becomes LN, the natural logarithm; LOG10 below becomes LOG with base 10, so
            // LOG10(x) is written LOG(10,x).
            if (expr.parameters.size() == 1) {
                this.buffer.append("LN(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                this.buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
        } else if (methodNameI.equals("LOG10")) {
            if (expr.parameters.size() == 1) {
                this.buffer.append("LOG(10,");
                formatExpr((SqlExpr) expr.parameters.get(0));
                this.buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
        } else if (methodNameI.compareTo("POWER") == 0) {
            if (expr.parameters.size() == 2) {
                this.buffer.append("POWER(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                this.buffer.append(", ");
                formatExpr((SqlExpr) expr.parameters.get(1));
                this.buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
        } else if (methodNameI.compareTo("ROUND") == 0) {
            // Two arguments pass through as ROUND. With three, the third must be an integer
            // literal: 0 keeps ROUND and any other value switches to TRUNC, so ROUND(x, 2, 1)
            // becomes TRUNC(x, 2); a non-literal third argument throws.
            if (expr.parameters.size() == 2) {
                this.buffer.append("ROUND(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                this.buffer.append(", ");
                formatExpr((SqlExpr) expr.parameters.get(1));
                this.buffer.append(")");
            } else if (expr.parameters.size() == 3) {
                SqlExpr thirdExpr = (SqlExpr) expr.parameters.get(2);
                if ((thirdExpr instanceof SqlIntExpr)) {
                    // The literal's text is parsed, so its value must fit in an int for the choice
                    // between ROUND and TRUNC to be made.
                    int val = Integer.parseInt(((SqlIntExpr) thirdExpr).text);
                    if (val == 0) {
                        this.buffer.append("ROUND(");
                        formatExpr((SqlExpr) expr.parameters.get(0));
                        this.buffer.append(", ");
                        formatExpr((SqlExpr) expr.parameters.get(1));
                        this.buffer.append(")");
                    } else {
                        this.buffer.append("TRUNC(");
                        formatExpr((SqlExpr) expr.parameters.get(0));
                        this.buffer.append(", ");
                        formatExpr((SqlExpr) expr.parameters.get(1));
                        this.buffer.append(")");
                    }
                } else {
                    throw new FormaterException("ERROR");
                }
            } else {
                throw new FormaterException("ERROR");
            }
        } else if (methodNameI.compareTo("SIGN") == 0) {
            if (expr.parameters.size() == 1) {
                this.buffer.append("SIGN(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                this.buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
        } else if (methodNameI.compareTo("SIN") == 0) {
            if (expr.parameters.size() == 1) {
                this.buffer.append("SIN(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                this.buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
        } else if (methodNameI.compareTo("SQRT") == 0) {
            if (expr.parameters.size() == 1) {
                this.buffer.append("SQRT(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                this.buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
        } else if (methodNameI.compareTo("TAN") == 0) {
            if (expr.parameters.size() == 1) {
                this.buffer.append("TAN(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                this.buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
        } else if (methodNameI.compareTo("ASCII") == 0) {
            // String functions from here on report a wrong argument count with the actual size in
            // the message.
            if (expr.parameters.size() == 1) {
                this.buffer.append("ASCII(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                this.buffer.append(")");
            } else {
                throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
            }
        } else if (methodNameI.compareTo("CHAR") == 0) {
            if (expr.parameters.size() == 1) {
                this.buffer.append("CHAR(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                this.buffer.append(")");
            } else {
                throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
            }
        } else if (methodNameI.compareTo("CHARINDEX") == 0) {
            // CHARINDEX takes the text to find first and INSTR takes the searched string first, so
            // the first two arguments swap: CHARINDEX(s, t) becomes INSTR(t, s); a third argument
            // is passed after them.
            if (expr.parameters.size() == 2) {
                this.buffer.append("INSTR(");
                formatExpr((SqlExpr) expr.parameters.get(1));
                this.buffer.append(", ");
                formatExpr((SqlExpr) expr.parameters.get(0));
                this.buffer.append(")");
            } else if (expr.parameters.size() == 3) {
                this.buffer.append("INSTR(");
                formatExpr((SqlExpr) expr.parameters.get(1));
                this.buffer.append(", ");
                formatExpr((SqlExpr) expr.parameters.get(0));
                this.buffer.append(", ");
                formatExpr((SqlExpr) expr.parameters.get(2));
                this.buffer.append(")");
            } else {
                throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
            }
        } else if (methodNameI.compareTo("CONCAT") == 0) {
            // CONCAT accepts exactly two arguments here; longer chains must be nested calls.
            if (expr.parameters.size() == 2) {
                this.buffer.append("CONCAT(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                this.buffer.append(", ");
                formatExpr((SqlExpr) expr.parameters.get(1));
                this.buffer.append(")");
            } else {
                throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
            }
        } else if (methodNameI.compareTo("LEFT") == 0) {
            // LEFT(s, n) becomes SUBSTR(s, 1, n). The start is written as the literal 1.
            if (expr.parameters.size() == 2) {
                this.buffer.append("SUBSTR(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                this.buffer.append(", 1, ");
                formatExpr((SqlExpr) expr.parameters.get(1));
                this.buffer.append(")");
            } else {
                throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
            }
        } else if (methodNameI.compareTo("LEN") == 0) {
            // LEN and LENGTH both produce LENGTH with one argument.
            if (expr.parameters.size() == 1) {
                this.buffer.append("LENGTH(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                this.buffer.append(")");
            } else {
                throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
            }
        } else if (methodNameI.compareTo("LENGTH") == 0) {
            if (expr.parameters.size() == 1) {
                this.buffer.append("LENGTH(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                this.buffer.append(")");
            } else {
                throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
            }
        } else if (methodNameI.compareTo("LOWER") == 0) {
            if (expr.parameters.size() == 1) {
                this.buffer.append("LOWER(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                this.buffer.append(")");
            } else {
                throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
            }
        } else if (methodNameI.compareTo("LCASE") == 0) {
            // LCASE is written as LOWER, as UCASE further down is written as UPPER.
            if (expr.parameters.size() == 1) {
                this.buffer.append("LOWER(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                this.buffer.append(")");
            } else {
                throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
            }
        } else if (methodNameI.compareTo("LTRIM") == 0) {
            if (expr.parameters.size() == 1) {
                this.buffer.append("LTRIM(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                this.buffer.append(")");
            } else {
                throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
            }
        } else if (methodNameI.compareTo("REPLACE") == 0) {
            // REPLACE needs all three arguments, written in their original order.
            if (expr.parameters.size() == 3) {
                this.buffer.append("REPLACE(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                this.buffer.append(", ");
                formatExpr((SqlExpr) expr.parameters.get(1));
                this.buffer.append(", ");
                formatExpr((SqlExpr) expr.parameters.get(2));
                this.buffer.append(")");
            } else {
                throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
            }
        } else if (methodNameI.compareTo("RIGHT") == 0) {
            // RIGHT(s, n) becomes SUBSTR with a negated start that is capped at the string length:
            // for a six-character s and n 2 the start is 2 * -1 and the length 2; for a
            // three-character s and n 5 the start is 3 * -1. s is written three times and n three
            // times.
            if (expr.parameters.size() == 2) {
                this.buffer.append("SUBSTR(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                this.buffer.append(", CASE WHEN LENGTH(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                this.buffer.append(") >= ");
                formatExpr((SqlExpr) expr.parameters.get(1));
                this.buffer.append(" THEN ");
                formatExpr((SqlExpr) expr.parameters.get(1));
                this.buffer.append(" * -1 ELSE LENGTH(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                this.buffer.append(") * -1 END, ");
                formatExpr((SqlExpr) expr.parameters.get(1));
                this.buffer.append(")");
            } else {
                throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
            }
        } else if (methodNameI.compareTo("RTRIM") == 0) {
            if (expr.parameters.size() == 1) {
                this.buffer.append("RTRIM(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                this.buffer.append(")");
            } else {
                throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
            }
        } else if (methodNameI.compareTo("SOUNDEX") == 0) {
            if (expr.parameters.size() == 1) {
                this.buffer.append("SOUNDEX(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                this.buffer.append(")");
            } else {
                throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
            }
        } else if (methodNameI.compareTo("SUBSTRING") == 0) {
            // SUBSTRING needs exactly three arguments and becomes SUBSTR with the same argument
            // order.
            if (expr.parameters.size() == 3) {
                this.buffer.append("SUBSTR(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                this.buffer.append(", ");
                // A literal start of 0 is replaced in the argument list by the literal 1 before it
                // is written, so SUBSTRING(s, 0, 3) becomes SUBSTR(s, 1, 3) and the tree keeps the
                // 1; a negative literal throws, and non-literal starts are written unchanged.
                if ((expr.parameters.get(1) instanceof SqlIntExpr)) {
                    int startIndex = ((SqlIntExpr) expr.parameters.get(1)).value;
                    if (startIndex < 1) {
                        if (startIndex == 0) {
                            expr.parameters.set(1, new SqlIntExpr(1));
                        }
                        if (startIndex < 0) {
                            throw new FormaterException("SUBSTRING parameter2 cannot not smaller then 1S.");
                        }
                    }
                }
                formatExpr((SqlExpr) expr.parameters.get(1));
                this.buffer.append(", ");
                formatExpr((SqlExpr) expr.parameters.get(2));
                this.buffer.append(")");
            } else {
                throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
            }
        } else if (methodNameI.compareTo("TRIM") == 0) {
            if (expr.parameters.size() == 1) {
                // TRIM is expressed as LTRIM around RTRIM, which strips both ends of the one
                // argument.
                this.buffer.append("LTRIM(RTRIM(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                this.buffer.append("))");
            } else {
                throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
            }
        } else if (methodNameI.compareTo("UCASE") == 0) {
            if (expr.parameters.size() == 1) {
                this.buffer.append("UPPER(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                this.buffer.append(")");
            } else {
                throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
            }
        } else if (methodNameI.compareTo("UPPER") == 0) {
            if (expr.parameters.size() == 1) {
                this.buffer.append("UPPER(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                this.buffer.append(")");
            } else {
                throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
            }
        } else if ((methodNameI.compareTo("TOCHAR") != 0) && (methodNameI.compareTo("TO_CHAR") != 0)) {
            if (methodNameI.compareTo("CONVERT") == 0) {
                // CONVERT expects the target type as an identifier first and the value second;
                // DATETIME parses the value with a fixed year-to-second pattern, the four
                // character types become TO_VARCHAR, and any other type or a non-identifier first
                // argument throws.
                if ((expr.parameters.get(0) instanceof SqlIdentifierExpr)) {
                    SqlIdentifierExpr identExpr = (SqlIdentifierExpr) expr.parameters.get(0);
                    if (identExpr.value.compareToIgnoreCase("DATETIME") == 0) {
                        this.buffer.append("TO_TIMESTAMP(");
                        formatExpr((SqlExpr) expr.parameters.get(1));
                        this.buffer.append(", 'YYYY-MM-DD HH24:MI:SS')");
                    } else if ((identExpr.value.compareToIgnoreCase("VARCHAR") == 0)
                            || (identExpr.value.compareToIgnoreCase("NVARCHAR") == 0)
                            || (identExpr.value.compareToIgnoreCase("CHAR") == 0)
                            || (identExpr.value.compareToIgnoreCase("NCHAR") == 0)) {
                        this.buffer.append("TO_VARCHAR(");
                        formatExpr((SqlExpr) expr.parameters.get(1));
                        this.buffer.append(")");
                    } else {
                        throw new FormaterException("unexpect expression:" + identExpr.value);
                    }
                } else {
                    throw new FormaterException("unexpect parameter:" + expr.parameters.get(0));
                }
            } else if (methodNameI.compareTo("CURDATE") == 0) {
                // CURDATE and CURTIME take no arguments and become CURRENT_DATE and CURRENT_TIME,
                // written without parentheses.
                if (expr.parameters.size() == 0) {
                    this.buffer.append("CURRENT_DATE");
                } else {
                    throw new FormaterException("ERROR");
                }
            } else if (methodNameI.compareTo("CURTIME") == 0) {
                if (expr.parameters.size() == 0) {
                    this.buffer.append("CURRENT_TIME");
                } else {
                    throw new FormaterException("ERROR");
                }
            } else if (methodNameI.compareTo("DATEADD") == 0) {
                // DATEADD keeps its argument order and becomes ADD_SECONDS, so the second argument
                // is treated as a number of seconds added to the first.
                if (expr.parameters.size() == 2) {
                    this.buffer.append("ADD_SECONDS(");
                    formatExpr((SqlExpr) expr.parameters.get(0));
                    this.buffer.append(",");
                    formatExpr((SqlExpr) expr.parameters.get(1));
                    this.buffer.append(")");
                } else {
                    throw new FormaterException("ERROR");
                }
            } else if (methodNameI.compareTo("DATETIMEADD") == 0) {
                // DATETIMEADD(part, n, d) becomes (d + INTERVAL 'n' UNIT) with the count formatted
                // inside quotes: part MM and a count that formats as 3 give (d + INTERVAL '3'
                // MONTH). Several spellings share a unit, e.g. YEAR, YY and YYYY.
                if (expr.parameters.size() == 3) {
                    SqlExpr datepartExpr = (SqlExpr) expr.parameters.get(0);
                    if ((datepartExpr instanceof SqlIdentifierExpr)) {
                        String datepart = ((SqlIdentifierExpr) datepartExpr).value;
                        // A null or empty datepart, or a first argument that is not an identifier,
                        // throws illegal datepart; an unknown spelling throws with the uppercased
                        // name.
                        if ((datepart != null) && (datepart.length() != 0)) {
                            datepart = datepart.toUpperCase(Locale.ENGLISH);
                            if ("YEAR".equals(datepart)) {
                                this.buffer.append("(");
                                formatExpr((SqlExpr) expr.parameters.get(2));
                                this.buffer.append(" + INTERVAL '");
                                formatExpr((SqlExpr) expr.parameters.get(1));
                                this.buffer.append("' YEAR)");
                            } else if ("YY".equals(datepart)) {
                                this.buffer.append("(");
                                formatExpr((SqlExpr) expr.parameters.get(2));
                                this.buffer.append(" + INTERVAL '");
                                formatExpr((SqlExpr) expr.parameters.get(1));
                                this.buffer.append("' YEAR)");
                            } else if ("YYYY".equals(datepart)) {
                                this.buffer.append("(");
                                formatExpr((SqlExpr) expr.parameters.get(2));
                                this.buffer.append(" + INTERVAL '");
                                formatExpr((SqlExpr) expr.parameters.get(1));
                                this.buffer.append("' YEAR)");
                            } else if ("MONTH".equals(datepart)) {
                                this.buffer.append("(");
                                formatExpr((SqlExpr) expr.parameters.get(2));
                                this.buffer.append(" + INTERVAL '");
                                formatExpr((SqlExpr) expr.parameters.get(1));
                                this.buffer.append("' MONTH)");
                            } else if ("MM".equals(datepart)) {
                                this.buffer.append("(");
                                formatExpr((SqlExpr) expr.parameters.get(2));
                                this.buffer.append(" + INTERVAL '");
                                formatExpr((SqlExpr) expr.parameters.get(1));
                                this.buffer.append("' MONTH)");
                            } else if ("M".equals(datepart)) {
                                this.buffer.append("(");
                                formatExpr((SqlExpr) expr.parameters.get(2));
                                this.buffer.append(" + INTERVAL '");
                                formatExpr((SqlExpr) expr.parameters.get(1));
                                this.buffer.append("' MONTH)");
                            } else if ("DAY".equals(datepart)) {
                                this.buffer.append("(");
                                formatExpr((SqlExpr) expr.parameters.get(2));
                                this.buffer.append(" + INTERVAL '");
                                formatExpr((SqlExpr) expr.parameters.get(1));
                                this.buffer.append("' DAY)");
                            } else if ("DD".equals(datepart)) {
                                this.buffer.append("(");
                                formatExpr((SqlExpr) expr.parameters.get(2));
                                this.buffer.append(" + INTERVAL '");
                                formatExpr((SqlExpr) expr.parameters.get(1));
                                this.buffer.append("' DAY)");
                            } else if ("D".equals(datepart)) {
                                this.buffer.append("(");
                                formatExpr((SqlExpr) expr.parameters.get(2));
                                this.buffer.append(" + INTERVAL '");
                                formatExpr((SqlExpr) expr.parameters.get(1));
                                this.buffer.append("' DAY)");
                            } else if ("HOUR".equals(datepart)) {
                                this.buffer.append("(");
                                formatExpr((SqlExpr) expr.parameters.get(2));
                                this.buffer.append(" + INTERVAL '");
                                formatExpr((SqlExpr) expr.parameters.get(1));
                                this.buffer.append("' HOUR)");
                            } else if ("HH".equals(datepart)) {
                                this.buffer.append("(");
                                formatExpr((SqlExpr) expr.parameters.get(2));
                                this.buffer.append(" + INTERVAL '");
                                formatExpr((SqlExpr) expr.parameters.get(1));
                                this.buffer.append("' HOUR)");
                            } else if ("MINUTE".equals(datepart)) {
                                this.buffer.append("(");
                                formatExpr((SqlExpr) expr.parameters.get(2));
                                this.buffer.append(" + INTERVAL '");
                                formatExpr((SqlExpr) expr.parameters.get(1));
                                this.buffer.append("' MINUTE)");
                            } else if ("MI".equals(datepart)) {
                                this.buffer.append("(");
                                formatExpr((SqlExpr) expr.parameters.get(2));
                                this.buffer.append(" + INTERVAL '");
                                formatExpr((SqlExpr) expr.parameters.get(1));
                                this.buffer.append("' MINUTE)");
                            } else if ("N".equals(datepart)) {
                                this.buffer.append("(");
                                formatExpr((SqlExpr) expr.parameters.get(2));
                                this.buffer.append(" + INTERVAL '");
                                formatExpr((SqlExpr) expr.parameters.get(1));
                                this.buffer.append("' MINUTE)");
                            } else if ("SECOND".equals(datepart)) {
                                this.buffer.append("(");
                                formatExpr((SqlExpr) expr.parameters.get(2));
                                this.buffer.append(" + INTERVAL '");
                                formatExpr((SqlExpr) expr.parameters.get(1));
                                this.buffer.append("' SECOND)");
                            } else if ("SS".equals(datepart)) {
                                this.buffer.append("(");
                                formatExpr((SqlExpr) expr.parameters.get(2));
                                this.buffer.append(" + INTERVAL '");
                                formatExpr((SqlExpr) expr.parameters.get(1));
                                this.buffer.append("' SECOND)");
                            } else if ("S".equals(datepart)) {
                                this.buffer.append("(");
                                formatExpr((SqlExpr) expr.parameters.get(2));
                                this.buffer.append(" + INTERVAL '");
                                formatExpr((SqlExpr) expr.parameters.get(1));
                                this.buffer.append("' SECOND)");
                            } else {
                                throw new FormaterException("unexpect datepart:" + datepart);
                            }
                        } else {
                            throw new FormaterException("illegal datepart.");
                        }
                    } else {
                        throw new FormaterException("illegal datepart.");
                    }
                } else {
                    throw new FormaterException("unexpect parameters.");
                }
            } else if (methodNameI.compareTo("DATEDIFF") == 0) {
                // DATEDIFF(a, b) becomes SECONDS_BETWEEN(b, a), so the result is in seconds and
                // the argument order is reversed.
                if (expr.parameters.size() == 2) {
                    this.buffer.append("SECONDS_BETWEEN(");
                    formatExpr((SqlExpr) expr.parameters.get(1));
                    this.buffer.append(",");
                    formatExpr((SqlExpr) expr.parameters.get(0));
                    this.buffer.append(")");
                } else {
                    throw new FormaterException("unexpect parameters.");
                }
            } else if (methodNameI.compareTo("DAYNAME") == 0) {
                // DAYNAME and MONTHNAME return text through TO_CHAR with the DAY or MONTH pattern
                // and are not converted to numbers.
                if (expr.parameters.size() == 1) {
                    this.buffer.append("TO_CHAR(");
                    formatExpr((SqlExpr) expr.parameters.get(0));
                    this.buffer.append(", 'DAY')");
                } else {
                    throw new FormaterException("ERROR");
                }
            } else if (methodNameI.compareTo("DAYOFMONTH") == 0) {
                // Numeric date parts are extracted as text with TO_CHAR and turned into numbers,
                // e.g. DAYOFMONTH(d) becomes TO_NUMBER(TO_CHAR(d, 'DD')); the other part functions
                // differ only in the pattern.
                if (expr.parameters.size() == 1) {
                    this.buffer.append("TO_NUMBER(TO_CHAR(");
                    formatExpr((SqlExpr) expr.parameters.get(0));
                    this.buffer.append(", 'DD'))");
                } else {
                    throw new FormaterException("ERROR");
                }
            } else if (methodNameI.compareTo("DAYOFWEEK") == 0) {
                if (expr.parameters.size() == 1) {
                    this.buffer.append("TO_NUMBER(TO_CHAR(");
                    formatExpr((SqlExpr) expr.parameters.get(0));
                    this.buffer.append(", 'D'))");
                } else {
                    throw new FormaterException("ERROR");
                }
            } else if (methodNameI.compareTo("DAYOFYEAR") == 0) {
                if (expr.parameters.size() == 1) {
                    this.buffer.append("TO_NUMBER(TO_CHAR(");
                    formatExpr((SqlExpr) expr.parameters.get(0));
                    this.buffer.append(", 'DDD'))");
                } else {
                    throw new FormaterException("ERROR");
                }
            } else if (methodNameI.compareTo("GETDATE") == 0) {
                // GETDATE becomes SYSDATE while NOW below becomes CURRENT_TIMESTAMP; both take no
                // arguments.
                if (expr.parameters.size() == 0) {
                    this.buffer.append("SYSDATE");
                } else {
                    throw new FormaterException("ERROR");
                }
            } else if (methodNameI.compareTo("HOUR") == 0) {
                if (expr.parameters.size() == 1) {
                    this.buffer.append("TO_NUMBER(TO_CHAR(");
                    formatExpr((SqlExpr) expr.parameters.get(0));
                    this.buffer.append(", 'HH24'))");
                } else {
                    throw new FormaterException("ERROR");
                }
            } else if (methodNameI.compareTo("MINUTE") == 0) {
                if (expr.parameters.size() == 1) {
                    this.buffer.append("TO_NUMBER(TO_CHAR(");
                    formatExpr((SqlExpr) expr.parameters.get(0));
                    this.buffer.append(", 'MI'))");
                } else {
                    throw new FormaterException("ERROR");
                }
            } else if (methodNameI.compareTo("MONTH") == 0) {
                if (expr.parameters.size() == 1) {
                    this.buffer.append("TO_NUMBER(TO_CHAR(");
                    formatExpr((SqlExpr) expr.parameters.get(0));
                    this.buffer.append(", 'MM'))");
                } else {
                    throw new FormaterException("ERROR");
                }
            } else if (methodNameI.compareTo("MONTHNAME") == 0) {
                if (expr.parameters.size() == 1) {
                    this.buffer.append("TO_CHAR(");
                    formatExpr((SqlExpr) expr.parameters.get(0));
                    this.buffer.append(", 'MONTH')");
                } else {
                    throw new FormaterException("ERROR");
                }
            } else if (methodNameI.compareTo("NOW") == 0) {
                if (expr.parameters.size() == 0) {
                    this.buffer.append("CURRENT_TIMESTAMP");
                } else {
                    throw new FormaterException("ERROR");
                }
            } else if (methodNameI.compareTo("QUARTER") == 0) {
                if (expr.parameters.size() == 1) {
                    this.buffer.append("TO_NUMBER(TO_CHAR(");
                    formatExpr((SqlExpr) expr.parameters.get(0));
                    this.buffer.append(", 'Q'))");
                } else {
                    throw new FormaterException("ERROR");
                }
            } else if (methodNameI.compareTo("SECOND") == 0) {
                if (expr.parameters.size() == 1) {
                    this.buffer.append("TO_NUMBER(TO_CHAR(");
                    formatExpr((SqlExpr) expr.parameters.get(0));
                    this.buffer.append(", 'SS'))");
                } else {
                    throw new FormaterException("ERROR");
                }
            } else if (methodNameI.compareTo("WEEK") == 0) {
                // WEEK uses the WW pattern, while DATENAME with a week spelling further down uses
                // IW.
                if (expr.parameters.size() == 1) {
                    this.buffer.append("TO_NUMBER(TO_CHAR(");
                    formatExpr((SqlExpr) expr.parameters.get(0));
                    this.buffer.append(", 'WW'))");
                } else {
                    throw new FormaterException("ERROR");
                }
            } else if (methodNameI.compareTo("YEAR") == 0) {
                if (expr.parameters.size() == 1) {
                    this.buffer.append("TO_NUMBER(TO_CHAR(");
                    formatExpr((SqlExpr) expr.parameters.get(0));
                    this.buffer.append(", 'YYYY'))");
                } else {
                    throw new FormaterException("ERROR");
                }
            } else {
                if (methodNameI.compareTo("TO_DATE") == 0) {
                    // TO_DATE is handed to format_TO_DATE_Invoke, which does its own argument
                    // handling.
                    format_TO_DATE_Invoke(expr);
                } else if (methodNameI.compareTo("MONTHS_BETWEEN") == 0) {
                    // MONTHS_BETWEEN(a, b) is built from year and month numbers as (year a - year
                    // b) * 12 + month a - month b: year 5 month 3 against year 4 month 11 gives 12
                    // + 3 - 11 = 4; days are not taken into account.
                    if (expr.parameters.size() == 2) {
                        this.buffer.append("((TO_NUMBER(TO_CHAR(");
                        formatExpr((SqlExpr) expr.parameters.get(0));
                        this.buffer.append(", 'YYYY')) - TO_NUMBER(TO_CHAR(");
                        formatExpr((SqlExpr) expr.parameters.get(1));
                        this.buffer.append(", 'YYYY'))) * 12 + TO_NUMBER(TO_CHAR(");
                        formatExpr((SqlExpr) expr.parameters.get(0));
                        this.buffer.append(", 'MM')) - TO_NUMBER(TO_CHAR(");
                        formatExpr((SqlExpr) expr.parameters.get(1));
                        this.buffer.append(", 'MM')))");
                    } else {
                        throw new FormaterException("ERROR");
                    }
                } else if (methodNameI.compareTo("DAYS_BETWEEN") == 0) {
                    // Both values are cast to DATE and truncated to the day before subtracting, so
                    // times of day do not affect the difference, and ROUND wraps the result.
                    if (expr.parameters.size() == 2) {
                        this.buffer.append("ROUND((TRUNC( CAST(");
                        formatExpr((SqlExpr) expr.parameters.get(0));
                        this.buffer.append(" AS DATE), 'DD') - TRUNC( CAST(");
                        formatExpr((SqlExpr) expr.parameters.get(1));
                        this.buffer.append(" AS DATE), 'DD')))");
                    } else {
                        throw new FormaterException("ERROR");
                    }
                } else if (methodNameI.compareTo("ADD_DAYS") == 0) {
                    // ADD_DAYS adds the count directly to the date inside parentheses, so
                    // ADD_DAYS(d, 2) becomes (d + 2).
                    if (expr.parameters.size() == 2) {
                        this.buffer.append("(");
                        formatExpr((SqlExpr) expr.parameters.get(0));
                        this.buffer.append(" + ");
                        formatExpr((SqlExpr) expr.parameters.get(1));
                        this.buffer.append(")");
                    } else {
                        throw new FormaterException("ERROR");
                    }
                } else if (methodNameI.compareTo("ADD_HOURS") == 0) {
                    // Hours are added as fractions of the unit ADD_DAYS adds: ADD_HOURS(d, 6)
                    // becomes (d + 6/24); minutes and seconds below use 1440 and 86400, the number
                    // of minutes and seconds per day.
                    if (expr.parameters.size() == 2) {
                        this.buffer.append("(");
                        formatExpr((SqlExpr) expr.parameters.get(0));
                        this.buffer.append(" + ");
                        formatExpr((SqlExpr) expr.parameters.get(1));
                        this.buffer.append("/24)");
                    } else {
                        throw new FormaterException("ERROR");
                    }
                } else if (methodNameI.compareTo("ADD_MINUTES") == 0) {
                    if (expr.parameters.size() == 2) {
                        this.buffer.append("(");
                        formatExpr((SqlExpr) expr.parameters.get(0));
                        this.buffer.append(" + ");
                        formatExpr((SqlExpr) expr.parameters.get(1));
                        this.buffer.append("/1440)");
                    } else {
                        throw new FormaterException("ERROR");
                    }
                } else if (methodNameI.compareTo("ADD_SECONDS") == 0) {
                    if (expr.parameters.size() == 2) {
                        this.buffer.append("(");
                        formatExpr((SqlExpr) expr.parameters.get(0));
                        this.buffer.append(" + ");
                        formatExpr((SqlExpr) expr.parameters.get(1));
                        this.buffer.append("/86400)");
                    } else {
                        throw new FormaterException("ERROR");
                    }
                } else if (methodNameI.compareTo("ADD_MONTHS") == 0) {
                    // ADD_MONTHS passes through with both arguments in order.
                    if (expr.parameters.size() == 2) {
                        this.buffer.append("ADD_MONTHS(");
                        formatExpr((SqlExpr) expr.parameters.get(0));
                        this.buffer.append(", ");
                        formatExpr((SqlExpr) expr.parameters.get(1));
                        this.buffer.append(")");
                    } else {
                        throw new FormaterException("ERROR");
                    }
                } else if (methodNameI.compareTo("ADD_YEARS") == 0) {
                    // ADD_YEARS reuses ADD_MONTHS with the count multiplied by 12, so ADD_YEARS(d,
                    // 2) adds 2 * 12 months.
                    if (expr.parameters.size() == 2) {
                        this.buffer.append("ADD_MONTHS(");
                        formatExpr((SqlExpr) expr.parameters.get(0));
                        this.buffer.append(", ");
                        formatExpr((SqlExpr) expr.parameters.get(1));
                        this.buffer.append(" * 12)");
                    } else {
                        throw new FormaterException("ERROR");
                    }
                } else if (methodNameI.compareTo("DATENAME") == 0) {
                    // DATENAME(part, d) becomes TO_CHAR(d, pattern) with several spellings per
                    // pattern, e.g. QQ gives 'Q', DW gives 'DAY', WK gives 'IW' and MS gives
                    // 'SSxFF3'; an unknown spelling throws and a wrong argument count throws
                    // ERROR.
                    if (expr.parameters.size() == 2) {
                        SqlExpr datepartExpr = (SqlExpr) expr.parameters.get(0);
                        // a datepart that is not an identifier produces no output
                        if ((datepartExpr instanceof SqlIdentifierExpr)) {
                            String datepart = ((SqlIdentifierExpr) datepartExpr).value;
                            if ((datepart != null) && (datepart.length() != 0)) {
                                datepart = datepart.toUpperCase(Locale.ENGLISH);
                                if ("YEAR".equals(datepart)) {
                                    this.buffer.append("TO_CHAR(");
                                    formatExpr((SqlExpr) expr.parameters.get(1));
                                    this.buffer.append(", 'YYYY')");
                                } else if ("YY".equals(datepart)) {
                                    this.buffer.append("TO_CHAR(");
                                    formatExpr((SqlExpr) expr.parameters.get(1));
                                    this.buffer.append(", 'YYYY')");
                                } else if ("YYYY".equals(datepart)) {
                                    this.buffer.append("TO_CHAR(");
                                    formatExpr((SqlExpr) expr.parameters.get(1));
                                    this.buffer.append(", 'YYYY')");
                                } else if ("MONTH".equals(datepart)) {
                                    this.buffer.append("TO_CHAR(");
                                    formatExpr((SqlExpr) expr.parameters.get(1));
                                    this.buffer.append(", 'MM')");
                                } else if ("MM".equals(datepart)) {
                                    this.buffer.append("TO_CHAR(");
                                    formatExpr((SqlExpr) expr.parameters.get(1));
                                    this.buffer.append(", 'MM')");
                                } else if ("M".equals(datepart)) {
                                    this.buffer.append("TO_CHAR(");
                                    formatExpr((SqlExpr) expr.parameters.get(1));
                                    this.buffer.append(", 'MM')");
                                } else if ("QUARTER".equals(datepart)) {
                                    this.buffer.append("TO_CHAR(");
                                    formatExpr((SqlExpr) expr.parameters.get(1));
                                    this.buffer.append(", 'Q')");
                                } else if ("QQ".equals(datepart)) {
                                    this.buffer.append("TO_CHAR(");
                                    formatExpr((SqlExpr) expr.parameters.get(1));
                                    this.buffer.append(", 'Q')");
                                } else if ("Q".equals(datepart)) {
                                    this.buffer.append("TO_CHAR(");
                                    formatExpr((SqlExpr) expr.parameters.get(1));
                                    this.buffer.append(", 'Q')");
                                } else if ("DAYOFYEAR".equals(datepart)) {
                                    this.buffer.append("TO_CHAR(");
                                    formatExpr((SqlExpr) expr.parameters.get(1));
                                    this.buffer.append(", 'DDD')");
                                } else if ("DY".equals(datepart)) {
                                    this.buffer.append("TO_CHAR(");
                                    formatExpr((SqlExpr) expr.parameters.get(1));
                                    this.buffer.append(", 'DDD')");
                                } else if ("Y".equals(datepart)) {
                                    this.buffer.append("TO_CHAR(");
                                    formatExpr((SqlExpr) expr.parameters.get(1));
                                    this.buffer.append(", 'DDD')");
                                } else if ("DAY".equals(datepart)) {
                                    this.buffer.append("TO_CHAR(");
                                    formatExpr((SqlExpr) expr.parameters.get(1));
                                    this.buffer.append(", 'DD')");
                                } else if ("DD".equals(datepart)) {
                                    this.buffer.append("TO_CHAR(");
                                    formatExpr((SqlExpr) expr.parameters.get(1));
                                    this.buffer.append(", 'DD')");
                                } else if ("D".equals(datepart)) {
                                    this.buffer.append("TO_CHAR(");
                                    formatExpr((SqlExpr) expr.parameters.get(1));
                                    this.buffer.append(", 'DD')");
                                } else if ("WEEK".equals(datepart)) {
                                    this.buffer.append("TO_CHAR(");
                                    formatExpr((SqlExpr) expr.parameters.get(1));
                                    this.buffer.append(", 'IW')");
                                } else if ("WK".equals(datepart)) {
                                    this.buffer.append("TO_CHAR(");
                                    formatExpr((SqlExpr) expr.parameters.get(1));
                                    this.buffer.append(", 'IW')");
                                } else if ("WW".equals(datepart)) {
                                    this.buffer.append("TO_CHAR(");
                                    formatExpr((SqlExpr) expr.parameters.get(1));
                                    this.buffer.append(", 'IW')");
                                } else if ("WEEKDAY".equals(datepart)) {
                                    this.buffer.append("TO_CHAR(");
                                    formatExpr((SqlExpr) expr.parameters.get(1));
                                    this.buffer.append(", 'DAY')");
                                } else if ("DW".equals(datepart)) {
                                    this.buffer.append("TO_CHAR(");
                                    formatExpr((SqlExpr) expr.parameters.get(1));
                                    this.buffer.append(", 'DAY')");
                                } else if ("HOUR".equals(datepart)) {
                                    this.buffer.append("TO_CHAR(");
                                    formatExpr((SqlExpr) expr.parameters.get(1));
                                    this.buffer.append(", 'HH24')");
                                } else if ("HH".equals(datepart)) {
                                    this.buffer.append("TO_CHAR(");
                                    formatExpr((SqlExpr) expr.parameters.get(1));
                                    this.buffer.append(", 'HH24')");
                                } else if ("MINUTE".equals(datepart)) {
                                    this.buffer.append("TO_CHAR(");
                                    formatExpr((SqlExpr) expr.parameters.get(1));
                                    this.buffer.append(", 'MI')");
                                } else if ("MI".equals(datepart)) {
                                    this.buffer.append("TO_CHAR(");
                                    formatExpr((SqlExpr) expr.parameters.get(1));
                                    this.buffer.append(", 'MI')");
                                } else if ("N".equals(datepart)) {
                                    this.buffer.append("TO_CHAR(");
                                    formatExpr((SqlExpr) expr.parameters.get(1));
                                    this.buffer.append(", 'MI')");
                                } else if ("SECOND".equals(datepart)) {
                                    this.buffer.append("TO_CHAR(");
                                    formatExpr((SqlExpr) expr.parameters.get(1));
                                    this.buffer.append(", 'SS')");
                                } else if ("SS".equals(datepart)) {
                                    this.buffer.append("TO_CHAR(");
                                    formatExpr((SqlExpr) expr.parameters.get(1));
                                    this.buffer.append(", 'SS')");
                                } else if ("S".equals(datepart)) {
                                    this.buffer.append("TO_CHAR(");
                                    formatExpr((SqlExpr) expr.parameters.get(1));
                                    this.buffer.append(", 'SS')");
                                } else if ("MILLISECOND".equals(datepart)) {
                                    this.buffer.append("TO_CHAR(");
                                    formatExpr((SqlExpr) expr.parameters.get(1));
                                    this.buffer.append(", 'SSxFF3')");
                                } else if ("MS".equals(datepart)) {
                                    this.buffer.append("TO_CHAR(");
                                    formatExpr((SqlExpr) expr.parameters.get(1));
                                    this.buffer.append(", 'SSxFF3')");
                                } else {
                                    throw new FormaterException("not support datepart:" + datepart);
                                }
                            } else {
                                throw new FormaterException("illegal datepart.");
                            }
                        }
                    } else {
                        throw new FormaterException("ERROR");
                    }
                } else if (methodNameI.compareTo("ISNULL") == 0) {
                    // ISNULL becomes IFNULL with both arguments in order; NULLIF below keeps its
                    // name.
                    if (expr.parameters.size() == 2) {
                        this.buffer.append("IFNULL(");
                        formatExpr((SqlExpr) expr.parameters.get(0));
                        this.buffer.append(", ");
                        formatExpr((SqlExpr) expr.parameters.get(1));
                        this.buffer.append(")");
                    } else {
                        throw new FormaterException("ERROR");
                    }
                } else if (methodNameI.compareTo("NULLIF") == 0) {
                    if (expr.parameters.size() == 2) {
                        this.buffer.append("NULLIF(");
                        formatExpr((SqlExpr) expr.parameters.get(0));
                        this.buffer.append(", ");
                        formatExpr((SqlExpr) expr.parameters.get(1));
                        this.buffer.append(")");
                    } else {
                        throw new FormaterException("ERROR");
                    }
                } else if ((methodNameI.compareTo("TO_DECIMAL") == 0) || (methodNameI.compareTo("DECIMAL") == 0)
                        || (methodNameI.compareTo("DEC") == 0)) {
                    // With one argument a NULL literal is written through formatNullExpr without a
                    // cast and anything else becomes CAST(x AS NUMBER). Three arguments add
                    // precision and scale, appended through their string form rather than
                    // formatExpr: CAST(x AS NUMBER(p, s)).
                    if (expr.parameters.size() == 1) {
                        if ((expr.parameters.get(0) instanceof SqlNullExpr)) {
                            formatNullExpr((SqlNullExpr) expr.parameters.get(0));
                        } else {
                            this.buffer.append("CAST(");
                            formatExpr((SqlExpr) expr.parameters.get(0));
                            this.buffer.append(" AS NUMBER)");
                        }
                    } else if (expr.parameters.size() == 3) {
                        this.buffer.append("CAST(");
                        formatExpr((SqlExpr) expr.parameters.get(0));
                        this.buffer.append(" AS NUMBER(");
                        this.buffer.append(expr.parameters.get(1));
                        this.buffer.append(", ");
                        this.buffer.append(expr.parameters.get(2));
                        this.buffer.append("))");
                    } else {
                        throw new FormaterException("TO_DECIMAL's parameters num: " + expr.parameters.size());
                    }
                } else if (methodNameI.compareTo("TO_NUMBER") == 0) {
                    // TO_NUMBER passes through with exactly one argument.
                    if (expr.parameters.size() == 1) {
                        this.buffer.append("TO_NUMBER(");
                        formatExpr((SqlExpr) expr.parameters.get(0));
                        this.buffer.append(")");
                    } else {
                        throw new FormaterException("ERROR");
                    }
                } else if ((methodNameI.compareTo("TO_BLOB") == 0) || (methodNameI.compareTo("BLOB") == 0)) {
                    // A NULL literal is written through formatNullExpr as for TO_DECIMAL; any
                    // other argument is wrapped in TO_BLOB.
                    if (expr.parameters.size() == 1) {
                        if ((expr.parameters.get(0) instanceof SqlNullExpr)) {
                            formatNullExpr((SqlNullExpr) expr.parameters.get(0));
                        } else {
                            this.buffer.append("TO_BLOB(");
                            formatExpr((SqlExpr) expr.parameters.get(0));
                            this.buffer.append(")");
                        }
                    } else {
                        throw new FormaterException("ERROR");
                    }
                } else if ((methodNameI.compareTo("TO_INT") == 0) || (methodNameI.compareTo("TO_INTEGER") == 0)) {
                    if (expr.parameters.size() == 1) {
                        if ((expr.parameters.get(0) instanceof SqlNullExpr)) {
                            formatNullExpr((SqlNullExpr) expr.parameters.get(0));
                        } else {
                            // TO_INT is written as FLOOR over TO_NUMBER, which rounds toward
                            // negative infinity, so -2.5 gives -3.
                            this.buffer.append("FLOOR(TO_NUMBER(");
                            formatExpr((SqlExpr) expr.parameters.get(0));
                            this.buffer.append("))");
                        }
                    } else {
                        throw new FormaterException("ERROR");
                    }
                } else if ((methodNameI.compareTo("TO_NVARCHAR") == 0) || (methodNameI.compareTo("TONVARCHAR") == 0)) {
                    // With one or two arguments only the first argument is written; no conversion
                    // text is added and a second argument is not written.
                    if (expr.parameters.size() == 1) {
                        formatExpr((SqlExpr) expr.parameters.get(0));
                    } else if (expr.parameters.size() == 2) {
                        formatExpr((SqlExpr) expr.parameters.get(0));
                    } else {
                        throw new FormaterException("Unrecognized parameters");
                    }
                } else if ((methodNameI.compareTo("TO_VARCHAR") == 0) || (methodNameI.compareTo("TOVARCHAR") == 0)) {
                    // TO_VARCHAR follows the same rule: the first argument alone is written, for
                    // one or two arguments.
                    if (expr.parameters.size() == 1) {
                        formatExpr((SqlExpr) expr.parameters.get(0));
                    } else if (expr.parameters.size() == 2) {
                        formatExpr((SqlExpr) expr.parameters.get(0));
                    } else {
                        throw new FormaterException("Unrecognized parameters");
                    }
                } else if (methodNameI.compareTo("NEWID") == 0) {
                    if (expr.parameters.size() == 0) {
                        // NEWID takes no arguments and its result is wrapped in LOWER.
                        this.buffer.append("LOWER(NEWID())");
                    } else {
                        throw new FormaterException("ERROR");
                    }
                } else if (methodNameI.compareTo("NEWBOSID") == 0) {
                    // NEWBOSID keeps its name and passes its single argument through formatExpr.
                    if (expr.parameters.size() == 1) {
                        this.buffer.append("NEWBOSID(");
                        formatExpr((SqlExpr) expr.parameters.get(0));
                        this.buffer.append(")");
                    } else {
                        throw new FormaterException("Unrecognized parameters");
                    }
                } else if (methodNameI.compareTo("NATIVE_TYPE") == 0) {
                    if (expr.parameters.size() == 1) {
                        // The argument is cast to SqlCharExpr, so a non-string argument fails with
                        // ClassCastException; its text goes through
                        // DataType.getDataType(2).nativeType and the result is written as a new
                        // string literal.
                        SqlCharExpr cexpr = (SqlCharExpr) expr.parameters.get(0);
                        String type = cexpr.text;
                        type = DataType.getDataType(2).nativeType(type);
                        formatExpr(new SqlCharExpr(type));
                    } else {
                        throw new FormaterException("ERROR parameterNATIVE_TYPE");
                    }
                } else if (methodNameI.compareTo("FIND_IN_SET") == 0) {
                    if (expr.parameters.size() == 2) {
                        // Writes the first argument's string form followed by =any(?) with a
                        // parameter placeholder; the second argument is not written here and the ?
                        // stays in the text.
                        this.buffer.append(expr.parameters.get(0)).append(" =any(?) ");
                    } else {
                        throw new FormaterException("Unrecognized parameters");
                    }
                } else if (methodNameI.compareTo("NOT_FIND_IN_SET") == 0) {
                    if (expr.parameters.size() == 2) {
                        // NOT_FIND_IN_SET has the same shape with !=any in place of =any.
                        this.buffer.append(expr.parameters.get(0)).append(" !=any(?) ");
                    } else {
                        throw new FormaterException("Unrecognized parameters");
                    }
                } else {
                    // Names not matched by any branch are handed to formeatUnkownMethodInvokeExpr.
                    formeatUnkownMethodInvokeExpr(expr);
                }
            }
        } else {
            // TOCHAR and TO_CHAR both reach this branch through the inverted test above.
            format_TOCHAR_Invoke(expr);
        }
    }

    @Override
    protected void formatBreakStmt(SqlBreakStmt stmt) throws FormaterException {
        // The break statement is written in lower case with no trailing semicolon.
        this.buffer.append("break");
    }

    @Override
    protected void formatIfStmt(SqlBlockStmt block, SqlIfStmt stmt) throws FormaterException {
        // An EXISTS condition becomes an anonymous block: an integer CNT is declared, the subquery
        // is formatted by formatIFExistSelectBase, and the branch tests CNT = 0 for NOT EXISTS or
        // CNT > 0 for EXISTS.
        if ((stmt.condition instanceof SqlExistsExpr)) {
            SqlExistsExpr existExpr = (SqlExistsExpr) stmt.condition;
            this.buffer.append("DO BEGIN\n");
            this.buffer.append("DECLARE CNT ").append(declareIntegerType()).append(";\n");
            formatIFExistSelectBase(existExpr.subQuery);
            this.buffer.append(";\n");
            if (existExpr.not) {
                this.buffer.append("IF CNT = 0 THEN\n");
            } else {
                this.buffer.append("IF CNT > 0 THEN\n");
            }
            // Each branch statement is formatted inside a quoted EXECUTE IMMEDIATE string.
            // isScriptContext is set to 1 only while that statement is formatted and cleared right
            // after, and pos marks where its text starts; pos and the buffer are passed to
            // handleComma, whose returned builder replaces this.buffer for all later appends.
            for (int i = 0; i < stmt.trueStmtList.size(); i++) {
                this.buffer.append("EXECUTE IMMEDIATE '");
                this.context.put("isScriptContext", "1");
                int pos = this.buffer.length();
                SqlStmt itemStmt = (SqlStmt) stmt.trueStmtList.get(i);
                formatStmt(block, itemStmt);
                this.buffer = handleComma(this.buffer, pos);
                this.buffer.append("';\n");
                this.context.put("isScriptContext", null);
            }
            // ELSE is written only when the false list has at least one statement, and each of
            // them gets the same EXECUTE IMMEDIATE wrapping and context flag as the true branch.
            int falseListCount = stmt.falseStmtList.size();
            if (falseListCount > 0) {
                this.buffer.append("ELSE\n");
                for (int i = 0; i < falseListCount; i++) {
                    this.buffer.append("EXECUTE IMMEDIATE '");
                    this.context.put("isScriptContext", "1");
                    int pos = this.buffer.length();
                    SqlStmt itemStmt = (SqlStmt) stmt.falseStmtList.get(i);
                    formatStmt(block, itemStmt);
                    this.buffer = handleComma(this.buffer, pos);
                    this.buffer.append("';\n");
                    this.context.put("isScriptContext", null);
                }
            }
            // END IF closes the branch and END; closes the DO BEGIN block opened above.
            this.buffer.append("END IF;\n");
            this.buffer.append("END;");
        } else {
            // Any other condition is written as a lower-case if ... then block with each branch in
            // begin ... end; and each statement followed by a semicolon and newline; no EXECUTE
            // IMMEDIATE wrapping or context flag is used here.
            this.buffer.append("if ");
            formatExpr(stmt.condition);
            this.buffer.append(" then\n");
            this.buffer.append("begin\n");
            for (int i = 0; i < stmt.trueStmtList.size(); i++) {
                SqlStmt itemStmt = (SqlStmt) stmt.trueStmtList.get(i);
                formatStmt(block, itemStmt);
                this.buffer.append(";\n");
            }
            this.buffer.append("end;\n");
            // A null or empty false list skips the else part entirely.
            if ((stmt.falseStmtList != null) && (stmt.falseStmtList.size() > 0)) {
                this.buffer.append("else\n");
                this.buffer.append("begin\n");
                for (int i = 0; i < stmt.falseStmtList.size(); i++) {
                    SqlStmt itemStmt = (SqlStmt) stmt.falseStmtList.get(i);
                    formatStmt(block, itemStmt);
                    this.buffer.append(";\n");
                }
                this.buffer.append("end;\n");
            }
            // The closing end if gets no trailing semicolon; any terminator after it is left to
            // the caller.
            this.buffer.append("end if");
        }
    }

    @Override
    protected String declareIntegerType() {
        // Used for the CNT declaration in formatIfStmt, so the EXISTS block declares CNT INTEGER.
        return "INTEGER";
    }
}
