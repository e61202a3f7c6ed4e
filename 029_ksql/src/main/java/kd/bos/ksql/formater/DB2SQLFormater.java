/*
 * Translates parsed KSQL statement and expression trees into DB2 SQL text by overriding the
 * formatting hooks of SQLFormater, each of which appends to the inherited buffer. Statement
 * writers for select, insert, update, DDL and procedural blocks descend into formatExpr, which
 * dispatches on the expression class to writers such as formatMethodInvokeExpr and
 * formatBinaryOpExpr. Calls share state through the inherited context map: ReorgTable, set during
 * ALTER TABLE, becomes a REORG call in afterFormat or formatIfStmt; Identity links auto-increment
 * columns to sequence generation; toUpperCase steers formatChar. Loop numbers for WHILE and cursor
 * loops are kept in the enclosing block's extended attributes, so BREAK and CONTINUE can name the
 * right label. Names starting with GZT are treated as session-schema temporary tables in every
 * table, index and identifier writer.
 */
package kd.bos.ksql.formater;
import java.util.HashMap;
import java.util.Iterator;

import kd.bos.ksql.KSqlUtil;
import kd.bos.ksql.dom.SqlAlterTableAddDefaultItem;
import kd.bos.ksql.dom.SqlAlterTableAddItem;
import kd.bos.ksql.dom.SqlAlterTableAlterColumnItem;
import kd.bos.ksql.dom.SqlAlterTableDropDefaultItem;
import kd.bos.ksql.dom.SqlAlterTableDropItem;
import kd.bos.ksql.dom.SqlColumnDef;
import kd.bos.ksql.dom.SqlInsert;
import kd.bos.ksql.dom.SqlTableConstraint;
import kd.bos.ksql.dom.expr.SqlExpr;
import kd.bos.ksql.dom.expr.SqlIdentifierExpr;
import kd.bos.ksql.dom.stmt.SqlAlterTableStmt;
import kd.bos.ksql.dom.stmt.SqlCreateTableStmt;
import kd.bos.ksql.dom.stmt.SqlDropIndexStmt;
import kd.bos.ksql.dom.stmt.SqlExecStmt;
import kd.bos.ksql.dom.stmt.SqlInsertStmt;
import kd.bos.ksql.dom.stmt.SqlShowColumnsStmt;
import kd.bos.ksql.dom.stmt.SqlShowTablesStmt;
import kd.bos.ksql.util.UUTN;
import kd.bos.util.DisCardUtil;
import java.util.Map;
import kd.bos.ksql.dom.SqlOrderByItem;
import kd.bos.ksql.dom.SqlSelect;
import kd.bos.ksql.dom.SqlSelectBase;
import kd.bos.ksql.dom.SqlSelectItem;
import kd.bos.ksql.dom.expr.SqlAggregateExpr;
import kd.bos.ksql.dom.expr.SqlAllExpr;
import kd.bos.ksql.dom.expr.SqlAnyExpr;
import kd.bos.ksql.dom.expr.SqlBetweenExpr;
import kd.bos.ksql.dom.expr.SqlBinaryOpExpr;
import kd.bos.ksql.dom.expr.SqlCaseExpr;
import kd.bos.ksql.dom.expr.SqlExistsExpr;
import kd.bos.ksql.dom.expr.SqlInListExpr;
import kd.bos.ksql.dom.expr.SqlInSubQueryExpr;
import kd.bos.ksql.dom.expr.SqlMethodInvokeExpr;
import kd.bos.ksql.dom.expr.SqlNotExpr;
import kd.bos.ksql.dom.expr.SqlSomeExpr;
import java.util.List;
import kd.bos.ksql.dom.SqlUnionSelect;
import kd.bos.ksql.dom.expr.SqlNCharExpr;
import kd.bos.ksql.dom.expr.SqlNullExpr;
import kd.bos.ksql.parser.Token;
import kd.bos.ksql.dom.SqlJoinedTableSource;
import kd.bos.ksql.dom.SqlSubQueryTableSource;
import kd.bos.ksql.dom.SqlTableSource;
import kd.bos.ksql.dom.SqlTableSourceBase;
import kd.bos.ksql.dom.expr.SqlDateTimeExpr;
import java.util.Locale;
import kd.bos.ksql.datatype.DataType;
import kd.bos.ksql.dom.expr.SqlCharExpr;
import kd.bos.ksql.dom.expr.SqlDoubleExpr;
import kd.bos.ksql.dom.expr.SqlIntExpr;
import kd.bos.ksql.dom.expr.SqlLongExpr;
import java.util.ArrayList;
import java.util.concurrent.ThreadLocalRandom;
import kd.bos.ksql.dom.AbstractUpdateItem;
import kd.bos.ksql.dom.KHints;
import kd.bos.ksql.dom.SqlBlockStmt;
import kd.bos.ksql.dom.SqlUpdate;
import kd.bos.ksql.dom.SubQueryUpdateItem;
import kd.bos.ksql.dom.expr.SqlPriorIdentifierExpr;
import kd.bos.ksql.dom.stmt.SqlBreakStmt;
import kd.bos.ksql.dom.stmt.SqlContinueStmt;
import kd.bos.ksql.dom.stmt.SqlCursorLoopStmt;
import kd.bos.ksql.dom.stmt.SqlIfStmt;
import kd.bos.ksql.dom.stmt.SqlStmt;
import kd.bos.ksql.dom.stmt.SqlTrancateTableStmt;
import kd.bos.ksql.dom.stmt.SqlUpdateStmt;
import kd.bos.ksql.dom.stmt.SqlWhileStmt;
import java.util.Collection;
import kd.bos.ksql.dom.SqlTableCheck;
import kd.bos.ksql.dom.SqlTableForeignKey;
import kd.bos.ksql.dom.SqlTablePrimaryKey;
import kd.bos.ksql.dom.SqlTableUnique;
import kd.bos.ksql.dom.expr.QueryExpr;
import kd.bos.ksql.dom.expr.SqlAllColumnExpr;
import kd.bos.ksql.dom.expr.SqlIdentityExpr;
import kd.bos.ksql.dom.expr.SqlVarRefExpr;
import kd.bos.ksql.dom.stmt.SqlCloseStmt;
import kd.bos.ksql.dom.stmt.SqlCreateIndexStmt;
import kd.bos.ksql.dom.stmt.SqlDeallocateStmt;
import kd.bos.ksql.dom.stmt.SqlFetchStmt;
import kd.bos.ksql.dom.stmt.SqlGotoStmt;
import kd.bos.ksql.dom.stmt.SqlLabelStmt;
import kd.bos.ksql.dom.stmt.SqlOpenStmt;
import kd.bos.ksql.dom.stmt.SqlSetLocalVariantStmt;

/**
 * DB2 dialect of SQLFormater. It maps generic column types to DB2 types, splits ALTER COLUMN
 * changes into separate statements and turns CONNECT BY queries into a recursive common table
 * expression.
 *
 * Formats KSQL statements for DB2. It uses FETCH FIRST for limits, ROW_NUMBER() for row numbering,
 * SYSDUMMY1 for selects without a table, G'' literals for national strings, and DB2 catalog column
 * names for the KSQL system-table tokens.
 *
 * Formats statements for DB2, overriding how table sources and date/time literals are written.
 *
 * Formats KSQL expressions as DB2 SQL.
 *
 * Formats KSQL statements and expressions as DB2 SQL.
 */
public class DB2SQLFormater extends SQLFormater
{
    /**
     * Passes a null builder to the other constructor and leaves buffer setup to SQLFormater.
     */
    public DB2SQLFormater()
    {
        this(null);
    }

    /**
     * The given builder becomes the inherited buffer that every format method in this class
     * appends to.
     */
    public DB2SQLFormater(StringBuilder sb)
    {
        super(sb);

        // DB2 limits stored in inherited fields for the superclass's name and table checks: 128
        // for index and table names, 18 for constraint names, 30 for column names, 255 columns,
        // and -1 for row size.
        max_length_of_index_name = 128;
        max_length_of_table_name = 128;
        max_length_of_constraint_name = 18;
        max_length_of_column_name = 30;
        max_length_of_column_count = 255;
        max_length_of_row_size = -1;
    }

    /**
     * Lists tables from SYSTABLES in the catalog schema, keeping only rows of type 'T' whose
     * creator is not that catalog schema, ordered by name. The text depends only on sysSchema();
     * no field of stmt is read.
     */
    protected void formatShowTablesStmt(SqlShowTablesStmt stmt)
    {
        buffer.append("SELECT NAME, CREATOR, CTIME, REMARKS, PACKED_DESC, COLCOUNT ").append("FROM ")
                .append(sysSchema())
                .append(".SYSTABLES WHERE TYPE = 'T' AND CREATOR != '").append(sysSchema())
                .append("' ORDER BY NAME");
    }

    /**
     * Returns the table recorded by setReorgTable in the shared context, or null when no REORG
     * call is pending.
     */
    private String getReorgTable()
    {
        return (String) context.get("ReorgTable");
    }

    /**
     * Records the altered table for a later REORG call, but only while KSqlUtil's auto-reorg
     * switch for DB2 is on; with the switch off the context is untouched and nothing extra is
     * emitted. One table is held, so a second ALTER in the same formatting pass replaces the first
     * entry.
     */
    private void setReorgTable(String table)
    {
        if (!KSqlUtil.isAutoReorgWhenAlterTableInDB2())
            return;

        context.put("ReorgTable", table);
    }

    /**
     * Removing the entry means afterFormat and formatIfStmt each write the REORG call once and not
     * again for the same table.
     */
    private void clearReorgTable()
    {
        context.remove("ReorgTable");
    }

    /**
     * Writes INSERT INTO with the table name passed through formatTableName (so GZT tables get the
     * session. prefix), an optional column list, then either a VALUES list or a subquery. A
     * KSQL_SEQ column in the list switches the subquery into row-number mode.
     */
    protected void formatInsertStmt(SqlInsertStmt stmt)
            throws FormaterException
    {
        // Set when the column list names KSQL_SEQ; passed to formatSelectBase so the subquery's
        // first column is the generated row number that fills that column.
        boolean hasRowNum = false;
        buffer.append("INSERT INTO ");
        SqlInsert insert = stmt.insert;
        buffer.append(formatTableName(insert.tableName));
        // An empty column list writes no parentheses at all, so DB2 matches values to the table's
        // columns in their defined order.
        if (!insert.columnList.isEmpty())
        {
            buffer.append(" (");
            Iterator iterator = insert.columnList.iterator();
            boolean flag = false;
            while (iterator.hasNext())
            {
                if (flag)
                    buffer.append(", ");
                Object colItem = iterator.next();
                // Column items may be identifier nodes or plain strings; any other kind stops
                // formatting with FormaterException quoting the item.
                if (colItem instanceof SqlIdentifierExpr)
                {
                    SqlIdentifierExpr identExpr = (SqlIdentifierExpr) colItem;
                    // Matching ignores case: a column written ksql_seq also sets hasRowNum, after
                    // which formatSelect writes ROW_NUMBER() OVER(ORDER BY ...) AS KSQL_SEQ as the
                    // first select column.
                    if (identExpr.value.equalsIgnoreCase("KSQL_SEQ"))
                        hasRowNum = true;
                    buffer.append(identExpr.value);
                } else if (colItem instanceof String)
                {
                    buffer.append((String) colItem);
                } else
                {
                    throw new FormaterException("unexpect expression: '" + colItem + "'");
                }
                flag = true;
            }
            buffer.append(")");
        }
        // A non-empty value list writes VALUES (...); otherwise the rows come from
        // insert.subQuery, formatted with hasRowNum so a KSQL_SEQ column receives the row number.
        if (insert.valueList.size() != 0)
        {
            buffer.append(" VALUES (");
            Iterator iterator = insert.valueList.iterator();
            boolean flag = false;
            while (iterator.hasNext())
            {
                if (flag)
                    buffer.append(", ");
                // Each value goes through formatExpr, so literals, functions and variables get the
                // same DB2 mapping as elsewhere.
                SqlExpr valueExpr = (SqlExpr) iterator.next();
                formatExpr(valueExpr);
                flag = true;
            }

            buffer.append(")");
        } else
        {
            buffer.append(" ");
            formatSelectBase(stmt.insert.subQuery, hasRowNum);
        }
    }

    /**
     * Builds a query over SYSCOLUMNS that renames DB2 catalog columns to the generic names
     * COLUMN_NAME, DATA_TYPE, DEFAULT_LENGTH, DATA_SCALE, NULLS and TABLE_NAME, with
     * DATA_PRECISION given as the constant -1, ordered by column position COLNO.
     */
    protected void formatShowColumnsStmt(SqlShowColumnsStmt stmt)
    {
        String sql = "SELECT NAME AS COLUMN_NAME, TYPENAME AS DATA_TYPE, LENGTH AS DEFAULT_LENGTH,-1 DATA_PRECISION, SCALE DATA_SCALE, NULLS, TBNAME TABLE_NAME FROM "
                + sysSchema() + ".SYSCOLUMNS ";

        // The table filter is added only for a non-null, non-empty name; UCASE folds the given
        // name so that, for example, t_order matches the catalog entry T_ORDER.
        if ((stmt.tableName != null) && (stmt.tableName.length() != 0))
        {
            sql = sql + "WHERE " + "TBNAME = UCASE('" + stmt.tableName + "') ";
        }

        sql = sql + " ORDER BY COLNO";

        buffer.append(sql);
    }

    /**
     * Writes EXEC and the process name, then the parameters formatted by formatExpr and separated
     * by commas; with no parameters only the name follows EXEC.
     */
    protected void formatExecStmt(SqlExecStmt stmt)
            throws FormaterException
    {
        buffer.append("EXEC ");
        buffer.append(stmt.processName);
        if (stmt.paramList.size() != 0)
        {
            buffer.append(" ");
            boolean flag = false;
            Iterator iter = stmt.paramList.iterator();
            while (iter.hasNext())
            {
                if (flag)
                    buffer.append(", ");
                SqlExpr expr = (SqlExpr) iter.next();
                formatExpr(expr);
                flag = true;
            }

        }
    }

    /**
     * An index on a GZT table lives in the session schema, so its name gets the session. prefix:
     * table GZT1 with index IX1 gives session.IX1. The table name test is case-sensitive.
     */
    protected String getIndexName(SqlDropIndexStmt stmt)
    {
        if (stmt.tableName != null && stmt.tableName.startsWith("GZT"))
        {
            return "session." + stmt.indexName;
        } else
        {
            return stmt.indexName;
        }
    }

    /**
     * Formats an ALTER TABLE carrying a single item. With useProcedure, column drops, changes and
     * additions become CALL drop_column, modify_column or add_column; otherwise plain ALTER TABLE
     * statements are written, and column drops and column changes record the table for a REORG.
     * Default changes are plain SQL in both modes, and an item of any other class raises
     * FormaterException.
     */
    protected void formatAlterTableStmtOld(SqlAlterTableStmt stmt, boolean useProcedure)
            throws FormaterException
    {
        Iterator iterator = null;

        if ((stmt.item instanceof SqlAlterTableDropItem))
        {
            SqlAlterTableDropItem dropColumnDefItem = (SqlAlterTableDropItem) stmt.item;
            iterator = dropColumnDefItem.columnDefItemList.iterator();
            // Captured before the loops below consume the iterator, so the constraint part can
            // tell whether a column statement precedes it and needs a separator.
            boolean isDropColumn = iterator.hasNext();
            if (useProcedure)
            {
                // All dropped columns go into one quoted argument: columns A and B of table T give
                // CALL drop_column('T', 'A,B').
                boolean flag = false;
                StringBuilder columns = new StringBuilder();
                while (iterator.hasNext())
                {
                    if (!flag)
                    {
                        buffer.append("CALL drop_column('").append(stmt.tableName).append("', '");
                        flag = true;
                    }

                    // Each name is written with a leading comma; substring(1) below removes the
                    // first one, so the list has commas only between names.
                    columns.append(',').append(iterator.next());
                }
                // Once a procedure call was written the method returns here, so the constraint
                // list of this item is not formatted in the procedure path.
                if (flag)
                {
                    this.buffer.append(columns.substring(1)).append("')");
                    return;
                }
            } else
            {
                // Every dropped column adds its own DROP COLUMN clause to one statement, as in
                // ALTER TABLE T DROP COLUMN A DROP COLUMN B.
                if (iterator.hasNext())
                {
                    buffer.append("ALTER TABLE ");
                    buffer.append(stmt.tableName);
                    while (iterator.hasNext())
                    {
                        buffer.append(" DROP COLUMN ");
                        buffer.append(iterator.next());
                    }
                    // The table is recorded so afterFormat (or formatIfStmt inside a procedure)
                    // appends the admin_cmd REORG call for it.
                    setReorgTable(stmt.tableName);
                }
            }
            iterator = dropColumnDefItem.constraintItemList.iterator();
            if (iterator.hasNext())
            {
                // A second statement follows the column drop, so a separator goes between them:
                // the split marker when isInsertSplitTag() reports it, which handleSplitInIfStmt
                // later turns into a new EXECUTE IMMEDIATE step, otherwise a semicolon and line
                // break.
                if (isDropColumn)
                {
                    if (isInsertSplitTag())
                    {
                        buffer.append("~9^Nz");
                    } else
                    {
                        buffer.append(";\r\n");
                    }
                }
                buffer.append("ALTER TABLE ");
                buffer.append(stmt.tableName);
                // Constraint entries are plain name strings, each getting its own DROP CONSTRAINT
                // clause in one statement.
                while (iterator.hasNext())
                {
                    buffer.append(" DROP CONSTRAINT ");
                    String columnDef = (String) iterator.next();
                    buffer.append(columnDef);
                }
            }
        } else if ((stmt.item instanceof SqlAlterTableAlterColumnItem))
        {
            // modify_column receives the table name, the column name twice and the DB2 type text;
            // for a column C changed to VARCHAR(20) on T the call starts CALL
            // modify_column('T','C','C','VARCHAR (20)...').
            if (useProcedure)
            {
                SqlAlterTableAlterColumnItem alterColumnDefItem = (SqlAlterTableAlterColumnItem) stmt.item;
                SqlColumnDef column = alterColumnDefItem.columnDef;
                buffer.append("CALL modify_column('")
                        .append(stmt.tableName).append("',");
                buffer.append("'").append(column.name).append("','")
                        .append(column.name).append("','");
                // The type is written into a fresh builder so handleComma sees only the type text,
                // from position 0; the caller's builder is then restored, and it must be, since
                // every later append goes to this.buffer.
                StringBuilder oldBuffer = this.buffer;
                this.buffer = new StringBuilder();
                formatAlterColumnType(alterColumnDefItem.columnDef);
                handleComma(this.buffer, 0);
                oldBuffer.append(this.buffer);
                this.buffer = oldBuffer;
                this.buffer.append("')");
            } else
            {
                // The plain path hands the change to formatAlterColumnDef, which may write several
                // separate ALTER TABLE statements for one column.
                SqlAlterTableAlterColumnItem alterColumnDefItem = (SqlAlterTableAlterColumnItem) stmt.item;
                String alterTable = new StringBuilder().append("ALTER TABLE ").append(stmt.tableName).toString();
                formatAlterColumnDef(alterTable, alterColumnDefItem.columnDef, stmt.tableName);
            }
        } else if ((stmt.item instanceof SqlAlterTableAddItem))
        {
            if (useProcedure)
            {
                SqlAlterTableAddItem addColumnDefItem = (SqlAlterTableAddItem) stmt.item;
                iterator = addColumnDefItem.columnDefItemList.iterator();
                // With no column definitions only the ALTER TABLE ... ADD prefix is written, and
                // the constraint loop below supplies the rest of the statement.
                if (addColumnDefItem.columnDefItemList.size() == 0)
                {
                    buffer.append("ALTER TABLE ");
                    buffer.append(stmt.tableName);
                    buffer.append(" ADD ");
                }
                // Only the first column definition becomes an add_column call; its type text goes
                // through the same scratch-builder and handleComma step as modify_column.
                if (iterator.hasNext())
                {
                    SqlColumnDef columnDef = (SqlColumnDef) iterator.next();
                    buffer.append("CALL add_column(");
                    buffer.append("'").append(stmt.tableName).append("', ");
                    buffer.append("'").append(columnDef.name).append("', '");
                    StringBuilder oldBuffer = this.buffer;
                    this.buffer = new StringBuilder();
                    formatAlterColumnType(columnDef);
                    handleComma(this.buffer, 0);
                    oldBuffer.append(this.buffer);
                    this.buffer = oldBuffer;
                    this.buffer.append("')");
                }
                iterator = addColumnDefItem.constraintItemList.iterator();
                while (iterator.hasNext())
                {
                    SqlTableConstraint constraint = (SqlTableConstraint) iterator.next();
                    formatTableConstraint(constraint);
                }
            } else
            {
                // Each column gets its own ADD clause in one statement, for example ALTER TABLE T
                // ADD A INT ADD B VARCHAR (10).
                buffer.append("ALTER TABLE ");
                buffer.append(stmt.tableName);
                SqlAlterTableAddItem addColumnDefItem = (SqlAlterTableAddItem) stmt.item;
                iterator = addColumnDefItem.columnDefItemList.iterator();
                boolean isAddColumn = iterator.hasNext();
                while (iterator.hasNext())
                {
                    buffer.append(" ADD ");
                    SqlColumnDef columnDef = (SqlColumnDef) iterator.next();
                    formatColumnDef(columnDef);
                }
                iterator = addColumnDefItem.constraintItemList.iterator();
                while (iterator.hasNext())
                {
                    // ADD precedes constraints only when no column was added; after added columns,
                    // the constraint text from formatTableConstraint follows the last column
                    // definition directly.
                    if (!isAddColumn)
                        buffer.append(" ADD ");
                    SqlTableConstraint constraint = (SqlTableConstraint) iterator.next();
                    formatTableConstraint(constraint);
                }
            }
        } else if ((stmt.item instanceof SqlAlterTableAddDefaultItem))
        {
            // Default changes write ALTER COLUMN ... SET DEFAULT with the value formatted by
            // formatExpr; the procedure switch has no effect here.
            buffer.append("ALTER TABLE ");
            buffer.append(stmt.tableName);
            SqlAlterTableAddDefaultItem addDefaultItem = (SqlAlterTableAddDefaultItem) stmt.item;
            buffer.append(" ALTER COLUMN ");
            buffer.append(addDefaultItem.columnName);
            buffer.append(" SET DEFAULT ");
            formatExpr(addDefaultItem.value);
        } else if ((stmt.item instanceof SqlAlterTableDropDefaultItem))
        {
            buffer.append("ALTER TABLE ");
            buffer.append(stmt.tableName);
            SqlAlterTableDropDefaultItem dropDefaultItem = (SqlAlterTableDropDefaultItem) stmt.item;
            buffer.append(" ALTER COLUMN ");
            buffer.append(dropDefaultItem.columnName);
            buffer.append(" DROP DEFAULT");
        } else
        {
            throw new FormaterException("not support statement:" + stmt.item.toString());
        }
    }

    /**
     * Reads the KSqlUtil switch that picks the procedure path of formatAlterTableStmtOld;
     * subclasses can override it to choose differently.
     */
    protected boolean isAlterTableWithProcedure()
    {
        return KSqlUtil.isAlterTableWithProcedureInDB2();
    }

    /**
     * Several items produce one call whose second argument is a quoted list of parenthesised
     * actions. For example, adding A with type text INT and dropping B on table T gives call
     * xalter_table('T', '(add__column(A;INT)), (drop_column(B))').
     */
    protected void formatAlterTableStmt(SqlAlterTableStmt stmt)
            throws FormaterException
    {
        // A null or single-item list keeps the single-item formatting, including its procedure
        // switch.
        if ((stmt.items == null) || (stmt.items.size() <= 1))
        {
            formatAlterTableStmtOld(stmt, isAlterTableWithProcedure());
            return;
        }
        // several items are combined into one call of the xalter_table procedure
        Iterator itemsIterator = stmt.items.iterator();
        Iterator iterator = null;
        boolean flag = false;

        StringBuilder sb = new StringBuilder();
        // flag opens the call before the first item and writes '), (' before each later one, so
        // every item ends up as one parenthesised entry.
        while (itemsIterator.hasNext())
        {
            if (!flag)
                sb.append("call xalter_table('").append(stmt.tableName).append("', '(");
            else
                sb.append("), (");
            Object obj = itemsIterator.next();
            if ((obj instanceof SqlAlterTableAddItem))
            {
                SqlAlterTableAddItem addColumnDefItem = (SqlAlterTableAddItem) obj;
                iterator = addColumnDefItem.columnDefItemList.iterator();
                // An add item without column definitions writes only ADD, leaving its constraint
                // text to complete the entry.
                if (addColumnDefItem.columnDefItemList.size() == 0)
                {
                    sb.append(" ADD ");
                }
                boolean addItemFlag = false;
                while (iterator.hasNext())
                {
                    // Several columns in one add item become separate entries, for example
                    // add__column(A;INT)), (add__column(B;SMALLINT).
                    if (addItemFlag)
                    {
                        sb.append("), (add__column(");
                    } else
                    {
                        sb.append("add__column(");
                    }

                    SqlColumnDef columnDef = (SqlColumnDef) iterator.next();
                    sb.append(columnDef.name);
                    sb.append(";");
                    // Each type is formatted in a swapped-in builder, passed through handleComma
                    // and copied into sb; restoring this.buffer keeps later output in the caller's
                    // builder.
                    StringBuilder oldBuffer = this.buffer;
                    this.buffer = new StringBuilder();
                    formatAlterColumnType(columnDef);
                    handleComma(this.buffer, 0);
                    sb.append(this.buffer);
                    this.buffer = oldBuffer;
                    sb.append(")");
                    addItemFlag = true;
                }
                iterator = addColumnDefItem.constraintItemList.iterator();
                addItemFlag = false;
                while (iterator.hasNext())
                {
                    SqlTableConstraint constraint = (SqlTableConstraint) iterator.next();
                    // Constraint text is produced by formatTableConstraint in a scratch builder
                    // and copied into sb without quote doubling.
                    StringBuilder oldBuffer = this.buffer;
                    this.buffer = new StringBuilder();
                    formatTableConstraint(constraint);
                    sb.append(this.buffer);
                    this.buffer = oldBuffer;
                }
            } else if ((obj instanceof SqlAlterTableDropItem))
            {
                SqlAlterTableDropItem dropColumnDefItem = (SqlAlterTableDropItem) obj;
                iterator = dropColumnDefItem.columnDefItemList.iterator();
                boolean dropItemFlag = false;
                // Dropped columns become one drop_column(name) entry each, split into separate
                // entries in the same way as added columns.
                while (iterator.hasNext())
                {
                    if (dropItemFlag)
                    {
                        sb.append("), (drop_column(");
                    } else
                    {
                        sb.append("drop_column(");
                    }
                    String columnDef = (String) iterator.next();
                    sb.append(columnDef);
                    sb.append(")");
                    dropItemFlag = true;
                }
                iterator = dropColumnDefItem.constraintItemList.iterator();
                dropItemFlag = false;
                // Dropped constraints share one DROP CONSTRAINT clause with their names separated
                // by commas.
                while (iterator.hasNext())
                {
                    if (dropItemFlag)
                    {
                        sb.append(", ");
                    } else
                    {
                        sb.append(" DROP CONSTRAINT ");
                    }
                    String columnDef = (String) iterator.next();
                    sb.append(columnDef);
                    dropItemFlag = true;
                }
            } else if ((obj instanceof SqlAlterTableAlterColumnItem))
            {
                SqlAlterTableAlterColumnItem alterColumnDefItem = (SqlAlterTableAlterColumnItem) obj;
                // A changed column is written as modi_column(name;type), the same name;type layout
                // that add__column uses.
                sb.append("modi_column(");
                SqlColumnDef column = alterColumnDefItem.columnDef;
                sb.append(column.name);
                sb.append(";");
                StringBuilder oldBuffer = this.buffer;
                this.buffer = new StringBuilder();
                formatAlterColumnType(alterColumnDefItem.columnDef);
                handleComma(this.buffer, 0);
                sb.append(this.buffer);
                this.buffer = oldBuffer;
                sb.append(")");
            } else if ((obj instanceof SqlAlterTableAddDefaultItem))
            {
                SqlAlterTableAddDefaultItem addDefaultItem = (SqlAlterTableAddDefaultItem) obj;
                sb.append(" ALTER COLUMN ");
                sb.append(addDefaultItem.columnName);
                sb.append(" SET DEFAULT ");
                StringBuilder oldBuffer = this.buffer;
                this.buffer = new StringBuilder();
                formatExpr(addDefaultItem.value);
                // The default value sits inside the quoted procedure argument, so its single
                // quotes are doubled: a default of 'N' is written ''N''.
                sb.append(this.buffer.toString().replaceAll("'", "''"));
                this.buffer = oldBuffer;
            } else if ((obj instanceof SqlAlterTableDropDefaultItem))
            {
                SqlAlterTableDropDefaultItem dropDefaultItem = (SqlAlterTableDropDefaultItem) obj;
                sb.append(" ALTER COLUMN ");
                sb.append(dropDefaultItem.columnName);
                sb.append(" DROP DEFAULT ");
            } else
            {
                throw new FormaterException("not support statement:" + stmt);
            }
            flag = true;
        }

        // flag is true once any item has been processed; only then is sb copied and the quoted
        // argument closed.
        if (flag)
        {
            buffer.append(sb);
            buffer.append(")'");
        }

        buffer.append(")");
    }


    /**
     * The GZT test uses startsWith and is case-sensitive, so a name such as gzt_x is created as an
     * ordinary table.
     */
    protected void formatCreateTableStmt(SqlCreateTableStmt stmt)
            throws FormaterException
    {
        // GZT tables become declared global temporary tables
        if (stmt.name.startsWith("GZT"))
            formatDeclareGlobalTemporaryTable(stmt);
        else
            formatCommonTable(stmt);
    }


    /**
     * Writes CREATE TABLE with the column definitions and constraints in one parenthesised list,
     * then an optional IN tablespace clause.
     */
    protected void formatCommonTable(SqlCreateTableStmt stmt) throws FormaterException
    {
        validateCreateTableStmt(stmt);
        buffer.append("CREATE TABLE ");
        buffer.append(stmt.name);
        buffer.append(" (");
        boolean flag = false;
        Iterator iterator = stmt.columnList.iterator();
        while (iterator.hasNext())
        {
            if (flag)
                buffer.append(", ");
            SqlColumnDef column = (SqlColumnDef) iterator.next();
            formatColumnDef(column);
            flag = true;
        }
        // formatTableConstraintList puts ', ' before each constraint, since they follow the column
        // definitions in the same list.
        formatTableConstraintList(stmt.constraintList);
        buffer.append(")");

        String ts = null;
        // For names UUTN classifies as temporary, the temp tablespace from options takes
        // precedence; when options is null or gives no tablespace, the statement's own tableSpace
        // is used.
        if(UUTN.isTempTable(stmt.name)){
            if(options != null){
                ts = options.getTempTableSpace();
            }

        }
        if(ts == null){
            ts = stmt.tableSpace;
        }

        formatTableSpace(ts);
    }

    /**
     * Same column and constraint list as formatCommonTable, written as DECLARE GLOBAL TEMPORARY
     * TABLE and without a tablespace clause.
     */
    private void formatDeclareGlobalTemporaryTable(SqlCreateTableStmt stmt)
            throws FormaterException
    {
        validateCreateTableStmt(stmt);
        buffer.append("DECLARE GLOBAL TEMPORARY TABLE");
        buffer.append(" ").append(stmt.name);
        buffer.append(" (");
        boolean flag = false;
        Iterator iterator = stmt.columnList.iterator();
        while (iterator.hasNext())
        {
            if (flag)
                buffer.append(", ");
            SqlColumnDef column = (SqlColumnDef) iterator.next();
            formatColumnDef(column);
            flag = true;
        }
        formatTableConstraintList(stmt.constraintList);
        buffer.append(")");
    }

    /**
     * Writes only the DB2 type and attributes of a column, without its name, for procedure
     * arguments. TINYINT maps to SMALLINT, DATETIME to TIMESTAMP, NVARCHAR to VARGRAPHIC, NCHAR to
     * GRAPHIC, NCLOB to CLOB, BINARY and VARBINARY to VARCHAR ... FOR BIT DATA; unknown names pass
     * through. DECIMAL with precision 18 and scale 2 gives DECIMAL (18, 2).
     */
    protected void formatAlterColumnType(SqlColumnDef column)
            throws FormaterException
    {
        if (column.dataType.equalsIgnoreCase("DECIMAL"))
        {
            buffer.append("DECIMAL (");
            buffer.append(column.precision);
            buffer.append(", ");
            buffer.append(column.scale);
            buffer.append(")");
        } else if (column.dataType.equalsIgnoreCase("TINYINT"))
        {
            buffer.append("SMALLINT");
        } else if (column.dataType.equalsIgnoreCase("DATETIME"))
        {
            buffer.append("TIMESTAMP");
        } else if (column.dataType.equalsIgnoreCase("VARCHAR"))
        {
            buffer.append("VARCHAR (");
            buffer.append(column.length);
            buffer.append(")");
        } else if (column.dataType.equalsIgnoreCase("NVARCHAR"))
        {
            buffer.append("VARGRAPHIC (");
            buffer.append(column.length);
            buffer.append(")");
        } else if (column.dataType.equalsIgnoreCase("CHAR"))
        {
            buffer.append("CHAR (");
            buffer.append(column.length);
            buffer.append(")");
        } else if (column.dataType.equalsIgnoreCase("NCHAR"))
        {
            buffer.append("GRAPHIC (");
            buffer.append(column.length);
            buffer.append(")");
        } else if (column.dataType.equalsIgnoreCase("CLOB"))
        {
            buffer.append("CLOB (");
            buffer.append(column.length);
            buffer.append(")");
        } else if (column.dataType.equalsIgnoreCase("NCLOB"))
        {
            buffer.append("CLOB (");
            buffer.append(column.length);
            buffer.append(")");
        } else if (column.dataType.equalsIgnoreCase("BINARY"))
        {
            buffer.append("VARCHAR (");
            buffer.append(column.length);
            buffer.append(") FOR BIT DATA");
        } else if (column.dataType.equalsIgnoreCase("BLOB"))
        {
            buffer.append("BLOB (");
            buffer.append(column.length);
            buffer.append(")");
        } else if (column.dataType.equalsIgnoreCase("VARBINARY"))
        {
            buffer.append("VARCHAR (");
            buffer.append(column.length);
            buffer.append(") FOR BIT DATA");
        } else
        {
            buffer.append(column.dataType);
        }
        // Only allowNull equal to Boolean.FALSE adds NOT NULL; TRUE and null write nothing, so the
        // column keeps DB2's nullable default.
        if ((column.allowNull != null) && (column.allowNull == Boolean.TRUE))
        {
            DisCardUtil.discard();
        } else if ((column.allowNull != null) && (column.allowNull == Boolean.FALSE))
        {
            buffer.append(" NOT NULL");
        } else
        {
            DisCardUtil.discard();
        }
        // The default value is formatted through formatExpr, so function defaults get the same
        // mapping as in queries.
        if (column.defaultValueExpr != null)
        {
            buffer.append(" DEFAULT ");
            formatExpr(column.defaultValueExpr);
        }
        // A named constraint is checked by validConstraintName before being written; PRIMARY KEY,
        // UNIQUE and CHECK then follow in that order.
        if ((column.containtName != null) && (column.containtName.length() != 0))
        {
            validConstraintName(column.containtName);
            buffer.append(" CONSTRAINT ");
            buffer.append(column.containtName);
        }
        if (column.isPrimaryKey)
            buffer.append(" PRIMARY KEY");
        if (column.isUnique)
            buffer.append(" UNIQUE");
        if (column.checkExpr != null)
        {
            buffer.append(" CHECK (");
            formatExpr(column.checkExpr);
            buffer.append(")");
        }
    }

	/**
	 * Splits one column change into separate ALTER TABLE statements, one for each of data type,
	 * nullability, default and added constraints. isMultiClause records that a statement has been
	 * written, so separators go only between statements. Changing VARCHAR length to 50 and setting
	 * NOT NULL on column C gives ALTER TABLE T ALTER COLUMN C SET DATA TYPE VARCHAR (50), a
	 * separator, then ALTER TABLE T ALTER COLUMN C SET NOT NULL.
	 */
	protected void formatAlterColumnDef(String alterTable, SqlColumnDef column, String tableName)
			throws FormaterException {
		boolean isMultiClause = false;

		// A null dataType means the type is unchanged, so no SET DATA TYPE statement is written.
		if (column.dataType != null) {
			isMultiClause = true;
			buffer.append(alterTable);
			buffer.append(" ALTER COLUMN ");
			buffer.append(column.name);
			buffer.append(" ");
			buffer.append("SET DATA TYPE ");
			if (column.dataType.equalsIgnoreCase("DECIMAL")) {
				buffer.append("DECIMAL (");
				buffer.append(column.precision);
				buffer.append(", ");
				buffer.append(column.scale);
				buffer.append(")");
			} else if (column.dataType.equalsIgnoreCase("TINYINT"))
				buffer.append("SMALLINT");
			else if (column.dataType.equalsIgnoreCase("DATETIME"))
				buffer.append("TIMESTAMP");
			else if (column.dataType.equalsIgnoreCase("VARCHAR")) {
				buffer.append("VARCHAR (");
				buffer.append(column.length);
				buffer.append(")");
			} else if (column.dataType.equalsIgnoreCase("NVARCHAR")) {
				buffer.append("VARGRAPHIC (");
				buffer.append(column.length);
				buffer.append(")");
			} else if (column.dataType.equalsIgnoreCase("CHAR")) {
				buffer.append("CHAR (");
				buffer.append(column.length);
				buffer.append(")");
			} else if (column.dataType.equalsIgnoreCase("NCHAR")) {
				buffer.append("GRAPHIC (");
				buffer.append(column.length);
				buffer.append(")");
			} else if (column.dataType.equalsIgnoreCase("CLOB")) {
				buffer.append("CLOB (");
				buffer.append(column.length);
				buffer.append(")");
			} else if (column.dataType.equalsIgnoreCase("NCLOB")) {
				buffer.append("CLOB (");
				buffer.append(column.length);
				buffer.append(")");
			} else if (column.dataType.equalsIgnoreCase("BINARY")) {
				buffer.append("VARCHAR (");
				buffer.append(column.length);
				buffer.append(") FOR BIT DATA");
			} else if (column.dataType.equalsIgnoreCase("BLOB")) {
				buffer.append("BLOB (");
				buffer.append(column.length);
				buffer.append(")");
			} else if (column.dataType.equalsIgnoreCase("VARBINARY")) {
				buffer.append("VARCHAR (");
				buffer.append(column.length);
				buffer.append(") FOR BIT DATA");
			} else {
				buffer.append(column.dataType);
			}
			// Type changes record the table so a REORG call follows the script.
			setReorgTable(tableName);
		}
		// Nullability is touched only when allowNull is set; null leaves it as it is.
		if (column.allowNull != null) {
			if (column.allowNull == Boolean.TRUE) {
				// Primary-key columns do not get DROP NOT NULL even when allowNull is TRUE.
				if (!column.isPrimaryKey) {
					if (isMultiClause) {
						// Separator: the split marker when isInsertSplitTag() reports it, which
						// handleSplitInIfStmt turns into a new EXECUTE IMMEDIATE step, otherwise a
						// semicolon and line break. The same choice is made before every later
						// statement in this method.
						if (isInsertSplitTag())
							buffer.append("~9^Nz");
						else {
							buffer.append(";\r\n");
						}
					} else
						isMultiClause = true;
					buffer.append(alterTable);
					buffer.append(" ALTER COLUMN ");
					buffer.append(column.name);
					buffer.append(" ");
					buffer.append("DROP NOT NULL");
					setReorgTable(tableName);
				}
			} else {
				if (isMultiClause) {
					if (isInsertSplitTag())
						buffer.append("~9^Nz");
					else {
						buffer.append(";\r\n");
					}
				} else
					isMultiClause = true;
				buffer.append(alterTable);
				buffer.append(" ALTER COLUMN ");
				buffer.append(column.name);
				buffer.append(" ");
				buffer.append("SET NOT NULL");
				// Setting NOT NULL records the table for REORG just like a type change.
				setReorgTable(tableName);
			}
		}
		// The default gets its own statement, ALTER COLUMN name SET DEFAULT value, with the value
		// written by formatExpr.
		if (column.defaultValueExpr != null) {
			if (isMultiClause) {
				if (isInsertSplitTag())
					buffer.append("~9^Nz");
				else {
					buffer.append(";\r\n");
				}
			} else
				isMultiClause = true;
			buffer.append(alterTable);
			buffer.append(" ALTER COLUMN ");
			buffer.append(column.name);
			buffer.append(" ");
			buffer.append(" SET DEFAULT ");
			formatExpr(column.defaultValueExpr);
		}

		// Set once "ALTER TABLE ... ADD CONSTRAINT name" has been opened. The first of PRIMARY KEY,
		// UNIQUE and CHECK then follows it directly, without a separator or the ALTER TABLE ... ADD prefix.
		boolean isAdd = false;
		// The constraint name opens ALTER TABLE ... ADD CONSTRAINT name and leaves the statement
		// open for the constraint type that follows.
		if ((column.containtName != null) && (column.containtName.length() != 0)) {
			validConstraintName(column.containtName);
			if (isMultiClause) {
				if (isInsertSplitTag())
					buffer.append("~9^Nz");
				else {
					buffer.append(";\r\n");
				}
			} else
				isMultiClause = true;
			buffer.append(alterTable);
			buffer.append(" ADD");
			isAdd = true;
			buffer.append(" CONSTRAINT ");
			buffer.append(column.containtName);
		}
		// After an opened constraint name, PRIMARY KEY (col) completes that statement; otherwise
		// it starts a new ALTER TABLE ... ADD statement. Clearing isAdd makes UNIQUE and CHECK
		// start their own statements: name CK1 with primary key and unique gives ALTER TABLE T ADD
		// CONSTRAINT CK1 PRIMARY KEY (C), a separator, then ALTER TABLE T ADD UNIQUE(C).
		if (column.isPrimaryKey) {
			if (isMultiClause && !isAdd) {
				if (isInsertSplitTag())
					buffer.append("~9^Nz");
				else {
					buffer.append(";\r\n");
				}
			} else
				isMultiClause = true;
			if (!isAdd) {
				buffer.append(alterTable);
				buffer.append(" ADD");
			}
			isAdd = false;
			buffer.append(" PRIMARY KEY (");
			buffer.append(column.name);
			buffer.append(")");
		}
		// UNIQUE attaches to an opened constraint name only when no PRIMARY KEY came first, since
		// that step clears isAdd.
		if (column.isUnique) {
			if (isMultiClause && !isAdd) {
				if (isInsertSplitTag())
					buffer.append("~9^Nz");
				else {
					buffer.append(";\r\n");
				}
			} else
				isMultiClause = true;
			if (!isAdd) {
				buffer.append(alterTable);
				buffer.append(" ADD");
			}
			isAdd = false;
			buffer.append(" UNIQUE(");
			buffer.append(column.name);
			buffer.append(")");
		}
		// CHECK is the last clause, so isAdd is left as it is; the check expression is written by
		// formatExpr.
		if (column.checkExpr != null) {
			if (isMultiClause && !isAdd) {
				if (isInsertSplitTag())
					buffer.append("~9^Nz");
				else {
					buffer.append(";\r\n");
				}
			} else
				isMultiClause = true;
			if (!isAdd) {
				buffer.append(alterTable);
				buffer.append(" ADD");
			}
			buffer.append(" CHECK (");
			formatExpr(column.checkExpr);
			buffer.append(")");
		}
	}

	/**
	 * Writes a full column definition for CREATE TABLE and ALTER TABLE ADD: name, DB2 type with
	 * the same mapping as formatAlterColumnType, then NOT NULL, DEFAULT, named constraint, PRIMARY
	 * KEY, UNIQUE and CHECK in that order.
	 */
	@Override
	protected void formatColumnDef(SqlColumnDef column) throws FormaterException {
		buffer.append(column.name);
		buffer.append(" ");
		if (column.dataType.equalsIgnoreCase("DECIMAL")) {
			buffer.append("DECIMAL (");
			buffer.append(column.precision);
			buffer.append(", ");
			buffer.append(column.scale);
			buffer.append(")");
		} else if (column.dataType.equalsIgnoreCase("TINYINT"))
			buffer.append("SMALLINT");
		else if (column.dataType.equalsIgnoreCase("DATETIME"))
			buffer.append("TIMESTAMP");
		else if (column.dataType.equalsIgnoreCase("VARCHAR")) {
			buffer.append("VARCHAR (");
			buffer.append(column.length);
			buffer.append(")");
		} else if (column.dataType.equalsIgnoreCase("NVARCHAR")) {
			buffer.append("VARGRAPHIC (");
			buffer.append(column.length);
			buffer.append(")");
		} else if (column.dataType.equalsIgnoreCase("CHAR")) {
			buffer.append("CHAR (");
			buffer.append(column.length);
			buffer.append(")");
		} else if (column.dataType.equalsIgnoreCase("NCHAR")) {
			buffer.append("GRAPHIC (");
			buffer.append(column.length);
			buffer.append(")");
		} else if (column.dataType.equalsIgnoreCase("CLOB")) {
			buffer.append("CLOB (");
			buffer.append(column.length);
			buffer.append(")");
		} else if (column.dataType.equalsIgnoreCase("NCLOB")) {
			buffer.append("CLOB (");
			buffer.append(column.length);
			buffer.append(")");
		} else if (column.dataType.equalsIgnoreCase("BINARY")) {
			buffer.append("VARCHAR (");
			buffer.append(column.length);
			buffer.append(") FOR BIT DATA");
		} else if (column.dataType.equalsIgnoreCase("BLOB")) {
			buffer.append("BLOB (");
			buffer.append(column.length);
			buffer.append(")");
		} else if (column.dataType.equalsIgnoreCase("VARBINARY")) {
			buffer.append("VARCHAR (");
			buffer.append(column.length);
			buffer.append(") FOR BIT DATA");
		} else if ((column.dataType.equalsIgnoreCase("INT")) && (column.autoIncrement)) {
			buffer.append("INT");
			context.put("Identity", column.name);
		} else {
			buffer.append(column.dataType);
		}

		// Only Boolean.FALSE writes NOT NULL; TRUE and null write nothing, so nullable columns
		// rely on DB2's default.
		if ((column.allowNull != null) && (column.allowNull == Boolean.TRUE)) {
			if (!column.isPrimaryKey)
				DisCardUtil.discard();
		} else if ((column.allowNull != null) && (column.allowNull == Boolean.FALSE))
			buffer.append(" NOT NULL");
		else
			DisCardUtil.discard();
		// The default expression goes through formatExpr, as in formatAlterColumnType.
		if (column.defaultValueExpr != null) {
			buffer.append(" DEFAULT ");
			formatExpr(column.defaultValueExpr);
		}
		// A named constraint is checked by validConstraintName before CONSTRAINT name is written.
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
	 * Rewrites a CONNECT BY query as a DB2 recursive common table expression KSQL_SUB_TABLE. The
	 * anchor selects rows matching START WITH with Level 0; the recursive part joins PRIOR_TAB, a
	 * derived copy of the source, with KSQL_SUB_TABLE on the rewritten CONNECT BY condition and
	 * adds 1 to Level; the outer query reads KSQL_SUB_TABLE with the original WHERE, ORDER BY,
	 * limit and FOR UPDATE. For select list ID, PID, LEVEL the header is WITH KSQL_SUB_TABLE (ID,
	 * PID, Level).
	 */
	protected void formatHierarchicalSelect(SqlSelect select) throws FormaterException {
        buffer.append("WITH KSQL_SUB_TABLE (");
        boolean commaFlag = false;
        int i = 0;
        for (int size = select.selectList.size(); i < size; i++) {
            SqlSelectItem selectItem = (SqlSelectItem) select.selectList.get(i);
            // LEVEL items are skipped because Level is a generated column, appended to the header
            // after the loop.
            if (((selectItem.expr instanceof SqlIdentifierExpr))
                    && (((SqlIdentifierExpr) selectItem.expr).value.equalsIgnoreCase("LEVEL")))
                continue;
            if (commaFlag) {
                buffer.append(", ");
            }
            commaFlag = true;

            // Each CTE column is named by the item's alias or its identifier; an unaliased
            // non-identifier expression has no usable name, so the query is rejected.
            if ((selectItem.alias != null) && (selectItem.alias.length() != 0)) {
                buffer.append(selectItem.alias);
            } else if ((selectItem.expr instanceof SqlIdentifierExpr)) {
                buffer.append(((SqlIdentifierExpr) selectItem.expr).value);
            } else {
                throw new FormaterException("DB2 NOT SUPPORT this HierarchicalQuery.");
            }
        }
        buffer.append(", Level");
        buffer.append(") AS (SELECT ");

        Iterator iterator = select.selectList.iterator();
        boolean flag = false;
        while (iterator.hasNext()) {
            SqlSelectItem item = (SqlSelectItem) iterator.next();

            if (((item.expr instanceof SqlIdentifierExpr))
                    && (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase("LEVEL")))
                continue;
            if (flag) {
                buffer.append(", ");
            }
            // Aliased items are written as expression then upper-cased alias; unaliased ones use
            // formatExpr with appendBrace false, so top-level binary expressions get no outer
            // parentheses.
            if ((item.alias != null) && (item.alias.length() != 0)) {
                formatExpr(item.expr);
                buffer.append(" ");
                buffer.append(item.alias.toUpperCase());
            } else {
                formatExpr(item.expr, false);
            }
            flag = true;
        }

        // 0 is the Level value of the START WITH rows.
        buffer.append(", 0");
        // A select without FROM reads from SYSDUMMY1 in the schema sysSchema("SYSDUMMY1") gives,
        // SYSIBM in this class.
        if (select.tableSource != null) {
            buffer.append(" FROM ");
            formatTableSource(select.tableSource);
        } else {
            buffer.append(" FROM ").append(sysSchema("SYSDUMMY1")).append(".SYSDUMMY1");
        }
        // Without START WITH every row of the source becomes an anchor row.
        if (select.hierarchicalQueryClause.startWithCondition != null) {
            buffer.append(" WHERE ");
            formatExpr(select.hierarchicalQueryClause.startWithCondition);
        }
        buffer.append(" UNION ALL SELECT ");

        flag = false;
        for (i = 0; i < select.selectList.size(); i++) {
            SqlSelectItem selectItem = (SqlSelectItem) select.selectList.get(i);
            if (((selectItem.expr instanceof SqlIdentifierExpr))
                    && (((SqlIdentifierExpr) selectItem.expr).value.equalsIgnoreCase("LEVEL")))
                continue;
            if (flag) {
                buffer.append(", ");
            }
            // The recursive part reads PRIOR_TAB columns by the same names the CTE header uses, so
            // the columns line up position by position.
            buffer.append("PRIOR_TAB.");
            if ((selectItem.alias != null) && (selectItem.alias.length() != 0)) {
                buffer.append(selectItem.alias);
            } else if ((selectItem.expr instanceof SqlIdentifierExpr)) {
                buffer.append(((SqlIdentifierExpr) selectItem.expr).value);
            } else {
                throw new FormaterException("DB2 NOT SUPPORT this HierarchicalQuery");
            }
            flag = true;
        }
        // Each recursion step adds 1 to the Level of the joined KSQL_SUB_TABLE row.
        buffer.append(", KSQL_SUB_TABLE.Level + 1");

        // PRIOR_TAB repeats the original select list and FROM as a derived table, so its columns
        // carry the aliases and names used in the header.
        buffer.append(" FROM (SELECT ");

        iterator = select.selectList.iterator();
        flag = false;
        while (iterator.hasNext()) {
            SqlSelectItem item = (SqlSelectItem) iterator.next();

            if (((item.expr instanceof SqlIdentifierExpr))
                    && (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase("LEVEL")))
                continue;
            if (flag) {
                buffer.append(", ");
            }
            if ((item.alias != null) && (item.alias.length() != 0)) {
                formatExpr(item.expr);
                buffer.append(" ");
                buffer.append(item.alias.toUpperCase());
            } else {
                formatExpr(item.expr, false);
            }
            flag = true;
        }

        if (select.tableSource != null) {
            buffer.append(" FROM ");
            formatTableSource(select.tableSource);
        } else {
            buffer.append(" FROM ").append(sysSchema()).append(".SYSDUMMY1");
        }

        buffer.append(") PRIOR_TAB, KSQL_SUB_TABLE WHERE ");
        // Plain identifiers in the CONNECT BY condition are wrapped with PRIOR_TAB, while PRIOR
        // identifiers stay as they are and print as KSQL_SUB_TABLE columns through
        // formatPriorIdentifierExpr. The rewrite changes the condition nodes of select itself.
        SqlExpr connectBy_expr = replaceHierarchicalQueryClauseConnectByCondition(select.hierarchicalQueryClause.connectByCondition);
        if (connectBy_expr == null) {
            throw new FormaterException("Error");
        }
        formatExpr(connectBy_expr);

        // The outer select lists every original item, LEVEL included, by alias or identifier,
        // reading from the CTE where Level is a real column.
        buffer.append(") SELECT ");
        SqlSelectItem selectItem;
        for (i = 0; i < select.selectList.size(); i++) {
            selectItem = (SqlSelectItem) select.selectList.get(i);
            if (i != 0) {
                buffer.append(", ");
            }
            if ((selectItem.alias != null) && (selectItem.alias.length() != 0)) {
                buffer.append(selectItem.alias);
            } else if ((selectItem.expr instanceof SqlIdentifierExpr)) {
                buffer.append(((SqlIdentifierExpr) selectItem.expr).value);
            } else {
                throw new FormaterException("DB2 NOT SUPPORT this HierarchicalQuery.");
            }
        }

        buffer.append(" FROM KSQL_SUB_TABLE");
        // The original WHERE filters the finished hierarchy; START WITH and CONNECT BY were
        // already applied inside the CTE.
        if (select.condition != null) {
            buffer.append(" WHERE ");
            formatExpr(select.condition);
        }

        // ORDER BY items use the same Chinese-ordering rules as formatSelect, with mode 0 written
        // ASC and any other mode DESC.
        if (select.orderBy.size() != 0) {
            buffer.append(" ORDER BY ");
            boolean commaFlag2 = false;
            iterator = select.orderBy.iterator();
            while (iterator.hasNext()) {
                if (commaFlag2) {
                    buffer.append(", ");
                }
                SqlOrderByItem orderByIterm = (SqlOrderByItem) iterator.next();

                // When chineseOrderByMode is not -1 and KSqlUtil reports ICU enabled, mode 2 wraps
                // the key in COLLATION_KEY_BIT or ICU.SORTKEY with the collation name that matches
                // the chosen function; other modes write the expression unwrapped.
                if ((orderByIterm.chineseOrderByMode != -1) && (KSqlUtil.isICUEnableInDb2())) {
                    if (orderByIterm.chineseOrderByMode == 2) {
                        if (KSqlUtil.isICUinDb2UseCOLLATION_KEY_BIT()) {
                            buffer.append("COLLATION_KEY_BIT (");
                        } else {
                            buffer.append("ICU.SORTKEY(");
                        }
                    }
                    formatExpr(orderByIterm.expr);
                    if (orderByIterm.chineseOrderByMode == 2)
                        if (KSqlUtil.isICUinDb2UseCOLLATION_KEY_BIT())
                            buffer.append(",'UCA500R1_LZH_AN_CX_EX_FX_HX_NX_S3')");
                        else
                            buffer.append(",'LZH_KPINYIN')");
                } else {
                    formatExpr(orderByIterm.expr);
                }

                if (orderByIterm.mode == 0)
                    buffer.append(" ASC");
                else {
                    buffer.append(" DESC");
                }
                commaFlag2 = true;
            }
        }

        // A row count of 1 uses the singular form; 10 gives FETCH FIRST 10 ROWS ONLY.
        if (select.limit != null) {
            if (select.limit.rowCount == 1) {
                buffer.append(" FETCH FIRST 1 ROW ONLY");
            } else {
                buffer.append(" FETCH FIRST ");
                buffer.append(select.limit.rowCount);
                buffer.append(" ROWS ONLY");
            }
        }

        // select for update
        Map optionMap = select.getOptionMapDirect();
        // The FOR UPDATE option is read from the select's option map and applied to the outer
        // query.
        if (optionMap != null && optionMap.containsKey("FOR UPDATE")) {
            buffer.append(" FOR UPDATE");
        }
    }

    /**
     * Rewrites the CONNECT BY condition for the recursive join. Each plain identifier is replaced
     * by a new binary node with the identifier PRIOR_TAB on its left and the original on its
     * right; binary operands and method arguments are rewritten recursively in place; the listed
     * predicate classes raise FormaterException. Other nodes, PRIOR identifiers and literals among
     * them, are returned unchanged.
     */
    private SqlExpr replaceHierarchicalQueryClauseConnectByCondition(SqlExpr expr) throws FormaterException {
        if ((expr instanceof SqlIdentifierExpr)) {
            SqlBinaryOpExpr binaryExpr = new SqlBinaryOpExpr();
            binaryExpr.left = new SqlIdentifierExpr("PRIOR_TAB");
            binaryExpr.operator = 20;
            binaryExpr.right = expr;

            return binaryExpr;
        }if ((expr instanceof SqlBinaryOpExpr)) {
            SqlBinaryOpExpr binaryExpr = (SqlBinaryOpExpr) expr;
            binaryExpr.left = replaceHierarchicalQueryClauseConnectByCondition(binaryExpr.left);
            binaryExpr.right = replaceHierarchicalQueryClauseConnectByCondition(binaryExpr.right);

            return binaryExpr;
        }if ((expr instanceof SqlMethodInvokeExpr)) {

            SqlMethodInvokeExpr methodInvokeExpr = (SqlMethodInvokeExpr) expr;
            // Arguments are replaced inside the method's own parameter list, so the rewritten
            // arguments are what formatExpr later writes.
            for (int i = 0; i < methodInvokeExpr.parameters.size(); i++) {
                SqlExpr pramExpr = replaceHierarchicalQueryClauseConnectByCondition((SqlExpr) methodInvokeExpr.parameters.get(i));
                methodInvokeExpr.parameters.set(i, pramExpr);
            }
        } else {
            // Aggregate, quantified, BETWEEN, CASE, EXISTS, IN and NOT forms are refused rather
            // than rewritten.
            if ((expr instanceof SqlAggregateExpr)) {
                throw new FormaterException("not support expression:" + expr);
            }if ((expr instanceof SqlAllExpr)) {
                throw new FormaterException("not support expression:" + expr);
            }if ((expr instanceof SqlAnyExpr)) {
                throw new FormaterException("not support expression:" + expr);
            }if ((expr instanceof SqlBetweenExpr)) {
                throw new FormaterException("not support expression:" + expr);
            }if ((expr instanceof SqlCaseExpr)) {
                throw new FormaterException("not support expression:" + expr);
            }if ((expr instanceof SqlExistsExpr)) {
                throw new FormaterException("not support expression:" + expr);
            }if ((expr instanceof SqlInListExpr)) {
                throw new FormaterException("not support expression:" + expr);
            }if ((expr instanceof SqlInSubQueryExpr)) {
                throw new FormaterException("not support expression:" + expr);
            }if ((expr instanceof SqlNotExpr)) {
                throw new FormaterException("not support expression:" + expr);
            }if ((expr instanceof SqlSomeExpr)) {
                throw new FormaterException("not support expression:" + expr);
            }
        }
        return expr;
    }
    
    /**
     * A union branch with a limit is wrapped as SELECT * FROM (...) with a generated TS_ alias, so
     * its FETCH FIRST stays inside the derived table; other branches use the superclass handling
     * unchanged.
     */
    @Override
    protected void handleSqlSelectInUnionSelect(SqlSelectBase select) throws FormaterException {
        if ((select instanceof SqlSelect)) {
            if (((SqlSelect) select).limit != null) {
                buffer.append("SELECT * FROM (");
                super.handleSqlSelectInUnionSelect(select);
                buffer.append(") ");
                // getTempName adds the current millisecond time and a seven-digit random number to
                // TS_, so two wrapped branches get different aliases in practice.
                buffer.append(getTempName("TS_"));

                return;
            }
        }

        super.handleSqlSelectInUnionSelect(select);
    }

 
	/**
	 * Plain selects go to formatSelect with the row-number flag; unions are written as left UNION
	 * or UNION ALL right with an optional ORDER BY. hasRowNum reaches only a plain select, not the
	 * branches of a union.
	 */
	protected void formatSelectBase(SqlSelectBase select,boolean hasRowNum) throws FormaterException 
     { 
         if(select instanceof SqlSelect) 
        	 formatSelect((SqlSelect)select,hasRowNum);

         else if(select instanceof SqlUnionSelect) 
         { 
           SqlUnionSelect unionSelect=(SqlUnionSelect)select; 
           // A nested union whose operator differs from this one is parenthesised, so A UNION ALL
           // B on the left of a UNION is written (A UNION ALL B) UNION C and keeps its grouping.
           if((unionSelect.left instanceof SqlUnionSelect) && 
              (((SqlUnionSelect)unionSelect.left).option!=unionSelect.option)) 
           { 
             buffer.append('(');
             formatSelectBase(unionSelect.left);
             buffer.append(')');
           } 
           else 
        	 handleSqlSelectInUnionSelect(unionSelect.left);

           // Only the Union and UnionAll options are accepted; any other option value raises
           // FormaterException.
           if(unionSelect.option==SqlUnionSelect.Union) 
        	 buffer.append(" UNION "); 

           else if(unionSelect.option==SqlUnionSelect.UnionAll) 
        	 buffer.append(" UNION ALL "); 

           else 
        	 throw new FormaterException("Eorr Union Option."); 


           // The right side gets the same parenthesising rule as the left.
           if((unionSelect.right instanceof SqlUnionSelect) && 
              (((SqlUnionSelect)unionSelect.right).option!=unionSelect.option)) 
           { 
        	 buffer.append('(');
        	 formatSelectBase(unionSelect.right);
        	 buffer.append(')');
           } 
           else 
        	 handleSqlSelectInUnionSelect(unionSelect.right);

           // A union without ORDER BY ends here; otherwise the ORDER BY applies to the whole union
           // and uses the Chinese-ordering wrapping of formatSelect.
           if(unionSelect.orderBy.size()==0) 
        	 return; 

           buffer.append(" ORDER BY "); 

           boolean separate=false; 
           for(Iterator iterator=unionSelect.orderBy.iterator();iterator.hasNext();) 
           { 
        	 if(separate) 
        	   buffer.append(", "); 
        		 
        	 //以下代码用于处理中文排序问题
        	 //=============================================
        	 SqlOrderByItem orderByIterm = (SqlOrderByItem)iterator.next();
        	 
     	        if (orderByIterm.chineseOrderByMode != -1 && KSqlUtil.isICUEnableInDb2()) {
     	            if (orderByIterm.chineseOrderByMode == 2) {
     	            	if (KSqlUtil.isICUinDb2UseCOLLATION_KEY_BIT())
     	            	    buffer.append("COLLATION_KEY_BIT (");
     	            	else 
     	            		buffer.append("ICU.SORTKEY(");
     	            }
        	        this.formatExpr(orderByIterm.expr);
        	        
        	        if (orderByIterm.chineseOrderByMode == 2) {
        	        	if (KSqlUtil.isICUinDb2UseCOLLATION_KEY_BIT())
        	        		buffer.append(",'UCA500R1_LZH_AN_CX_EX_FX_HX_NX_S3')");
        	            else 
        	            	buffer.append(",'LZH_KPINYIN')");
        	        } 
        	        
        	 } else {
                 this.formatExpr(orderByIterm.expr);
             }

             if(orderByIterm.mode==0) 
            	 buffer.append(" ASC"); 

             else 
            	 buffer.append(" DESC"); 

             separate=true; 
        	 //=============================================
           } 
           return;
         } 
    } 
      
    /**
     * Formats a select without row numbering.
     */
    @Override
    protected void formatSelect(SqlSelect select) throws FormaterException 
    { 
    	formatSelect(select,false);
    }
    
    /**
     * Writes a DB2 SELECT. An INTO target turns it into CREATE TABLE ... AS (...) WITH NO DATA
     * followed by an INSERT of the same query; CONNECT BY queries go to formatHierarchicalSelect;
     * hasRowNum adds ROW_NUMBER() OVER(ORDER BY ...) AS KSQL_SEQ and drops the outer ORDER BY.
     * KSQL catalog tokens in the select list are translated to DB2 catalog columns and add CREATOR
     * filters to WHERE.
     */
    protected void formatSelect(SqlSelect select,boolean hasRowNum) throws FormaterException
    { 
    	//use schema
    	String schema = "DB2ADMIN";
    	// Schema used in the CREATOR filters for catalog queries: DB2ADMIN unless options supply
    	// one.
    	if (options != null && options.getDbSchema() != null) schema = options.getDbSchema();
    	
    	boolean chineseOrder = false;
    	
    	// SELECT INTO opens CREATE TABLE new_table AS ( here; the closing WITH NO DATA and the
    	// INSERT that copies the rows are written at the end of the method.
    	if(select.into!=null) 
        { 
  	      buffer.append("CREATE TABLE "); 
  	      buffer.append(select.into.new_table); 
  	      buffer.append(" AS ("); 
        } 
    	
        //hierarchical query
        if(select.hierarchicalQueryClause != null) 
      	formatHierarchicalSelect(select); 
        
        else 
        { 
          // Non-hierarchical path: row number, DISTINCT handling, select list, FROM, WHERE, GROUP
          // BY, HAVING, ORDER BY, FETCH FIRST and options, in that order.
          buffer.append("SELECT "); 

          if(hasRowNum) 
          { 
            // The row number uses the select's own ORDER BY items, so KSQL_SEQ follows the
            // requested order: ORDER BY A DESC gives ROW_NUMBER() OVER(ORDER BY A DESC) AS
            // KSQL_SEQ, and no ORDER BY gives ROW_NUMBER() OVER() AS KSQL_SEQ.
            buffer.append("ROW_NUMBER() OVER("); 

            boolean separate=false; 
            for(Iterator iterator=select.orderBy.iterator();iterator.hasNext();) 
            { 
              buffer.append(separate?", ":"ORDER BY "); 
              //以下代码用于处理中文排序问题
              //========================================
              SqlOrderByItem orderByIterm = (SqlOrderByItem)iterator.next();
              
              if (orderByIterm.chineseOrderByMode != -1 && KSqlUtil.isICUEnableInDb2()) {
       	            if (orderByIterm.chineseOrderByMode == 2) {
       	            	if (KSqlUtil.isICUinDb2UseCOLLATION_KEY_BIT())
       	            	    buffer.append("COLLATION_KEY_BIT (");
       	            	else 
       	            		buffer.append("ICU.SORTKEY(");
       	            }
              
               this.formatExpr(orderByIterm.expr);
              
               if (orderByIterm.chineseOrderByMode == 2) {
            	   if (KSqlUtil.isICUinDb2UseCOLLATION_KEY_BIT())
            		   buffer.append(",'UCA500R1_LZH_AN_CX_EX_FX_HX_NX_S3')");
            	   else 
            		   buffer.append(",'LZH_KPINYIN')");
               }      
              } else {
                  this.formatExpr(orderByIterm.expr);
              }
                  
              if(orderByIterm.mode==0) 
                 buffer.append(" ASC"); 

              else 
                 buffer.append(" DESC"); 

              separate=true; 
              //========================================
            } 

            buffer.append(") AS KSQL_SEQ, "); 

            // With DISTINCT the remaining selection moves into a derived table KSQL_V1, closed at
            // the end of the method, so rows are numbered after duplicates are removed; DISTINCT
            // values other than 0 and 1 are rejected.
            if(select.distinct==1) 
               buffer.append(" KSQL_V1.* FROM ( SELECT DISTINCT "); 
            else if(select.distinct==0) 
            { 
            	DisCardUtil.discard();
            }else throw new FormaterException("distinct option not support."); 

          }// end has row num 
          else 
          { 
            if(select.distinct==1) 
            { 
            	// A DISTINCT select for which checkHaveChineseOrderBy reports Chinese ordering is
            	// wrapped as KSQL_V2.* FROM ( SELECT DISTINCT ... ) KSQL_V2, and its ORDER BY is
            	// written outside that derived table.
            	chineseOrder = this.checkHaveChineseOrderBy(select.orderBy);
            	if(chineseOrder) 
            		buffer.append("KSQL_V2.* FROM ( SELECT DISTINCT ");
            	else
            		buffer.append("DISTINCT ");
            }
            else if(select.distinct==0) 
            { 
            	DisCardUtil.discard();
            }else throw new FormaterException("distinct option not support."); 

          }// end does not need row num 

          // The three flags record whether the select list names tokens of the table, index or
          // constraint catalogs; the table and index flags add CREATOR filters to WHERE below.
          boolean separate=false; 
          //标识当前SELECT是否为查询系统表
          boolean sysTableFlag = false;
          boolean sysIndexFlag = false;
          boolean sysConstraintFlag = false;

          for(Iterator iterator=select.selectList.iterator();iterator.hasNext();) 
          { 
            if(separate) 
               buffer.append(", "); 
            SqlSelectItem item=(SqlSelectItem)iterator.next(); 
            
            // An unaliased catalog token gets the token itself as alias, so the result column
            // keeps the KSQL name while the expression is written as the DB2 catalog column: the
            // Token.TABNAME identifier comes out as NAME followed by that token as alias. The
            // alias is set on the select item itself.
            if(item.expr instanceof SqlIdentifierExpr) { 
              if(((SqlIdentifierExpr)item.expr).value.equalsIgnoreCase(Token.KSQL_COL_NAME.value) && item.alias == null) {
            	item.alias = Token.KSQL_COL_NAME.value;
              } else if (((SqlIdentifierExpr)item.expr).value.equalsIgnoreCase(Token.KSQL_COL_TABNAME.value) && item.alias == null) {
            	item.alias = Token.KSQL_COL_TABNAME.value;
              } else if (((SqlIdentifierExpr)item.expr).value.equalsIgnoreCase(Token.KSQL_COL_TYPE.value) && item.alias == null) {
            	item.alias = Token.KSQL_COL_TYPE.value;
              } else if (((SqlIdentifierExpr)item.expr).value.equalsIgnoreCase(Token.KSQL_COL_LENGTH.value) && item.alias == null) {
            	item.alias = Token.KSQL_COL_LENGTH.value;
              } else if (((SqlIdentifierExpr)item.expr).value.equalsIgnoreCase(Token.KSQL_COL_NULLABLE.value) && item.alias == null) {
            	item.alias = Token.KSQL_COL_NULLABLE.value;
              } else if (((SqlIdentifierExpr)item.expr).value.equalsIgnoreCase(Token.KSQL_COL_DEFAULT.value) && item.alias == null) {
            	item.alias = Token.KSQL_COL_DEFAULT.value;
              } else if (((SqlIdentifierExpr)item.expr).value.equalsIgnoreCase(Token.TABNAME.value) && item.alias == null) {
            	item.alias = Token.TABNAME.value;
            	sysTableFlag = true;
              } else if (((SqlIdentifierExpr)item.expr).value.equalsIgnoreCase(Token.KSQL_CREATETIME.value) && item.alias == null) {
            	item.alias = Token.KSQL_CREATETIME.value;
              	sysTableFlag = true;
              } else if (((SqlIdentifierExpr)item.expr).value.equalsIgnoreCase(Token.INDNAME.value) && item.alias == null) {
            	item.alias = Token.INDNAME.value;  
              	sysIndexFlag = true;
              } else if (((SqlIdentifierExpr)item.expr).value.equalsIgnoreCase(Token.KSQL_CONS_NAME.value) && item.alias == null) {
            	item.alias = Token.KSQL_CONS_NAME.value;
              	sysConstraintFlag = true;
              } else if (((SqlIdentifierExpr)item.expr).value.equalsIgnoreCase(Token.KSQL_CONS_TABNAME.value) && item.alias == null) {
            	item.alias = Token.KSQL_CONS_TABNAME.value;
              	sysConstraintFlag = true;
              } else if (((SqlIdentifierExpr)item.expr).value.equalsIgnoreCase(Token.KSQL_CONS_TYPE.value) && item.alias == null) {
            	item.alias = Token.KSQL_CONS_TYPE.value;
              	sysConstraintFlag = true;
              }
            }
            
            // Identifier arguments of aggregates are renamed in place to DB2 catalog columns, so
            // an aggregate over the Token.TABNAME identifier is computed over NAME.
            if(item.expr instanceof SqlAggregateExpr) { 
            	
            	List TparamList = ((SqlAggregateExpr)item.expr).paramList;
                Iterator paramListItor = TparamList.iterator(); 
                while(paramListItor.hasNext()) {
                	SqlExpr param = (SqlExpr) paramListItor.next();  
                  
                  if(param instanceof SqlIdentifierExpr) {
                    if (((SqlIdentifierExpr) param).value.equalsIgnoreCase(Token.KSQL_COL_NAME.value)) {
                    	((SqlIdentifierExpr) param).value = "NAME";
                    } else if (((SqlIdentifierExpr) param).value.equalsIgnoreCase(Token.TABNAME.value)) {
                    	((SqlIdentifierExpr) param).value = "NAME";
                    } else if (((SqlIdentifierExpr) param).value.equalsIgnoreCase(Token.KSQL_CREATETIME.value)) {
                    	((SqlIdentifierExpr) param).value = "CTIME";
                    } else if(((SqlIdentifierExpr)param).value.equalsIgnoreCase(Token.INDNAME.value)) {
                    	((SqlIdentifierExpr) param).value = "NAME";
                    } else if(((SqlIdentifierExpr)param).value.equalsIgnoreCase(Token.KSQL_CONS_NAME.value)) {
                    	((SqlIdentifierExpr) param).value = "NAME";
                    } else if(((SqlIdentifierExpr)param).value.equalsIgnoreCase(Token.KSQL_CONS_TABNAME.value)) {
                    	((SqlIdentifierExpr) param).value = "TBNAME";
                    } else if(((SqlIdentifierExpr)param).value.equalsIgnoreCase(Token.KSQL_CONS_TYPE.value)) {
                    	((SqlIdentifierExpr) param).value = "CONSTRAINTYP";
                    }
                  } 
                }
            }
            // A bare NULL select item is written as a CASE expression that yields NULL, so the
            // column takes its type from the CASE branches; the ELSE literal is not reached
            // because 1 equals 1.
            if(item.expr instanceof SqlNullExpr) 
            { 
               buffer.append("CASE 1 WHEN 1 THEN NULL ELSE 'Stupid DB2!' END"); 

               if(item.alias!=null && item.alias.length()!=0) 
               { 
                 buffer.append(" "); 
                 buffer.append(item.alias.toUpperCase()); 
               } // has alias 
            }else{    
              // With an alias, catalog tokens are written as their DB2 column through a new
              // identifier node, followed by the upper-cased alias.
              if(item.alias!=null && item.alias.length()!=0) 
              {
            	if(item.expr instanceof SqlIdentifierExpr) { 
                  if (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.KSQL_COL_NAME.value)) {
                	  //特殊处理理
                	  SqlIdentifierExpr columnNameExpr = new SqlIdentifierExpr();
                      columnNameExpr.value = "NAME";
                	  this.formatExpr(columnNameExpr);
                  } else if (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.TABNAME.value)) {
                	  SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
                      tableNameExpr.value = "NAME";
                	  this.formatExpr(tableNameExpr);
                  } else if (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.KSQL_CREATETIME.value)) {
                	  SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
                      tableNameExpr.value = "CTIME";
                	  this.formatExpr(tableNameExpr);
                  } else if(((SqlIdentifierExpr)item.expr).value.equalsIgnoreCase(Token.INDNAME.value)) {
                      SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
                      tableNameExpr.value = "NAME";
                      this.formatExpr(tableNameExpr);
                  } else if(((SqlIdentifierExpr)item.expr).value.equalsIgnoreCase(Token.KSQL_CONS_NAME.value)) {
                	  SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
                      tableNameExpr.value = "NAME";
                      this.formatExpr(tableNameExpr);
                  } else if(((SqlIdentifierExpr)item.expr).value.equalsIgnoreCase(Token.KSQL_CONS_TABNAME.value)) {
                	  SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
                      tableNameExpr.value = "TBNAME";
                      this.formatExpr(tableNameExpr);
                  } else if(((SqlIdentifierExpr)item.expr).value.equalsIgnoreCase(Token.KSQL_CONS_TYPE.value)) {
                	  SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
                      tableNameExpr.value = "CONSTRAINTYP";
                      this.formatExpr(tableNameExpr);
                  } else this.formatExpr(item.expr);
            	} else this.formatExpr(item.expr);
            	 
                buffer.append(" "); 
                buffer.append(item.alias.toUpperCase()); 
              } // has alias 
              else 
              {
            	// Without an alias the same token mapping applies with appendBrace false, so a
            	// top-level binary expression gets no outer parentheses.
            	if(item.expr instanceof SqlIdentifierExpr) { 
                  if (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.KSQL_COL_NAME.value)) {
                	  //特殊处理理
                	  SqlIdentifierExpr columnNameExpr = new SqlIdentifierExpr();
                      columnNameExpr.value = "NAME";
                	  this.formatExpr(columnNameExpr,false);
            	  } else if(((SqlIdentifierExpr)item.expr).value.equalsIgnoreCase(Token.TABNAME.value)) {
                      SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
                      tableNameExpr.value = "NAME";
                      this.formatExpr(tableNameExpr,false);
                  } else if(((SqlIdentifierExpr)item.expr).value.equalsIgnoreCase(Token.KSQL_CREATETIME.value)) {
                	  SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
                      tableNameExpr.value = "CTIME";
                      this.formatExpr(tableNameExpr,false);
                  } else if(((SqlIdentifierExpr)item.expr).value.equalsIgnoreCase(Token.INDNAME.value)) {
                      SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
                      tableNameExpr.value = "NAME";
                      this.formatExpr(tableNameExpr,false);
                  } else if(((SqlIdentifierExpr)item.expr).value.equalsIgnoreCase(Token.KSQL_CONS_NAME.value)) {
                	  SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
                      tableNameExpr.value = "NAME";
                      this.formatExpr(tableNameExpr,false);
                  } else if(((SqlIdentifierExpr)item.expr).value.equalsIgnoreCase(Token.KSQL_CONS_TABNAME.value)) {
                	  SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
                      tableNameExpr.value = "TBNAME";
                      this.formatExpr(tableNameExpr,false);
                  } else if(((SqlIdentifierExpr)item.expr).value.equalsIgnoreCase(Token.KSQL_CONS_TYPE.value)) {
                	  SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
                      tableNameExpr.value = "CONSTRAINTYP";
                      this.formatExpr(tableNameExpr,false);
                  } else this.formatExpr(item.expr,false);
            	} else this.formatExpr(item.expr,false);
                        
              } // no alias 
            }

            separate=true; 
          } 


          if(select.into != null) { 
            DisCardUtil.discard();
          } 


          // A select without FROM reads from SYSDUMMY1 in the catalog schema.
          if(select.tableSource!=null) 
          { 
        	buffer.append(" FROM "); 
        	formatTableSource(select.tableSource);
          }else 
          { 
        	buffer.append(" FROM ").append(sysSchema("SYSDUMMY1")).append(".SYSDUMMY1"); 
          } 

          // Catalog queries are scoped to the configured schema: table tokens add CREATOR='schema'
          // AND (TYPE ='T' OR TYPE ='V') AND before the user's condition, index tokens add CREATOR
          // only, constraint tokens add nothing.
          if(select.condition!=null) 
          { 
            buffer.append(" WHERE "); 
            if (sysTableFlag) {
            	buffer.append("CREATOR='").append(schema).append("' AND (TYPE ='T' OR TYPE ='V') AND ");
            } else if(sysIndexFlag){
            	buffer.append("CREATOR='").append(schema).append("' AND ");
            } else if(sysConstraintFlag){
            	DisCardUtil.discard();
            }
            this.formatExpr(select.condition); 
          }
          else if (sysTableFlag) {
        	  buffer.append(" WHERE CREATOR='").append(schema).append("' AND (TYPE='T' OR TYPE='V')");
          } else if(sysIndexFlag){
          	  buffer.append(" WHERE CREATOR='").append(schema).append("'");
          } else if(sysConstraintFlag){
          	DisCardUtil.discard();
          }

          if(select.groupBy.size()!=0) 
          { 
            buffer.append(" GROUP BY "); 
             
            // WITH ROLLUP becomes GROUP BY ROLLUP(...) around the whole grouping list.
            if(select.hasWithRollUp==true) 
              buffer.append("ROLLUP("); 
             
             
            separate=false; 
            for(Iterator iterator=select.groupBy.iterator();iterator.hasNext();) 
            { 
              if(separate) 
                 buffer.append(", "); 
                  
              SqlExpr expr=(SqlExpr)iterator.next(); 
              this.formatExpr(expr); 
               
             separate=true; 
            } 
            
            if(select.hasWithRollUp==true) 
              buffer.append(")"); 
            
          } 

          if(select.having!=null) 
          { 
            buffer.append(" HAVING "); 
            this.formatExpr(select.having); 

          } 
          
          // Closes the KSQL_V2 derived table before ORDER BY, so the ordering is applied by the
          // outer query.
          if (chineseOrder && select.distinct == 1) {
        	  buffer.append(") KSQL_V2");
          }

          // With row numbering the ORDER BY was already used inside OVER(...), so it is not
          // repeated here.
          if(select.orderBy.size()!=0 && hasRowNum==false) 
          { 
            buffer.append(" ORDER BY "); 

            separate=false; 
            for(Iterator iterator=select.orderBy.iterator();iterator.hasNext();) 
            { 
              if(separate) 
                 buffer.append(", "); 
                 
              //以下代码用于处理中文排序问题
              //=========================================
              SqlOrderByItem orderByIterm = (SqlOrderByItem)iterator.next();
              
              if (orderByIterm.chineseOrderByMode != -1 && KSqlUtil.isICUEnableInDb2()) {
       	            if (orderByIterm.chineseOrderByMode == 2) {
       	            	if (KSqlUtil.isICUinDb2UseCOLLATION_KEY_BIT())
       	            	    buffer.append("COLLATION_KEY_BIT (");
       	            	else 
       	            		buffer.append("ICU.SORTKEY(");
       	            }
              
               this.formatExpr(orderByIterm.expr);
              
               if (orderByIterm.chineseOrderByMode == 2) {
            	   if (KSqlUtil.isICUinDb2UseCOLLATION_KEY_BIT())
            		   buffer.append(",'UCA500R1_LZH_AN_CX_EX_FX_HX_NX_S3')");
            	   else 
            		   buffer.append(",'LZH_KPINYIN')");
               }      
              } else {
                  this.formatExpr(orderByIterm.expr);
              }
                  
              if(orderByIterm.mode==0) 
                 buffer.append(" ASC"); 

              else 
                 buffer.append(" DESC");  

              separate=true; 
              //=========================================
            } 
          } 


          // A row count of 1 uses FETCH FIRST 1 ROW ONLY; other counts use the plural ROWS.
          if(select.limit!=null) 
          { 
          if(select.limit.rowCount == 1)
        	  buffer.append(" FETCH FIRST 1 ROW ONLY");
          else{
        	  buffer.append(" FETCH FIRST "); 
        	  buffer.append(select.limit.rowCount); 
        	  buffer.append(" ROWS ONLY");
          	}
          } 

          Map optionMap; 
          if((optionMap=select.getOptionMapDirect())!=null) 
          { 
            if(optionMap.containsKey("FOR UPDATE")) 
            { 
              buffer.append(" FOR UPDATE"); 
            } 

            // The FAST option becomes OPTIMIZE FOR: a missing value or 1 gives OPTIMIZE FOR 1 ROW,
            // and 20 gives OPTIMIZE FOR 20 ROWS.
            if(optionMap.containsKey("FAST")) 
            { 
            	  Integer val=(Integer)optionMap.get("FAST");
            	  if(val==null) 
                  {
            		buffer.append(" OPTIMIZE FOR 1 ROW"); 
                  }
            	  else {
            		  buffer.append(" OPTIMIZE FOR ");
            		  if(val.intValue()==1) 
            			 buffer.append("1 ROW"); 
            		  else{
            			 buffer.append(val); 
            			 buffer.append(" ROWS");
            		  	}
            	  }
               
            } 
          } 

          // Completes the SELECT INTO rewrite: after WITH NO DATA, a clone of the select with into
          // cleared is formatted without row numbering as the source of INSERT INTO new_table.
          // SELECT A INTO T2 FROM T1 gives CREATE TABLE T2 AS (SELECT A FROM T1) WITH NO DATA;
          // then, on a new line, INSERT INTO T2 SELECT A FROM T1;
          if(select.into!=null) 
          { 
        	//insert the data  
            buffer.append(")");
            buffer.append(" WITH NO DATA;\r\n");
            
            SqlSelect select_clone = (SqlSelect)select.clone();
            // The clone's table source is given the original alias, so aliased column references
            // in the copied query still resolve.
            if(select_clone.tableSource != null && select.tableSource != null)
            	select_clone.tableSource.alias = select.tableSource.alias;
            
            // Clearing into on the clone stops the nested formatSelect from opening another CREATE
            // TABLE.
            select_clone.into = null;

            buffer.append("INSERT INTO ");
            buffer.append(select.into.new_table); 
            buffer.append(" "); 
            this.formatSelect(select_clone,false); 
            buffer.append(";");
          } 
          
          // Closes the KSQL_V1 derived table; ORDER BY is not written in this mode, and the limit
          // and options come before this point, so they sit inside the derived table.
          if(hasRowNum==true && select.distinct == 1)  
          { 
        	buffer.append(") KSQL_V1");
          } 

        } 
    }

    
    /**
     * National string literals use DB2's G'' graphic-string prefix; the text between the quotes is
     * written unchanged.
     */
    @Override
    protected void formatNChar(SqlNCharExpr expr) throws FormaterException 
    { 
    	buffer.append("G'"); 
    	buffer.append(expr.text); 
    	buffer.append("'"); 
    }
    
    /**
     * Adds IN tablespace only for a non-null, non-empty name; otherwise nothing is written.
     */
    protected final void formatTableSpace(String tableSpace) 
    { 
      //add tablespace 
      if(tableSpace!=null) 
      { 
        if(tableSpace.length()>0) 
        { 
  	      buffer.append(" IN "); 
  	      buffer.append(tableSpace); 
        } 
      } 

    }

	/**
	 * Writes a table source. The KSQL tokens USERTABLES, USERCOLUMNS, SYSINDEXES and
	 * SYSCONSTRAINTS map to DB2 catalog tables in sysSchema(), GZT tables get the session. prefix,
	 * and aliases are upper-cased. Joins and subqueries are written recursively, and the
	 * subqueries each part collected are added to this source's subQueries list.
	 */
	@Override
	protected void formatTableSource(SqlTableSourceBase tableSource) throws FormaterException {
		if (tableSource instanceof SqlTableSource) {

			SqlTableSource simpleTableSource = (SqlTableSource) tableSource;
			// Token names are matched ignoring case, while the GZT prefix test below is
			// case-sensitive.
			if(simpleTableSource.name.equalsIgnoreCase(Token.USERTABLES.value)){
				buffer.append(sysSchema()).append(".SYSTABLES");
			}
			else if(simpleTableSource.name.equalsIgnoreCase(Token.USERCOLUMNS.value)){
				buffer.append(sysSchema()).append(".SYSCOLUMNS");
			}
			else if(simpleTableSource.name.equalsIgnoreCase(Token.SYSINDEXES.value)){
				buffer.append(sysSchema()).append(".SYSINDEXES");
			}
			else if(simpleTableSource.name.equalsIgnoreCase(Token.SYSCONSTRAINTS.value)){
				// The constraint catalog table name comes from constraintTable(), so a subclass
				// can change it without touching this method.
				buffer.append(sysSchema()).append(".").append(constraintTable());
			}
			else if(simpleTableSource.name.startsWith("GZT")){
				// tables named GZT* are qualified with the session schema
				buffer.append("session.").append(simpleTableSource.name);
			} else {
				buffer.append(simpleTableSource.name);
			}
			if (simpleTableSource.alias != null && simpleTableSource.alias.length() != 0) {
				buffer.append(" ");
				buffer.append(simpleTableSource.alias.toUpperCase());
			}
		} else if (tableSource instanceof SqlJoinedTableSource) {
			SqlJoinedTableSource joinedTable = (SqlJoinedTableSource) tableSource;

			if (joinedTable.joinType == SqlJoinedTableSource.CommaJoin) {
				DisCardUtil.discard();
			}

			formatTableSource(joinedTable.left);
			// The left side's subqueries are added after formatting it, as the right side's are
			// below, so the join node carries those of both sides.
			tableSource.subQueries.addAll(joinedTable.left.subQueries);
			// Comma joins write ', '; an unknown join type raises FormaterException.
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
			tableSource.subQueries.addAll(joinedTable.right.subQueries);
			// ON is written only when the join has a condition, which comma joins normally lack.
			if (joinedTable.condition != null) {
				buffer.append(" ON ");
				formatExpr(joinedTable.condition);
			}
		} else if (tableSource instanceof SqlSubQueryTableSource) {
			// A subquery source is written in parentheses through formatSelectBase, followed by
			// its upper-cased alias when there is one.
			SqlSubQueryTableSource subQueryTableSource = (SqlSubQueryTableSource) tableSource;
			buffer.append("(");
			formatSelectBase(subQueryTableSource.subQuery);
			tableSource.subQueries.addAll(subQueryTableSource.subQuery.subQueries);
			buffer.append(")");
			if (tableSource.alias != null) {
				buffer.append(" ");
				buffer.append(tableSource.alias.toUpperCase());
			}
		} else {
			throw new FormaterException("not support tableSource:" + tableSource);
		}
	}

	@Override
	protected void formatDateTimeExpr(SqlDateTimeExpr expr) throws FormaterException {
		// Every part is written with zero padding below 10: month 3 is written -03 and hour 9 as
		// 09. A time type matching none of the three branches writes an empty quoted string.
		buffer.append("'");
		// date and time
		if(expr.timeType()==SqlDateTimeExpr.TIMESTAMP){
			buffer.append(expr.getYear()<10?"0":"");
			buffer.append(expr.getYear());
			buffer.append(expr.getMonth()<10?"-0":"-");
			buffer.append(expr.getMonth());
			buffer.append(expr.getDate()<10?"-0":"-");
			buffer.append(expr.getDate());
			buffer.append(expr.getHour()<10?" 0":" ");
			buffer.append(expr.getHour());
			buffer.append(expr.getMinute()<10?":0":":");
			buffer.append(expr.getMinute());
			buffer.append(expr.getSecond()<10?":0":":");
			buffer.append(expr.getSecond());
		}
		// date only, written with midnight as time
		else if(expr.timeType()==SqlDateTimeExpr.DATE){
			buffer.append(expr.getYear()<10?"0":"");
			buffer.append(expr.getYear());
			buffer.append(expr.getMonth()<10?"-0":"-");
			buffer.append(expr.getMonth());
			buffer.append(expr.getDate()<10?"-0":"-");
			buffer.append(expr.getDate());
			buffer.append(" 00:00:00");
		}
		// time only
		else if(expr.timeType()==SqlDateTimeExpr.TIME){
			buffer.append(expr.getHour()<10?"0":"");
			buffer.append(expr.getHour());
			buffer.append(expr.getMinute()<10?":0":":");
			buffer.append(expr.getMinute());
			buffer.append(expr.getSecond()<10?":0":":");
			buffer.append(expr.getSecond());
		}
		buffer.append("'");
	}	

	/**
	 * Formats KSQL expressions as DB2 SQL.
	 */
    @Override
    protected void formatMethodInvokeExpr(SqlMethodInvokeExpr expr) throws FormaterException {
        // Maps KSQL function calls to DB2 by their upper-cased name. Each known name checks its
        // argument count and raises FormaterException on a mismatch; unknown names go to
        // formeatUnkownMethodInvokeExpr. An owner, when present, is written first followed by a
        // dot.
        if(expr.owner != null) {
            formatExpr(expr.owner);
            buffer.append('.');
        }
        // Locale.ENGLISH keeps upper-casing independent of the default locale, so a name like asin
        // becomes ASIN under every locale, including ones with special casing rules for i.
        String methodName = expr.methodName.toUpperCase(Locale.ENGLISH);
        if(methodName.compareTo("ABS")==0) {
            if(expr.parameters.size() == 1) {
                buffer.append("ABS(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");
            } else {
                throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
            }
        } else if(methodName.compareTo("ACOS")==0) {
            if(expr.parameters.size() == 1) {
                buffer.append("ACOS(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");
            } else {
                throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
            }
        } else if(methodName.compareTo("ASIN")==0) {
            if(expr.parameters.size() == 1) {
                buffer.append("ASIN(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");
            } else {
                throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
            }
        } else if(methodName.compareTo("ATAN")==0) {
            if(expr.parameters.size() == 1) {
                buffer.append("ATAN(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");
            } else {
                throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
            }
        } else if(methodName.compareTo("ATN2")==0) {
            // ATN2 swaps its arguments: ATN2(a, b) is written ATAN2(b, a).
            if(expr.parameters.size() == 2) {
                buffer.append("ATAN2(");
                formatExpr((SqlExpr) expr.parameters.get(1));
                buffer.append(", ");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");
            } else {
                throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
            }
        } else if(methodName.compareTo("CEILING")==0) {
            if(expr.parameters.size() == 1) {
                buffer.append("CEILING(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");
            } else {
                throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
            }
        } else if(methodName.compareTo("COS")==0) {
            if(expr.parameters.size() == 1) {
                buffer.append("COS(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");
            } else {
                throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
            }
        } else if(methodName.compareTo("EXP")==0) {
            if(expr.parameters.size() == 1) {
                buffer.append("EXP(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");
            } else {
                throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
            }
        } else if(methodName.compareTo("FLOOR")==0) {
            if(expr.parameters.size() == 1) {
                buffer.append("FLOOR(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");
            } else {
                throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
            }
        } else if(methodName.compareTo("MOD")==0) {
            // MOD keeps its argument order; the % operator is mapped to MOD in formatBinaryOpExpr.
            if(expr.parameters.size() == 2) {
                buffer.append("MOD(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(", ");
                formatExpr((SqlExpr) expr.parameters.get(1));
                buffer.append(")");
            } else {
                throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
            }
        } else if(methodName.compareTo("LOG")==0) {
            if(expr.parameters.size() == 1) {
                buffer.append("LOG(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");
            } else {
                throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
            }
        } else if(methodName.compareTo("POWER")==0) {
            if(expr.parameters.size() == 2) {
                buffer.append("POWER(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(", ");
                formatExpr((SqlExpr) expr.parameters.get(1));
                buffer.append(")");
            } else {
                throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
            }
        } else if(methodName.compareTo("ROUND")==0) {
            // ROUND accepts two or three arguments; a third must be an integer literal.
            if(expr.parameters.size() == 2) {
                buffer.append("ROUND(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(", ");
                formatExpr((SqlExpr) expr.parameters.get(1));
                buffer.append(")");
            }  else if(expr.parameters.size() == 3) {
                SqlExpr thirdExpr = (SqlExpr) expr.parameters.get(2);
                if(!(thirdExpr instanceof SqlIntExpr)) {
                    throw new FormaterException("ERROR");
                }
                // A third argument of 0 keeps ROUND, any other value writes TRUNC with the first
                // two arguments: ROUND(x, 2, 1) becomes TRUNC(x, 2).
                int val = Integer.parseInt(((SqlIntExpr)thirdExpr).text);
                if( val==0) {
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
                throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
            }
        } else if(methodName.compareTo("SIGN")==0) {
            if(expr.parameters.size() == 1) {
                buffer.append("SIGN(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");
            } else {
                throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
            }
        } else if(methodName.compareTo("SIN")==0) {
            if(expr.parameters.size() == 1) {
                buffer.append("SIN(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");
            } else {
                throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
            }
        } else if(methodName.compareTo("SQRT")==0) {
            if(expr.parameters.size() == 1) {
                buffer.append("SQRT(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");
            } else {
                throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
            }
        } else if(methodName.compareTo("TAN")==0) {
            if(expr.parameters.size() == 1) {
                buffer.append("TAN(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");
            } else {
                throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
            }
        } else if(methodName.compareTo("ASCII")==0) {
            if(expr.parameters.size() == 1) {
                buffer.append("ASCII(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");
            } else {
                throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
            }
        } else if(methodName.compareTo("CHAR")==0) {
            // CHAR(n) is written as CHR(n), which returns the character for a code.
            if(expr.parameters.size() == 1) {
                buffer.append("CHR(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");
            } else {
                throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
            }
        } else if(methodName.compareTo("CHARINDEX")==0) {
            // CHARINDEX becomes LOCATE with the arguments in the same order, with an optional
            // third argument for the start position.
            if(expr.parameters.size() == 2) {
                buffer.append("LOCATE(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(", ");
                formatExpr((SqlExpr) expr.parameters.get(1));
                buffer.append(")");
            } else if(expr.parameters.size() == 3) {
                buffer.append("LOCATE(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(", ");
                formatExpr((SqlExpr) expr.parameters.get(1));
                buffer.append(", ");
                formatExpr((SqlExpr) expr.parameters.get(2));
                buffer.append(")");
            } else {
                throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
            }
        } else if(methodName.compareTo("CONCAT")==0) {
            if(expr.parameters.size() == 2) {
                buffer.append("CONCAT(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(", ");
                formatExpr((SqlExpr) expr.parameters.get(1));
                buffer.append(")");
            } else {
                throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
            }
        } else if(methodName.compareTo("LEFT")==0) {
            if(expr.parameters.size() == 2) {
                buffer.append("LEFT(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(", ");
                formatExpr((SqlExpr) expr.parameters.get(1));
                buffer.append(")");
            } else {
                throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
            }
        } else if(methodName.compareTo("LEN")==0) {
            if(expr.parameters.size() == 1) {
                // LEN and LENGTH both become LENGTH.
                buffer.append("LENGTH(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");
            } else {
                throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
            }
        } else if(methodName.compareTo("LENGTH")==0) {
            if(expr.parameters.size() == 1) {
                buffer.append("LENGTH(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");
            } else {
                throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
            }
        } else if(methodName.compareTo("LOWER")==0) {
            if(expr.parameters.size() == 1) {
                // LOWER and LCASE both become LCASE; UPPER and UCASE both become UCASE further
                // down.
                buffer.append("LCASE(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");
            } else {
                throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
            }
        } else if(methodName.compareTo("LCASE")==0) {
            if(expr.parameters.size() == 1) {
                buffer.append("LCASE(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");
            } else {
                throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
            }
        } else if(methodName.compareTo("LTRIM")==0) {
            if(expr.parameters.size() == 1) {
                buffer.append("LTRIM(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");
            } else {
                throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
            }
        } else if(methodName.compareTo("REPLACE")==0) {
            if(expr.parameters.size() == 3) {
                buffer.append("REPLACE(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(", ");
                formatExpr((SqlExpr) expr.parameters.get(1));
                buffer.append(", ");
                formatExpr((SqlExpr) expr.parameters.get(2));
                buffer.append(")");
            } else {
                throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
            }
        } else if(methodName.compareTo("RIGHT")==0) {
            if(expr.parameters.size() == 2) {
                buffer.append("RIGHT(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(", ");
                formatExpr((SqlExpr) expr.parameters.get(1));
                buffer.append(")");
            } else {
                throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
            }
        } else if(methodName.compareTo("RTRIM")==0) {
            if(expr.parameters.size() == 1) {
                buffer.append("RTRIM(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");
            } else {
                throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
            }
        } else if(methodName.compareTo("SOUNDEX")==0) {
            if(expr.parameters.size() == 1) {
                buffer.append("SOUNDEX(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");
            } else {
                throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
            }
        } else if(methodName.compareTo("SUBSTRING")==0) {
            // SUBSTRING becomes SUBSTR. A literal start of 0 is replaced by 1 in the parameter
            // list itself, and a negative literal start raises FormaterException; other start
            // expressions are written unchanged. SUBSTRING(s, 0, 3) gives SUBSTR(s, 1, 3).
            if(expr.parameters.size() == 3) {
                buffer.append("SUBSTR(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(", ");
                if(expr.parameters.get(1) instanceof SqlIntExpr) {
                    int startIndex = ((SqlIntExpr)expr.parameters.get(1)).value;
                    if(startIndex<1) {
                        if(startIndex == 0) {
                            expr.parameters.set(1, new SqlIntExpr(1));
                        }
                        if(startIndex<0) {
                            throw new FormaterException("SUBSTRING parameter2 cannot not smaller then 0.");
                        }
                    }
                }
                formatExpr((SqlExpr) expr.parameters.get(1));
                buffer.append(", ");
                formatExpr((SqlExpr) expr.parameters.get(2));
                buffer.append(")");
            } else {
                throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
            }
        } else if(methodName.compareTo("TRIM")==0) {
            if(expr.parameters.size() == 1) {
                // TRIM becomes LTRIM(RTRIM(x)), trimming both ends.
                buffer.append("LTRIM(RTRIM(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append("))");
            } else {
                throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
            }
        } else if(methodName.compareTo("UCASE")==0) {
            if(expr.parameters.size() == 1) {
                buffer.append("UCASE(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");
            } else {
                throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
            }
        } else if(methodName.compareTo("UPPER")==0) {
            if(expr.parameters.size() == 1) {
                buffer.append("UCASE(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");
            } else {
                throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
            }
        } else if(methodName.compareTo("CONVERT")==0) {
            // CONVERT takes the target type as first argument and the value as second: DATETIME
            // becomes TIMESTAMP(value), VARCHAR becomes CHAR(value), other types raise
            // FormaterException. When the first argument is not an identifier, nothing is written
            // for the call.
            if(expr.parameters.get(0) instanceof SqlIdentifierExpr) {
                String targetTypeName = ((SqlIdentifierExpr)expr.parameters.get(0)).value;
                if(targetTypeName.compareToIgnoreCase("DATETIME")==0) {
                    buffer.append("TIMESTAMP(");
                    formatExpr((SqlExpr) expr.parameters.get(1));
                    buffer.append(")");
                } else if(targetTypeName.compareToIgnoreCase("VARCHAR")==0) {
                    buffer.append("CHAR(");
                    formatExpr((SqlExpr) expr.parameters.get(1));
                    buffer.append(")");
                } else {
                    throw new FormaterException("not support Type:" + targetTypeName);
                }
            }
        } else if(methodName.compareTo("CURDATE")==0) {
            // CURDATE becomes CURRENT DATE; CURTIME below becomes CHAR(CURRENT TIME), a character
            // value.
            if(expr.parameters.size() == 0) {
                buffer.append("CURRENT DATE");
            } else {
                throw new FormaterException("ERROR");
            }
        } else if(methodName.compareTo("CURTIME")==0) {
            if(expr.parameters.size() == 0) {
                buffer.append("CHAR(CURRENT TIME)");
            } else {
                throw new FormaterException("ERROR");
            }
        } else if(methodName.compareTo("DATEADD")==0 || methodName.compareTo("DATETIMEADD")==0) {
            // With two arguments the first is a number of seconds added to the second: DATEADD(60,
            // d) gives d + 60 SECOND.
            if(expr.parameters.size() == 2) {
                formatExpr((SqlExpr) expr.parameters.get(1));
                buffer.append(" + ");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(" SECOND");
            }  else if(expr.parameters.size() == 3) {
                SqlExpr datepartExpr = (SqlExpr) expr.parameters.get(0);
                if(datepartExpr instanceof SqlIdentifierExpr) {
                    String datepart = ((SqlIdentifierExpr)datepartExpr).value;
                    if(null==datepart || datepart.length()==0) {
                        throw new FormaterException("illegal datepart.");
                    }
                    // Units are matched after upper-casing, so mm and MM are the same.
                    datepart = datepart.toUpperCase(Locale.ENGLISH);
                    if("YEAR".equals(datepart) || "YY".equals(datepart) || "YYYY".equals(datepart)) {
                        formatExpr((SqlExpr) expr.parameters.get(2));
                        buffer.append(" + ");
                        formatExpr((SqlExpr) expr.parameters.get(1));
                        buffer.append(" YEAR");
                    } else if("MONTH".equals(datepart) || "MM".equals(datepart) || "M".equals(datepart)) {
                        formatExpr((SqlExpr) expr.parameters.get(2));
                        buffer.append(" + ");
                        formatExpr((SqlExpr) expr.parameters.get(1));
                        buffer.append(" MONTH");
                    } else if("DAY".equals(datepart) || "DD".equals(datepart) || "D".equals(datepart)) {
                        formatExpr((SqlExpr) expr.parameters.get(2));
                        buffer.append(" + ");
                        formatExpr((SqlExpr) expr.parameters.get(1));
                        buffer.append(" DAY");
                    } else if("HOUR".equals(datepart) || "HH".equals(datepart)) {
                        formatExpr((SqlExpr) expr.parameters.get(2));
                        buffer.append(" + ");
                        formatExpr((SqlExpr) expr.parameters.get(1));
                        buffer.append(" HOUR");
                    } else if("MINUTE".equals(datepart) || "MI".equals(datepart) || "N".equals(datepart)) {
                        formatExpr((SqlExpr) expr.parameters.get(2));
                        buffer.append(" + ");
                        formatExpr((SqlExpr) expr.parameters.get(1));
                        buffer.append(" MINUTE");
                    } else if("SECOND".equals(datepart) || "SS".equals(datepart) || "S".equals(datepart)) {
                        formatExpr((SqlExpr) expr.parameters.get(2));
                        buffer.append(" + ");
                        formatExpr((SqlExpr) expr.parameters.get(1));
                        buffer.append(" SECOND");
                    } else {
                        throw new FormaterException("not support datepart:" + datepart);
                    }
                }
            } else {
                throw new FormaterException("ERROR");
            }
        } else if(methodName.compareTo("DATEDIFF")==0) {
            // Two-argument DATEDIFF gives seconds from the first argument to the second: whole-day
            // difference times 86400 plus the difference of MIDNIGHT_SECONDS. From 23:00:00 of one
            // day to 01:00:00 of the next gives 1 * 86400 + 3600 - 82800 = 7200.
            if(expr.parameters.size() == 2) {
                buffer.append("(DAYS(");
                formatExpr((SqlExpr) expr.parameters.get(1));
                buffer.append(") - DAYS(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")) * 60 * 60 * 24 + MIDNIGHT_SECONDS(");
                formatExpr((SqlExpr) expr.parameters.get(1));
                buffer.append(") - MIDNIGHT_SECONDS(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");
            } else if(expr.parameters.size() == 3) {
                // Three-argument DATEDIFF takes the unit first and returns the third argument
                // minus the second in that unit.
                if(expr.parameters.size() == 3) {
                    SqlExpr datepartExpr = (SqlExpr) expr.parameters.get(0);
                    if(!(datepartExpr instanceof SqlIdentifierExpr)) {
                        throw new FormaterException("illegal datepart.");
                    }
                    String datepart = ((SqlIdentifierExpr)datepartExpr).value;
                    if(null==datepart || datepart.length()==0) {
                        throw new FormaterException("illegal datepart.");
                    }
                    datepart = datepart.toUpperCase(Locale.ENGLISH);
                    // YEAR subtracts calendar years, so December of one year to January of the
                    // next gives 1.
                    if("YEAR".equals(datepart) || "YY".equals(datepart) || "YYYY".equals(datepart)) {
                        buffer.append("(YEAR(");
                        formatExpr((SqlExpr) expr.parameters.get(2));
                        buffer.append(") - YEAR(");
                        formatExpr((SqlExpr) expr.parameters.get(1));
                        buffer.append("))");
                    } else if("MONTH".equals(datepart) || "MM".equals(datepart) || "M".equals(datepart)) {
                        // MONTH gives year difference times 12 plus month difference: from month
                        // 11 of one year to month 2 of the next gives 1 * 12 + 2 - 11 = 3.
                        buffer.append("((YEAR(");
                        formatExpr((SqlExpr) expr.parameters.get(2));
                        buffer.append(") - YEAR(");
                        formatExpr((SqlExpr) expr.parameters.get(1));
                        buffer.append(")) * 12 + MONTH(");
                        formatExpr((SqlExpr) expr.parameters.get(2));
                        buffer.append(") - MONTH(");
                        formatExpr((SqlExpr) expr.parameters.get(1));
                        buffer.append("))");
                    } else if("DAY".equals(datepart) || "DD".equals(datepart) || "D".equals(datepart)) {
                        buffer.append("(DAYS (");
                        formatExpr((SqlExpr) expr.parameters.get(2));
                        buffer.append(") - DAYS (");
                        formatExpr((SqlExpr) expr.parameters.get(1));
                        buffer.append("))");
                    } else if("HOUR".equals(datepart) || "HH".equals(datepart)) {
                        // HOUR, MINUTE and SECOND multiply the DAYS difference by 24, 1440 or
                        // 86400; the result is built from the day difference alone.
                        buffer.append("((DAYS (");
                        formatExpr((SqlExpr) expr.parameters.get(2));
                        buffer.append(") - DAYS (");
                        formatExpr((SqlExpr) expr.parameters.get(1));
                        buffer.append(")) * 24)");
                    } else if("MINUTE".equals(datepart) || "MI".equals(datepart) || "N".equals(datepart)) {
                        buffer.append("((DAYS (");
                        formatExpr((SqlExpr) expr.parameters.get(2));
                        buffer.append(") - DAYS (");
                        formatExpr((SqlExpr) expr.parameters.get(1));
                        buffer.append(")) * 24 * 60)");
                    } else if("SECOND".equals(datepart) || "SS".equals(datepart) || "S".equals(datepart)) {
                        buffer.append("((DAYS (");
                        formatExpr((SqlExpr) expr.parameters.get(2));
                        buffer.append(") - DAYS (");
                        formatExpr((SqlExpr) expr.parameters.get(1));
                        buffer.append(")) * 24 * 60 * 60)");
                    } else {
                        throw new FormaterException("not support datepart:" + datepart);
                    }
                } else {
                    throw new FormaterException("ERROR");
                }
            }
        } else if(methodName.compareTo("DAYNAME")==0) {
            if(expr.parameters.size() == 1) {
                buffer.append("DAYNAME(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
        } else if(methodName.compareTo("DATENAME")==0) {
            // DATENAME uses only its second argument and writes DAYNAME of it, whatever the first
            // argument names.
            if(expr.parameters.size() == 2) {
                buffer.append("DAYNAME(");
                formatExpr((SqlExpr) expr.parameters.get(1));
                buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
        } else if(methodName.compareTo("DAYOFMONTH")==0) {
            if(expr.parameters.size() == 1) {
                buffer.append("DAY(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
        } else if(methodName.compareTo("DAYOFWEEK")==0) {
            if(expr.parameters.size() == 1) {
                buffer.append("DAYOFWEEK(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
        } else if(methodName.compareTo("DAYOFYEAR")==0) {
            if(expr.parameters.size() == 1) {
                buffer.append("DAYOFYEAR(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
        }  else if(methodName.compareTo("GETDATE")==0) {
            // GETDATE and NOW both become CURRENT TIMESTAMP.
            if(expr.parameters.size() == 0) {
                buffer.append("CURRENT TIMESTAMP");
            } else {
                throw new FormaterException("ERROR");
            }
        } else if(methodName.compareTo("HOUR")==0) {
            if(expr.parameters.size() == 1) {
                buffer.append("HOUR(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
        } else if(methodName.compareTo("MINUTE")==0) {
            if(expr.parameters.size() == 1) {
                buffer.append("MINUTE(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
        } else if(methodName.compareTo("MONTH")==0) {
            if(expr.parameters.size() == 1) {
                buffer.append("MONTH(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
        } else if(methodName.compareTo("MONTHNAME")==0) {
            if(expr.parameters.size() == 1) {
                buffer.append("MONTHNAME(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
        }  else if(methodName.compareTo("NOW")==0) {
            if(expr.parameters.size() == 0) {
                buffer.append("CURRENT TIMESTAMP");
            } else {
                throw new FormaterException("ERROR");
            }
        } else if(methodName.compareTo("QUARTER")==0) {
            if(expr.parameters.size() == 1) {
                buffer.append("QUARTER(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
        } else if(methodName.compareTo("SECOND")==0) {
            if(expr.parameters.size() == 1) {
                buffer.append("SECOND(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
        } else if(methodName.compareTo("WEEK")==0) {
            if(expr.parameters.size() == 1) {
                buffer.append("WEEK(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
        } else if(methodName.compareTo("YEAR")==0) {
            if(expr.parameters.size() == 1) {
                buffer.append("YEAR(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
        } else if(methodName.compareTo("TO_DATE")==0) {
            format_TO_DATE_Invoke(expr);
        } else if(methodName.compareTo("MONTHS_BETWEEN")==0){
            // MONTHS_BETWEEN gives the first argument minus the second as year difference times 12
            // plus month difference; days within the month do not count.
            if(expr.parameters.size() == 2) {
                buffer.append("((YEAR(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(") - YEAR(");
                formatExpr((SqlExpr) expr.parameters.get(1));
                buffer.append(")) * 12 +");
                buffer.append("MONTH(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(") - MONTH(");
                formatExpr((SqlExpr) expr.parameters.get(1));
                buffer.append("))");
            } else {
                throw new FormaterException("ERROR");
            }
        } else if(methodName.compareTo("ADD_MONTHS")==0){
            // The ADD_ functions pass the date through formateDateExpr, so a date/time literal
            // becomes TIMESTAMP(...), DATE(...) or TIME(...) before the labelled duration is
            // added: ADD_DAYS(d, 3) gives (d + 3 DAY).
            if(expr.parameters.size() == 2) {
                buffer.append("(");
                formateDateExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(" + ");
                formatExpr((SqlExpr) expr.parameters.get(1));
                buffer.append(" MONTH)");
            } else {
                throw new FormaterException("ERROR");
            }
        } else if(methodName.compareTo("ADD_YEARS")==0){
            if(expr.parameters.size() == 2) {
                buffer.append("(");
                formateDateExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(" + ");
                formatExpr((SqlExpr) expr.parameters.get(1));
                buffer.append(" YEAR)");
            } else {
                throw new FormaterException("ERROR");
            }
        } else if(methodName.compareTo("ADD_DAYS")==0){
            if(expr.parameters.size() == 2) {
                buffer.append("(");
                formateDateExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(" + ");
                formatExpr((SqlExpr) expr.parameters.get(1));
                buffer.append(" DAY)");
            } else {
                throw new FormaterException("ERROR");
            }
        } else if(methodName.compareTo("ADD_HOURS")==0){
            if(expr.parameters.size() == 2) {
                buffer.append("(");
                formateDateExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(" + ");
                formatExpr((SqlExpr) expr.parameters.get(1));
                buffer.append(" HOUR)");
            } else {
                throw new FormaterException("ERROR");
            }
        } else if(methodName.compareTo("ADD_MINUTES")==0){
            if(expr.parameters.size() == 2) {
                buffer.append("(");
                formateDateExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(" + ");
                formatExpr((SqlExpr) expr.parameters.get(1));
                buffer.append(" MINUTE)");
            } else {
                throw new FormaterException("ERROR");
            }
        } else if(methodName.compareTo("ADD_SECONDS")==0){
            if(expr.parameters.size() == 2) {
                buffer.append("(");
                formateDateExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(" + ");
                formatExpr((SqlExpr) expr.parameters.get(1));
                buffer.append(" SECOND)");
            } else {
                throw new FormaterException("ERROR");
            }
        } else if(methodName.compareTo("ISNULL")==0){
            // ISNULL becomes coalesce with the same two arguments.
            if(expr.parameters.size() == 2) {
                buffer.append("coalesce(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(", ");
                formatExpr((SqlExpr) expr.parameters.get(1));
                buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
        } else if(methodName.compareTo("NULLIF")==0){
            if(expr.parameters.size() == 2) {
                buffer.append("NULLIF(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(", ");
                formatExpr((SqlExpr) expr.parameters.get(1));
                buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
        } else if(methodName.compareTo("TOCHAR")==0 || methodName.compareTo("TO_CHAR")==0) {
            // One-argument TO_CHAR: NULL becomes CAST(NULL AS CHAR(1)); numeric literals are cast
            // to CHAR(50) and trimmed of padding; other expressions are written as CHAR(x) with
            // both ends trimmed.
            if(expr.parameters.size() == 1) {
                if(expr.parameters.get(0) instanceof SqlNullExpr) {
                    buffer.append("CAST (");
                    formatNullExpr((SqlNullExpr) expr.parameters.get(0));
                    buffer.append(" AS CHAR(1))");
                } else if(expr.parameters.get(0) instanceof SqlIntExpr
                        || expr.parameters.get(0) instanceof SqlLongExpr
                        || expr.parameters.get(0) instanceof SqlDoubleExpr) {
                    buffer.append("LTRIM(RTRIM(");
                    buffer.append("CAST(");
                    formatExpr((SqlExpr) expr.parameters.get(0));
                    buffer.append(" AS CHAR(50)");
                    buffer.append(")))");
                } else {
                    buffer.append("LTRIM(RTRIM(CHAR(");
                    formatExpr((SqlExpr) expr.parameters.get(0));
                    buffer.append(")))");
                }
            } else if(expr.parameters.size() == 2 && expr.parameters.get(1).toString().equalsIgnoreCase("YYYY-MM-DD HH24:MI:SS")) {
                buffer.append("VARCHAR_FORMAT(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(", 'YYYY-MM-DD HH24:MI:SS')");
            } else if(expr.parameters.size() == 2 && expr.parameters.get(1).toString().equalsIgnoreCase("YYYY-MM-DD")) {
                buffer.append("SUBSTR(TO_CHAR(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(", 'YYYY-MM-DD HH24:MI:SS'), 1, 10)");
            } else if(expr.parameters.size() == 3 && expr.parameters.get(1).toString().equalsIgnoreCase("NUMBER")) {
                if(expr.parameters.get(2) instanceof SqlCharExpr) {
                    // the '9' digits before and after the 'D' marker give precision and scale
                    String style = expr.parameters.get(2).toString();
                    String[] styleParts = style.split("D");
                    // A style with more than one D splits into three or more parts and is
                    // rejected.
                    if(styleParts.length > 0 && styleParts.length < 3) {
                        char[] integerStyle = styleParts[0].toCharArray();
                        char[] radixStyle = styleParts.length > 1 ? styleParts[1].toCharArray() : new char[0];
                        int countInteger = 0;
                        for(int i = 0; i < integerStyle.length; i++) {
                            if(integerStyle[i] == '9') {
                                countInteger++;
                            }
                        }
                        int countradix = 0;
                        for(int i = 0; i < radixStyle.length; i++) {
                            if(radixStyle[i] == '9') {
                                countradix++;
                            }
                        }
                        buffer.append("LTRIM(RTRIM(CHAR(");
                        buffer.append("DECIMAL(");
                        formatExpr((SqlExpr) expr.parameters.get(0));
                        buffer.append(", ");
                        // Precision is the total count of 9s and scale the count after D: style
                        // 9999D99 gives DECIMAL(x, 6, 2).
                        buffer.append(countInteger + countradix);
                        buffer.append(", ");
                        buffer.append(countradix);
                        buffer.append("))))");
                    } else {
                        throw new FormaterException("TO_CHAR()'s NUMBER style: "
                                + expr.parameters.get(2) + " is not valid.");
                    }
                } else if(expr.parameters.get(2) instanceof SqlIntExpr) {
                    // With a digit count, a value of 0 or below rounds to that position and prints
                    // only the integer part through BIGINT.
                    SqlIntExpr intExpr = (SqlIntExpr) expr.parameters.get(2);
                    if(intExpr.value <= 0) {
                        buffer.append("RTRIM(LTRIM(CHAR(BIGINT(DECIMAL(ROUND(");
                        formatExpr((SqlExpr) expr.parameters.get(0));
                        buffer.append(",");
                        formatExpr(intExpr);
                        buffer.append("), 31, 0)))))");
                    } else {
                        // BIGINT drops the sign of values between -1 and 0, so it is prepended here
                        buffer.append("CASE WHEN ((");
                        formatExpr((SqlExpr) expr.parameters.get(0));
                        buffer.append("<0) AND (");
                        formatExpr((SqlExpr) expr.parameters.get(0));
                        buffer.append(">-1)) THEN ");
                        buffer.append("'-' || RTRIM(LTRIM(CHAR(BIGINT(DECIMAL(ROUND(");
                        formatExpr((SqlExpr) expr.parameters.get(0));
                        buffer.append(", ");
                        formatExpr((SqlExpr) expr.parameters.get(2));
                        buffer.append("), 31,");
                        formatExpr((SqlExpr) expr.parameters.get(2));
                        buffer.append(")))))");
                        buffer.append(" ELSE RTRIM(LTRIM(CHAR(BIGINT(DECIMAL(ROUND(");
                        formatExpr((SqlExpr) expr.parameters.get(0));
                        buffer.append(", ");
                        formatExpr((SqlExpr) expr.parameters.get(2));
                        buffer.append("), 31,");
                        formatExpr((SqlExpr) expr.parameters.get(2));
                        buffer.append("))))) END");
                        // The fraction is the text after the '.' in CHAR of the value rounded to n
                        // places as DECIMAL(31, n), located with LOCATE. For x = -0.5 and n = 1:
                        // BIGINT gives 0, the CASE adds '-', and the fraction is 5, giving -0.5.
                        buffer.append("||'.'||RTRIM(LTRIM(SUBSTR(CHAR(DECIMAL(ROUND(");
                        formatExpr((SqlExpr) expr.parameters.get(0));
                        buffer.append(", ");
                        formatExpr((SqlExpr) expr.parameters.get(2));
                        buffer.append("), 31,");
                        formatExpr((SqlExpr) expr.parameters.get(2));
                        buffer.append(")),LOCATE('.' ,CHAR(DECIMAL(ROUND(");
                        formatExpr((SqlExpr) expr.parameters.get(0));
                        buffer.append(", ");
                        formatExpr((SqlExpr) expr.parameters.get(2));
                        buffer.append("), 31,");
                        formatExpr((SqlExpr) expr.parameters.get(2));
                        buffer.append(")))+1)))");
                    }
                }
            } else {
                throw new FormaterException("ERROR");
            }
        } else if(methodName.compareTo("TO_DECIMAL")==0 || methodName.compareTo("DECIMAL")==0 || methodName.compareTo("DEC")==0) {
            // One argument: NULL becomes CAST(NULL AS DECIMAL(1)), other values DECIMAL(x).
            if (expr.parameters.size() == 1) {
                if (expr.parameters.get(0) instanceof SqlNullExpr) {
                    buffer.append("CAST (");
                    formatNullExpr((SqlNullExpr) expr.parameters.get(0));
                    buffer.append(" AS DECIMAL(1))");
                } else {
                    buffer.append("DECIMAL(");
                    formatExpr((SqlExpr) expr.parameters.get(0));
                    buffer.append(")");
                }
            } else if (expr.parameters.size() == 3) {
                buffer.append("DECIMAL(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(", ");
                buffer.append(expr.parameters.get(1));
                buffer.append(", ");
                buffer.append(expr.parameters.get(2));
                buffer.append(")");
            } else {
                throw new FormaterException("TO_DECIMAL's parameters num: "
                        + expr.parameters.size());
            }
        }  else if(methodName.compareTo("TO_BLOB")==0 || methodName.compareTo("BLOB")==0) {
            if(expr.parameters.size() == 1) {
                buffer.append("CAST (");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(" AS BLOB)");
            } else {
                throw new FormaterException("ERROR");
            }
        } else if(methodName.compareTo("TO_NUMBER")==0||methodName.compareTo("DOUBLE")==0) {
            // TO_NUMBER and DOUBLE both become DOUBLE(x).
            if(expr.parameters.size() == 1) {
                buffer.append("DOUBLE(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");
            } else {
                throw new FormaterException("ERROR");
            }
        } else if(methodName.compareTo("TO_INTEGER")==0||methodName.compareTo("INT")==0
                ||methodName.compareTo("INTEGER")==0||methodName.compareTo("TO_INT")==0) {
            // TO_INT and its aliases write FLOOR(INT(x)); a NULL argument is cast to INT instead
            // so it keeps a type.
            if(expr.parameters.size() == 1) {
                if(expr.parameters.get(0) instanceof SqlNullExpr) {
                    buffer.append("CAST (");
                    formatNullExpr((SqlNullExpr) expr.parameters.get(0));
                    buffer.append(" AS INT)");
                } else {
                    buffer.append("FLOOR(INT(");
                    formatExpr((SqlExpr) expr.parameters.get(0));
                    buffer.append("))");
                }
            } else {
                throw new FormaterException("ERROR");
            }
        } else if(methodName.compareTo("TO_NVARCHAR")==0||methodName.compareTo("TONVARCHAR")==0) {
            // Without a length the target is VARGRAPHIC(1); a second argument gives the length, so
            // TO_NVARCHAR(x, 20) becomes CAST(x AS VARGRAPHIC(20)).
            if(expr.parameters.size()==1) {
                buffer.append("CAST(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(" AS VARGRAPHIC(1)");
                buffer.append(")");
            } else if(expr.parameters.size() == 2) {
                buffer.append("CAST(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(" AS VARGRAPHIC(");
                formatExpr((SqlExpr) expr.parameters.get(1));
                buffer.append(")");
                buffer.append(")");
            }else {
                throw new FormaterException("Unrecognized parameters");
            }
        } else if(methodName.compareTo("TO_VARCHAR")==0||methodName.compareTo("TOVARCHAR")==0) {
            // Same rule as TO_NVARCHAR but with VARCHAR: TO_VARCHAR(x, 20) becomes CAST(x AS
            // VARCHAR(20)).
            if(expr.parameters.size()==1) {
                buffer.append("CAST(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(" AS VARCHAR(1)");
                buffer.append(")");
            } else if(expr.parameters.size() == 2) {
                buffer.append("CAST(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(" AS VARCHAR(");
                formatExpr((SqlExpr) expr.parameters.get(1));
                buffer.append(")");
                buffer.append(")");
            }else {
                throw new FormaterException("Unrecognized parameters");
            }
        } else if(methodName.compareTo("NEWID")==0) {
            if(expr.parameters.size() == 0) {
                // NEWID() is written inside LOWER, so the generated text is lower-case.
                buffer.append("LOWER(NEWID())");
            } else {
                throw new FormaterException("ERROR");
            }
        } else if(methodName.compareTo("NEWBOSID")==0) {
            // NEWBOSID passes its single argument through to a database function of the same name.
            if(expr.parameters.size()==1) {
                buffer.append("NEWBOSID(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");
            } else {
                throw new FormaterException("Unrecognized parameters");
            }
        } else if(methodName.compareTo("NATIVE_TYPE")==0) {
            // The argument is cast to SqlCharExpr, so a non-string argument raises
            // ClassCastException; its text is mapped by DataType.getDataType(1).nativeType and
            // written back as a string literal.
            if(expr.parameters.size() == 1) {
                SqlCharExpr cexpr = (SqlCharExpr) expr.parameters.get(0);
                String type = cexpr.text;
                type = DataType.getDataType(1).nativeType(type);
                formatExpr(new SqlCharExpr(type));
            } else {
                throw new FormaterException("ERROR parameterNATIVE_TYPE");
            }
        } else {
            formeatUnkownMethodInvokeExpr(expr);
        }
    }

	
	/**
	 * Formats a date/time literal as TIMESTAMP(...), DATE(...) or TIME(...); other expressions are formatted as is.
	 *
	 * @param dateExpr
	 * @throws FormaterException
	 */
	private void formateDateExpr(SqlExpr dateExpr) throws FormaterException {
		// A null argument raises IllegalArgumentException rather than FormaterException.
		if (dateExpr == null) {
			throw new IllegalArgumentException("expr is null");
		}
		
		// 21: date/time literal expression
		if (dateExpr.type == SqlExpr.DATE_TIME) {
			SqlDateTimeExpr dtExpr = (SqlDateTimeExpr) dateExpr;
			if (dtExpr.timeType() == SqlDateTimeExpr.TIMESTAMP) {
				buffer.append("TIMESTAMP(");
			} else if (dtExpr.timeType() == SqlDateTimeExpr.DATE) {
				buffer.append("DATE(");
			} else if (dtExpr.timeType() == SqlDateTimeExpr.TIME) {
				buffer.append("TIME(");
			} else {
				throw new IllegalArgumentException("invalid date time type!");
			}
			formatDateTimeExpr((SqlDateTimeExpr) dateExpr);
			buffer.append(")");
		} else {
			formatExpr(dateExpr);
		}
	}
	
	/**
	 * Converts a single TO_DATE argument; any other argument count raises FormaterException. NULL
	 * becomes CAST(NULL AS TIMESTAMP), a string literal with a dot goes to TIMESTAMP(...) without
	 * a pattern, and other values go to TO_DATE(..., 'YYYY-MM-DD HH24:MI:SS').
	 */
	protected void format_TO_DATE_Invoke(SqlMethodInvokeExpr expr) throws FormaterException {
		if (expr.parameters.size() != 1) {
			throw new FormaterException("ERROR");
		}

		// Cleared only on the TIMESTAMP path, whose call takes no pattern argument.
		boolean needFormat = true;
		String format = "'YYYY-MM-DD HH24:MI:SS'";
		if (expr.parameters.get(0) instanceof SqlNullExpr) { // 转换为空,类型定为TIMESTAMP
			buffer.append("CAST(");
			formatNullExpr((SqlNullExpr) expr.parameters.get(0));
			buffer.append(" AS TIMESTAMP)");
		} else {
			if (expr.parameters.get(0) instanceof SqlCharExpr) {// 控制数据库用于日期转换的参数样式,日期格式参数如果有.表示有毫秒,则不用.
				SqlCharExpr dateTimeSqlExpr = (SqlCharExpr) expr.parameters.get(0);
				// indexOf(".") > 0 means a dot in the first position does not select the TIMESTAMP
				// path.
				if (dateTimeSqlExpr.text.indexOf(".") > 0) {
					buffer.append("TIMESTAMP");
					buffer.append("(");
					formatExpr(new SqlCharExpr(dateTimeSqlExpr.text));
					needFormat = false;
				} else if (dateTimeSqlExpr.text.indexOf(":") < 0) { // 以yyyy-MM-dd格式的日期转至type类型的时候时间部分默认为
					// 00:00，2008-11-18=2008-11-18 00:00
					buffer.append("TO_DATE");
					buffer.append("(");
					// A text ending in a space gets 00:00:00 without another space, so both forms
					// have one space between date and time.
					if (dateTimeSqlExpr.text.endsWith(" ")) {
						formatExpr(new SqlCharExpr(dateTimeSqlExpr.text + "00:00:00"));
					} else {
						formatExpr(new SqlCharExpr(dateTimeSqlExpr.text + " 00:00:00"));
					}
				} else {
					buffer.append("TO_DATE");
					buffer.append("(");
					formatExpr(dateTimeSqlExpr);
				}
			} else {
				buffer.append("TO_DATE");
				buffer.append("(");
				formatExpr((SqlExpr) expr.parameters.get(0));
			}

			// Closes the TO_DATE call with the fixed pattern, or closes the TIMESTAMP call when
			// needFormat was cleared.
			if (needFormat) {
				buffer.append(", ").append(format).append(")");
			} else
				buffer.append(")");
		}
	}
	
	/**
	 * Writes binary operators as DB2 text. Mod becomes MOD(a, b), IS and IS NOT become
	 * parenthesised null tests, Concat becomes CONCAT(a, b), Add chains lose inner parentheses,
	 * and OR chains are written without recursion. Other operators are written infix, wrapped in
	 * parentheses when appendBrace is set, with the subqueries of both operands added to the
	 * expression's list.
	 */
	@Override
	protected void formatBinaryOpExpr(SqlBinaryOpExpr expr, boolean appendBrace) throws FormaterException {
		if (expr.operator == SqlBinaryOpExpr.Mod) { // modulo
			buffer.append("MOD (");
			formatExpr(expr.left);
			buffer.append(", ");
			formatExpr(expr.right);
			buffer.append(")");
		} else if (expr.operator == SqlBinaryOpExpr.Is) { // IS NULL
			// IS and IS NOT only test for null: the right operand is not written.
			buffer.append("(");
			formatExpr(expr.left);
			buffer.append(" IS NULL)");
		} else if (expr.operator == SqlBinaryOpExpr.IsNot) { // IS NOT NULL
			buffer.append("(");
			formatExpr(expr.left);
			buffer.append(" IS NOT NULL)");
		} else if (expr.operator == SqlBinaryOpExpr.Dot) { // dot
			formatExpr(expr.left);
			buffer.append(".");
			formatExpr(expr.right);
		} else if (expr.operator == SqlBinaryOpExpr.Escape) { // ESCAPE
			formatExpr(expr.left, false);
			buffer.append(" ESCAPE ");
			formatExpr(expr.right, false);
		} else if (expr.operator == SqlBinaryOpExpr.Add) { // add
			// Nested additions are written without their own parentheses: Add(Add(a, b), c) with
			// appendBrace gives (a + b + c) rather than ((a + b) + c).
			if (appendBrace) {
				buffer.append("(");
			}

			// A non-Add binary operand goes through formatExpr(operand), so its parenthesising
			// follows that call's default.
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
		} else if (expr.operator == SqlBinaryOpExpr.BooleanOr) { // boolean OR, flattened without recursion on nested ORs
			if (appendBrace) {
				buffer.append("(");
			}

			// list is a stack of right operands whose left side is itself an OR. The loop walks
			// down the left chain writing operands, then pops the stack, giving operands in source
			// order: ((a OR b) OR c) pushes c, writes a OR b, then pops c, giving a OR b OR c.
			// Deep OR chains therefore do not deepen the Java call stack.
			List<SqlExpr> list = new ArrayList<SqlExpr>();
			SqlExpr sqlExpr = expr;
			for (;;) {
				// Finishes when there is no current operand and no pending right operand.
				if (sqlExpr == null && list.isEmpty()) {
					break;
				}

				while (sqlExpr != null) {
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
								list.add(sqlBExpr.right);
								sqlExpr = binaryOpLeft;
								continue;
							}

							formatExpr(binaryOpLeft);
							buffer.append(" OR ");
							sqlExpr = sqlBExpr.right;
							continue;
						}

						formatExpr(sqlBExpr.left);
						buffer.append(" OR ");
						sqlExpr = sqlBExpr.right;
						continue;
					}

					formatExpr(sqlExpr);
					sqlExpr = null;
				}

				// Each popped right operand is preceded by OR, since the operand written before it
				// ended the previous chain.
				if (!list.isEmpty()) {
					buffer.append(" OR ");
					sqlExpr = list.remove(list.size() - 1);
				}
			}

			if (appendBrace) {
				buffer.append(")");
			}
		} else if (expr.operator == SqlBinaryOpExpr.Concat) {// 字符串连接
			// String concatenation becomes CONCAT(a, b); a chain of concatenations nests CONCAT
			// calls through formatExpr.
			buffer.append("CONCAT(");
			formatExpr(expr.left);
			buffer.append(", ");
			formatExpr(expr.right);
			buffer.append(")");
		} else if (expr.operator == SqlBinaryOpExpr.Equality) { // equal
			formatExpr(expr.left);
			buffer.append(" = ");
			// When isToUpperCaseExpr selects the left column and the right side is a string
			// literal, the literal is upper-cased by setting toUpperCase around formatChar: COL =
			// 'abc' becomes COL = 'ABC'. The key is reset to null right after, so later literals
			// keep their case.
			if ((expr.left instanceof SqlIdentifierExpr) && isToUpperCaseExpr((SqlIdentifierExpr) expr.left)
					&& (expr.right instanceof SqlCharExpr)) {
				context.put("toUpperCase", "toUpperCase");
				formatChar((SqlCharExpr) expr.right);
				context.put("toUpperCase", null);
			} else {
				formatExpr(expr.right);
			}
		} else {
			// Remaining operators: left operand, operator text, right operand, inside parentheses
			// when appendBrace is set.
			if (appendBrace) {
				buffer.append("(");
			}
			formatExpr(expr.left);
			// The left operand's subqueries are added to this expression after it is written, as
			// the right operand's are at the end.
			expr.subQueries().addAll(expr.left.subQueries());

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
				// Bitwise operators and Modulus have no mapping here and raise FormaterException.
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
			// LIKE and ILIKE both become LIKE. With an upper-cased column and a literal pattern
			// the pattern is upper-cased too, and the method returns early, closing its own
			// parenthesis, because the right operand is already written.
			case SqlBinaryOpExpr.Like:
			case SqlBinaryOpExpr.ILike:
				buffer.append(" LIKE ");
				if ((expr.left instanceof SqlIdentifierExpr) && isToUpperCaseExpr((SqlIdentifierExpr) expr.left)
						&& (expr.right instanceof SqlCharExpr)) {
					context.put("toUpperCase", "toUpperCase");
					formatChar((SqlCharExpr) expr.right);
					context.put("toUpperCase", null);
					if (appendBrace) {
						buffer.append(")");
					}
					return;
				}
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
			case 44:
				buffer.append(" LIKE ");
				if ((expr.left instanceof SqlIdentifierExpr) && isToUpperCaseExpr((SqlIdentifierExpr) expr.left)
						&& (expr.right instanceof SqlCharExpr)) {
					context.put("toUpperCase", "toUpperCase");
					formatChar((SqlCharExpr) expr.right);
					context.put("toUpperCase", null);
					if (appendBrace) {
						buffer.append(")");
					}
					return;
				}
				break;
			default:
				throw new FormaterException("not support");
			}

			formatExpr(expr.right);
			expr.subQueries().addAll(expr.right.subQueries());
			if (appendBrace) {
				buffer.append(")");
			}
		}
	}
	
	/**
	 * Truncate is written as DELETE FROM the table, with the session prefix for GZT tables applied
	 * by formatTableName.
	 */
	@Override
	protected void formatTrancateTableStmt(SqlTrancateTableStmt stmt) throws FormaterException {
		buffer.append("DELETE FROM ");
		buffer.append(formatTableName(stmt.tableName));
	}	
	
	/**
	 * PRIOR col refers to the parent row, which in formatHierarchicalSelect's recursive query is a
	 * row of KSQL_SUB_TABLE: PRIOR ID becomes KSQL_SUB_TABLE.ID.
	 */
	@Override
	protected void formatPriorIdentifierExpr(SqlPriorIdentifierExpr expr) throws FormaterException {
		buffer.append("KSQL_SUB_TABLE.");
		buffer.append(expr.value);
	}
	
	/**
	 * Writes UPDATE table [AS alias] SET items [WHERE condition]. A FROM table source raises
	 * FormaterException. Unless the NOT_GEN_EXISTS hint is present, each subquery SET item adds an
	 * EXISTS (subquery) condition, so rows for which the subquery finds no row are not updated.
	 */
	@Override
	protected void formatUpdateStmt(SqlUpdateStmt stmt) throws FormaterException {
		SqlUpdate update = stmt.update;
		buffer.append("UPDATE ");
		buffer.append(formatTableName(update.updateTable.name));
		// The table name goes through formatTableName, so GZT tables are updated in the session
		// schema.
		if (update.updateTable.alias != null) {
			buffer.append(" AS ");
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

		// This check runs after the SET list has been written, so the exception ends an already
		// partly written statement.
		if (update.tableSource != null) {
			throw new FormaterException("not support");
		}
		boolean whereFlag = false;
		if (update.condition != null) {
			whereFlag = true;
			buffer.append(" WHERE ");
			formatExpr(update.condition);
		}
		// Generated EXISTS conditions join the WHERE with AND; the first one opens WHERE when the
		// statement had no condition.
		if (!KHints.containHint(update.getHints(), "NOT_GEN_EXISTS")) {
			Iterator iterator1 = update.updateList.iterator();
			while (iterator1.hasNext()) {
				AbstractUpdateItem abstract_item = (AbstractUpdateItem) iterator1.next();
				if (abstract_item instanceof SubQueryUpdateItem) {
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
	 * Writes a BEGIN atomic ... end block: variable declarations with the @ prefix removed and the
	 * DB2 type mapped, cursor declarations as SQL comments, then each statement through
	 * formatStmt. Every declaration and statement ends with a semicolon and a newline.
	 */
	@Override
	protected void formatBlockStmt(SqlBlockStmt stmt) throws FormaterException {
		this.buffer.append("BEGIN atomic ").append("\n");
		if (stmt.declItemList != null && stmt.declItemList.size() > 0) {
			int size = stmt.declItemList.size();
			for (int i = 0; i < size; ++i) {
				SqlBlockStmt.DeclItem item = (SqlBlockStmt.DeclItem) stmt.declItemList.get(i);

				if (item instanceof SqlBlockStmt.DeclVarItem) {
					SqlBlockStmt.DeclVarItem varItem = (SqlBlockStmt.DeclVarItem) item;
					buffer.append("DECLARE ");
					String name = varItem.name;
					// @total is declared as total; formatVarRef strips references the same way, so
					// declarations and uses match.
					if ((null != name) && (name.length() > 0) && (name.charAt(0) == '@')) {
						name = name.substring(1);
						buffer.append(name);
					} else {
						buffer.append(name);
					}
					buffer.append(" ");
					// Variable types use the same mapping as formatColumnDef, without nullability
					// or constraints.
					if (varItem.dataType.equalsIgnoreCase("DECIMAL")) {
						buffer.append("DECIMAL (");
						buffer.append(varItem.precision);
						buffer.append(", ");
						buffer.append(varItem.scale);
						buffer.append(")");
					} else if (varItem.dataType.equalsIgnoreCase("TINYINT")) {
						buffer.append("SMALLINT");
					} else if (varItem.dataType.equalsIgnoreCase("DATETIME")) {
						buffer.append("TIMESTAMP");
					} else if (varItem.dataType.equalsIgnoreCase("VARCHAR")) {
						buffer.append("VARCHAR (");
						buffer.append(varItem.length);
						buffer.append(")");
					} else if (varItem.dataType.equalsIgnoreCase("NVARCHAR")) {
						buffer.append("VARGRAPHIC (");
						buffer.append(varItem.length);
						buffer.append(")");
					} else if (varItem.dataType.equalsIgnoreCase("CHAR")) {
						buffer.append("CHAR (");
						buffer.append(varItem.length);
						buffer.append(")");
					} else if (varItem.dataType.equalsIgnoreCase("NCHAR")) {
						buffer.append("GRAPHIC (");
						buffer.append(varItem.length);
						buffer.append(")");
					} else if (varItem.dataType.equalsIgnoreCase("CLOB")) {
						buffer.append("CLOB (");
						buffer.append(varItem.length);
						buffer.append(")");
					} else if (varItem.dataType.equalsIgnoreCase("NCLOB")) {
						buffer.append("CLOB (");
						buffer.append(varItem.length);
						buffer.append(")");
					} else if (varItem.dataType.equalsIgnoreCase("BINARY")) {
						buffer.append("VARCHAR (");
						buffer.append(varItem.length);
						buffer.append(") FOR BIT DATA");
					} else if (varItem.dataType.equalsIgnoreCase("BLOB")) {
						buffer.append("BLOB (");
						buffer.append(varItem.length);
						buffer.append(")");
					} else if (varItem.dataType.equalsIgnoreCase("VARBINARY")) {
						buffer.append("VARCHAR (");
						buffer.append(varItem.length);
						buffer.append(") FOR BIT DATA");
					} else {
						buffer.append(varItem.dataType);
					}
					if (varItem.defaultValueExpr != null) {
						buffer.append(" DEFAULT ");
						formatExpr(varItem.defaultValueExpr);
					}
				} else if (item instanceof SqlBlockStmt.DeclCurItem) {
					// A cursor is written only as a comment; formatCursorLoopStmt finds its select
					// in declItemList and writes it into FOR ... AS.
					buffer.append("-- DECLARE CURSOR FOR ").append(item.name);
				} else {
					throw new FormaterException("not support statement:" + item);
				}
				buffer.append(";").append("\n");
			}
		}
		// Statements are formatted with the block, so nested loops, BREAK and CONTINUE can read
		// its loop numbers.
		int size = stmt.stmtList.size();
		for (int i = 0; i < size; ++i) {
			SqlStmt itemStmt = (SqlStmt) stmt.stmtList.get(i);

			formatStmt(stmt, itemStmt);
			buffer.append(";").append("\n");
		}

		buffer.append("end");
	}

	/**
	 * Routes IF, WHILE, cursor loops, BREAK and CONTINUE to the block-aware overloads so loop
	 * numbering is kept in the block's attributes; other statements go to the single-argument
	 * formatStmt.
	 */
	protected void formatStmt(SqlBlockStmt block, SqlStmt stmt) throws FormaterException {
		if (stmt instanceof SqlIfStmt) {
			formatIfStmt(block, (SqlIfStmt) stmt);
		} else if (stmt instanceof SqlWhileStmt) {
			formatWhileStmt(block, (SqlWhileStmt) stmt);
		} else if (stmt instanceof SqlCursorLoopStmt) {
			formatCursorLoopStmt(block, (SqlCursorLoopStmt) stmt);
		} else if (stmt instanceof SqlBreakStmt) {
			formatBreakStmt(block, (SqlBreakStmt) stmt);
		} else if (stmt instanceof SqlContinueStmt) {
			formatContinueStmt(block, (SqlContinueStmt) stmt);
		} else {
			formatStmt(stmt);
		}
	}

	/**
	 * Replaces each split marker from pos onward with text that closes the current SQL_STR
	 * literal, executes it and starts a new one, so one statement that produced several DB2
	 * statements runs as several EXECUTE IMMEDIATE steps.
	 */
	private void handleSplitInIfStmt(StringBuilder buffer, int pos) {
		int splitIndex = buffer.indexOf("~9^Nz", pos);
		String relace = "'; EXECUTE IMMEDIATE SQL_STR; SET SQL_STR = '";
		// The search resumes after the inserted text, so the replacement is not scanned again.
		while (splitIndex > 0) {
			buffer.replace(splitIndex, splitIndex + "~9^Nz".length(), relace);
			splitIndex = buffer.indexOf("~9^Nz", splitIndex + relace.length());
		}
	}

	/**
	 * Builds a name from prefix, currentTimeMillis and a random number below 9999999 left-padded
	 * to seven digits: a random value of 42 gives 0000042.
	 */
	private String getTempName(String prefix) {
		long randomNum = ThreadLocalRandom.current().nextInt(9999999);
		String randomNumStr = randomNum + "";
		if (randomNum < 10) {
			randomNumStr = "0" + randomNumStr;
		}
		if (randomNum < 100) {
			randomNumStr = "0" + randomNumStr;
		}
		if (randomNum < 1000) {
			randomNumStr = "0" + randomNumStr;
		}
		if (randomNum < 10000) {
			randomNumStr = "0" + randomNumStr;
		}
		if (randomNum < 100000) {
			randomNumStr = "0" + randomNumStr;
		}
		if (randomNum < 1000000) {
			randomNumStr = "0" + randomNumStr;
		}
		// The millisecond time and random part make names from separate calls differ in practice.
		return prefix + System.currentTimeMillis() + randomNumStr;
	}

	/*
		The IF statement is wrapped in a temporary procedure that is created, called and then dropped;
		each branch statement is executed as dynamic SQL through SQL_STR.
	*/
	protected void formatIfStmt(SqlBlockStmt block, SqlIfStmt stmt) throws FormaterException {
		// Schema qualifier for the temporary procedure, used only when needTemporarySchema() is
		// true; DB2ADMIN unless options give one.
		String schema = "DB2ADMIN";
		if (options != null && options.getDbSchema() != null) {
			schema = options.getDbSchema();
		}
		// The procedure is created, called and then dropped, and the same qualified name must be
		// used in all three statements.
		buffer.append("CREATE PROCEDURE ");
		if (needTemporarySchema()) {
			buffer.append(schema);
			buffer.append(".");
		}
		// One generated KTP_ name is reused for CREATE, CALL and DROP.
		String tempProcedureName = getTempName("KTP_");
		buffer.append(tempProcedureName);
		buffer.append("() ");
		if (procedureBodyIsSQL()) {
			buffer.append("LANGUAGE SQL ");
		}
		buffer.append("BEGIN ");
		// SQL_STR holds each branch statement as text for EXECUTE IMMEDIATE; 32672 is the largest
		// VARCHAR length DB2 accepts.
		buffer.append("DECLARE SQL_STR VARCHAR(32672);");
		buffer.append("IF ");
		formatExpr(stmt.condition);
		buffer.append(" THEN ");
		// isScriptContext is set while branch statements are formatted; enableSplitTag comes
		// before them and disableSplitTag after them.
		context.put("isScriptContext", "1");
		enableSplitTag();
		for (int i = 0; i < stmt.trueStmtList.size(); i++) {
			buffer.append("SET SQL_STR='");
			context.put("isScriptContext", "1");
			// pos marks where this statement's text starts, so handleComma and the marker
			// replacement work only on it and not on the procedure header.
			int pos = buffer.length();
			SqlStmt itemStmt = (SqlStmt) stmt.trueStmtList.get(i);
			formatStmt(block, itemStmt);
			// handleComma returns the builder used from here on, so its result replaces buffer.
			buffer = handleComma(buffer, pos);
			handleSplitInIfStmt(buffer, pos);
			buffer.append("';");
			buffer.append("EXECUTE IMMEDIATE SQL_STR;");
			context.put("isScriptContext", null);
		}
		disableSplitTag();
		// A REORG recorded by an ALTER in the true branch is issued through admin_cmd before ELSE,
		// so it runs only when the condition holds; clearing it stops afterFormat from adding it
		// again.
		String reorgTable = getReorgTable();
		if (reorgTable != null) {
			buffer.append("call admin_cmd('REORG TABLE ");
			buffer.append(reorgTable);
			buffer.append("'); ");
			clearReorgTable();
		}
		// The ELSE part is written only when there are false-branch statements, each as its own
		// SET SQL_STR and EXECUTE IMMEDIATE pair.
		if (stmt.falseStmtList != null && stmt.falseStmtList.size() > 0) {
			buffer.append("ELSE ");
			enableSplitTag();
			for (int i = 0; i < stmt.falseStmtList.size(); i++) {
				buffer.append("SET SQL_STR='");
				context.put("isScriptContext", "1");
				int pos = buffer.length();
				SqlStmt itemStmt = (SqlStmt) stmt.falseStmtList.get(i);
				formatStmt(block, itemStmt);
				buffer = handleComma(buffer, pos);
				handleSplitInIfStmt(buffer, pos);
				buffer.append("';");
				buffer.append("EXECUTE IMMEDIATE SQL_STR;");
				context.put("isScriptContext", null);
			}
			disableSplitTag();
		}

		// Ends the procedure body, then calls and drops the procedure, each statement ending with
		// a semicolon.
		buffer.append("END IF; ");
		buffer.append("END;\r\n");
		buffer.append("CALL ");
		if (needTemporarySchema()) {
			buffer.append(schema);
			buffer.append(".");
		}
		buffer.append(tempProcedureName);
		buffer.append("();\r\n");
		buffer.append("DROP PROCEDURE ");
		if (needTemporarySchema()) {
			buffer.append(schema);
			buffer.append(".");
		}
		buffer.append(tempProcedureName);
		buffer.append(";");
	}
	

	/**
	 * Formats KSQL statements and expressions as DB2 SQL.
	 */
	// -- if statement
	protected void formatIfStmt(SqlIfStmt stmt) throws FormaterException {
		// Without an enclosing block, nested statements are formatted with a null block.
		formatIfStmt(null, stmt);
	}

	// db2 while statement
	protected void formatWhileStmt(SqlWhileStmt stmt) throws FormaterException {
		// A WHILE outside a block numbers itself from a fresh map, so its label is ksql_loop_0.
		formatWhileStmt(null, stmt);
	}

	/**
	 * Writes a labelled DB2 WHILE ... DO ... END WHILE loop. LOOP_COUNT in the block's attributes
	 * gives each loop its own number, and CURRENT_LOOP_COUNT names the loop that nested BREAK and
	 * CONTINUE statements refer to. Nested in the first loop ksql_loop_0, an inner loop gets
	 * ksql_loop_1, and when it ends CURRENT_LOOP_COUNT returns to 0 for the outer loop.
	 */
	protected void formatWhileStmt(SqlBlockStmt block, SqlWhileStmt stmt)
			throws FormaterException {
		Integer loopCount = null;
		{
			// 给每个LOOP编号
			Map attrs = block != null ? block.extendedAttributes() : new HashMap();
			// The first loop in a block starts at 0; each later one takes the previous LOOP_COUNT
			// plus 1.
			loopCount = (Integer) attrs.get("LOOP_COUNT");
			if (loopCount == null) {
				loopCount = 0;
			} else {
				loopCount = loopCount + 1;
			}

			attrs.put("LOOP_COUNT", loopCount);
			attrs.put("CURRENT_LOOP_COUNT", loopCount);
		}

		// ksql_loop_num为循环命名
		String loopName = "ksql_loop_" + loopCount;
		// The label precedes WHILE so LEAVE and ITERATE can name this loop.
		buffer.append(loopName);
		buffer.append(":\n");
		buffer.append("WHILE (");
		formatExpr(stmt.condition);
		buffer.append(") DO\n");
		for (int i = 0; i < stmt.stmtList.size(); ++i) {
			SqlStmt itemStmt = (SqlStmt) stmt.stmtList.get(i);
			// A BREAK directly in the body leaves this loop by its label; other statements,
			// including CONTINUE, go through formatStmt.
			if (itemStmt instanceof SqlBreakStmt) {
				formatBreakStmt(loopName, (SqlBreakStmt) itemStmt);
			} else {
				formatStmt(block, itemStmt);
			}
			buffer.append(";\n");
		}
		buffer.append("END WHILE");

		{
			// After the loop, CURRENT_LOOP_COUNT becomes LOOP_COUNT - 1, which is the enclosing
			// loop's number when this loop was the most recent one nested in it.
			Map attrs = block != null ? block.extendedAttributes() : new HashMap();
			loopCount = (Integer) attrs.get("LOOP_COUNT");
			if (loopCount != null) {
				loopCount = loopCount - 1;
				attrs.put("CURRENT_LOOP_COUNT", loopCount);
			}
		}
	}

	/**
	 * The variable is written through formatExpr, so a variable reference loses its @ prefix in
	 * formatVarRef.
	 */
	protected void formatSetLocalVariantStmt(SqlSetLocalVariantStmt stmt)
			throws FormaterException {
		buffer.append("SET ");
		formatExpr(stmt.variant);
		buffer.append(" = ");
		formatExpr(stmt.value);
	}

	protected void formatVarRef(SqlVarRefExpr expr) throws FormaterException {
		String name = expr.text;
		if (name != null && name.length() > 0 && name.charAt(0) == '@') {
			buffer.append(name.substring(1));
			return;
		}
		buffer.append(expr.text);
	}

	/**
	 * DEALLOCATE is written only as an SQL comment line.
	 */
	protected void formatDeallocateStmt(SqlDeallocateStmt stmt)
			throws FormaterException {
		buffer.append("-- DEALLOCATE CURSOR ").append(stmt.curName);
	}

	protected void formatCloseStmt(SqlCloseStmt stmt) throws FormaterException {
		buffer.append("CLOSE ");
		buffer.append(stmt.curName);
	}

	protected void formatOpenStmt(SqlOpenStmt stmt) throws FormaterException {
		buffer.append("OPEN ");
		buffer.append(stmt.curName);
	}

	protected void formatCursorLoopStmt(SqlCursorLoopStmt stmt) throws FormaterException {
		formatCursorLoopStmt(null, stmt);
	}

	/**
	 * Writes a labelled FOR cursor AS select DO ... END FOR loop, numbered like formatWhileStmt
	 * through LOOP_COUNT and CURRENT_LOOP_COUNT. The query comes from the cursor declaration in
	 * block.declItemList whose name equals stmt.curName; block must not be null, since its
	 * attributes and declarations are read directly.
	 */
	protected void formatCursorLoopStmt(SqlBlockStmt block,
			SqlCursorLoopStmt stmt) throws FormaterException {
		Integer loopCount = null;
		{
			// 给每个LOOP编号
			Map attrs = block.extendedAttributes();
			loopCount = (Integer) attrs.get("LOOP_COUNT");
			if (loopCount == null) {
				loopCount = 0;
			} else {
				loopCount = loopCount + 1;
			}

			attrs.put("LOOP_COUNT", loopCount);
			attrs.put("CURRENT_LOOP_COUNT", loopCount);
		}

		String loopName = "ksql_loop_" + loopCount;
		buffer.append(loopName);
		buffer.append(":\n");

		SqlBlockStmt.DeclCurItem curItem = null;
		// Names are compared case-sensitively, and when several declarations share the name the
		// last one is used.
		for (int i = 0, size = block.declItemList.size(); i < size; ++i) {
			SqlBlockStmt.DeclItem item = (SqlBlockStmt.DeclItem) block.declItemList.get(i);
			if (item instanceof SqlBlockStmt.DeclCurItem) {
				if (item.name.equals(stmt.curName)) {
					curItem = (SqlBlockStmt.DeclCurItem) item;
				}
			}
		}
		// A loop over an undeclared cursor raises FormaterException naming the cursor.
		if (curItem == null) {
			throw new FormaterException("Error." + stmt.curName);
		}
		// The FOR statement opens, fetches and closes the cursor itself, so no OPEN or FETCH is
		// written for it.
		buffer.append("FOR ");
		buffer.append(stmt.curName);
		buffer.append(" AS ");
		formatSelectBase(curItem.select);
		buffer.append(" DO \n");

		for (int i = 0; i < stmt.stmtList.size(); ++i) {
			SqlStmt itemStmt = (SqlStmt) stmt.stmtList.get(i);
			if (itemStmt instanceof SqlBreakStmt) {
				formatBreakStmt(loopName, (SqlBreakStmt) itemStmt);
			} else {
				formatStmt(block, itemStmt);
			}
			buffer.append(";\n");
		}
		buffer.append("END FOR");

		{
			Map attrs = block.extendedAttributes();
			// Restores CURRENT_LOOP_COUNT to LOOP_COUNT - 1 after END FOR, as formatWhileStmt
			// does.
			loopCount = (Integer) attrs.get("LOOP_COUNT");
			if (loopCount != null) {
				loopCount = loopCount - 1;
				attrs.put("CURRENT_LOOP_COUNT", loopCount);
			}
		}
	}

	/**
	 * FETCH is refused; cursor iteration is written only as the FOR loop of formatCursorLoopStmt.
	 */
	protected void formatFetchStmt(SqlFetchStmt stmt) throws FormaterException {
		throw new FormaterException("not support format fetch statement");
	}

	/**
	 * A BREAK without a block cannot be resolved to a loop label, so it is refused.
	 */
	protected void formatBreakStmt(SqlBreakStmt stmt) throws FormaterException {
		throw new FormaterException("not support format break statement");
	}

	/**
	 * Leaves the loop named by CURRENT_LOOP_COUNT; with no block or no loop number recorded,
	 * FormaterException is thrown.
	 */
	protected void formatBreakStmt(SqlBlockStmt block, SqlBreakStmt stmt)
			throws FormaterException {
		Integer loopCount = null;
		if (block != null) {
			Map attrs = block.extendedAttributes();
			loopCount = (Integer) attrs.get("CURRENT_LOOP_COUNT");
		}
		if (loopCount == null) {
			throw new FormaterException("Fatal Error.");
		}
		String loopName = "ksql_loop_" + loopCount;
		buffer.append("LEAVE ");
		buffer.append(loopName);
	}

	/**
	 * Used inside a loop body, where the label is already known.
	 */
	protected void formatBreakStmt(String loopName, SqlBreakStmt stmt)
			throws FormaterException {
		buffer.append("LEAVE ");
		buffer.append(loopName);
	}

	/**
	 * A CONTINUE without a block cannot be resolved to a loop label, so it is refused.
	 */
	protected void formatContinueStmt(SqlContinueStmt stmt) throws FormaterException {
		throw new FormaterException("not support format continue statement");
	}

	/**
	 * Continues the loop named by CURRENT_LOOP_COUNT with ITERATE; with no block or no number,
	 * FormaterException is thrown.
	 */
	protected void formatContinueStmt(SqlBlockStmt block, SqlContinueStmt stmt)
			throws FormaterException {
		Integer loopCount = null;
		if (block != null) {
			Map attrs = block.extendedAttributes();
			loopCount = (Integer) attrs.get("CURRENT_LOOP_COUNT");
		}

		if (loopCount == null) {
			throw new FormaterException("Fatal Error.");
		}

		String loopName = "ksql_loop_" + loopCount;
		buffer.append("ITERATE ");
		buffer.append(loopName);
	}

	/**
	 * Used when the loop label is already known.
	 */
	protected void formatContinueStmt(String loopName, SqlContinueStmt stmt)
			throws FormaterException {
		buffer.append("ITERATE ");
		buffer.append(loopName);
	}

	/**
	 * GOTO is written with the statement's target name unchanged.
	 */
	protected void formatGotoStmt(SqlGotoStmt stmt) throws FormaterException {
		buffer.append("GOTO ");
		buffer.append(stmt.name);
	}

	/**
	 * Labels are refused, since loop labels are generated by the loop writers.
	 */
	protected void formatLabelStmt(SqlLabelStmt stmt) throws FormaterException {
		throw new FormaterException("not support format label statement");
	}

	/**
	 * After the superclass step, appends an admin_cmd REORG call for a table recorded by an ALTER
	 * and clears the entry. The output keeps its ending: if it ended with a semicolon, the call
	 * gets one too; otherwise a semicolon separates the ALTER from the call and none follows.
	 * ALTER TABLE T DROP COLUMN C becomes ALTER TABLE T DROP COLUMN C; then, on a new line, call
	 * admin_cmd('REORG TABLE T').
	 */
	@Override
	protected void afterFormat(StringBuilder buffer) {
		super.afterFormat(buffer);

		String reorgTable = this.getReorgTable();
		if (reorgTable != null) {
			// charAt(length - 1) requires output in the buffer; a recorded table implies an ALTER
			// was written.
			boolean hasSemicolon = buffer.charAt(buffer.length() - 1) == ';';
			if (hasSemicolon == false) {
				buffer.append(";");
			}
			buffer.append("\r\n");
			buffer.append("call admin_cmd('REORG TABLE ");
			buffer.append(reorgTable);
			buffer.append("')");

			if (hasSemicolon) {
				buffer.append(";");
			}

			this.clearReorgTable();
		}
	}

	/**
	 * Writes nothing for identity here; identity values come from formatColumnDef and
	 * formatIdentityExpr.
	 */
	@Override
	protected void formatIdentity(SqlExpr stmt) {
	}

	/**
	 * Writes ', ' before every constraint, since the list follows the column definitions inside
	 * CREATE TABLE (...); an empty list writes nothing.
	 */
	final protected void formatTableConstraintList(Collection constraintList)
			throws FormaterException {
		Iterator constraintIterator = constraintList.iterator();
		while (constraintIterator.hasNext()) {
			SqlTableConstraint constraint = (SqlTableConstraint) constraintIterator
					.next();
			buffer.append(", ");
			formatTableConstraint(constraint);
		}
	}

	/**
	 * An index on a GZT table gets the session. prefix, matching the session-qualified table
	 * written by formatTableName.
	 */
	@Override
	protected String getIndexName(SqlCreateIndexStmt stmt) {
		String indexname = stmt.indexName;
		if (stmt.tableName != null && stmt.tableName.startsWith("GZT")) {
			indexname = "session." + indexname;
		}
		return indexname;
	}

	/**
	 * Prefixes GZT names with session.; null and other names are returned unchanged.
	 */
	@Override
	protected String formatTableName(String tableName) {
		if (tableName != null && tableName.startsWith("GZT")) {
			tableName = "session." + tableName;
		}
		return tableName;
	}

	/**
	 * Writes an optional CONSTRAINT name, then PRIMARY KEY, UNIQUE [CLUSTERED], FOREIGN KEY ...
	 * REFERENCES or CHECK; other constraint classes raise FormaterException.
	 */
	protected void formatTableConstraint(SqlTableConstraint constraint)
			throws FormaterException {
		// The name check runs before the null-or-empty test, for every constraint.
		validConstraintName(constraint.name);

		if (constraint.name != null && constraint.name.length() != 0) {
			buffer.append("CONSTRAINT ");
			buffer.append(constraint.name);
		}

		if (constraint instanceof SqlTablePrimaryKey) {
			SqlTablePrimaryKey primaryKey = (SqlTablePrimaryKey) constraint;
			buffer.append(" PRIMARY KEY (");
			boolean flag = false;
			String columnName;
			// The loop's update clause appends each name after the body has written the separator,
			// so columns A and B give (A, B).
			for (Iterator iterator = primaryKey.columnList.iterator(); iterator
					.hasNext(); buffer.append(columnName)) {
				if (flag) {
					buffer.append(", ");
				}
				columnName = (String) iterator.next();
				flag = true;
			}

			buffer.append(")");
		} else if (constraint instanceof SqlTableUnique) {
			SqlTableUnique unique = (SqlTableUnique) constraint;
			// The clustered flag adds CLUSTERED after UNIQUE.
			if (unique.clustered) {
				buffer.append(" UNIQUE CLUSTERED (");
			} else {
				buffer.append(" UNIQUE (");
			}
			boolean flag = false;
			String columnName;
			for (Iterator iterator = unique.columnList.iterator(); iterator
					.hasNext(); buffer.append(columnName)) {
				if (flag) {
					buffer.append(", ");
				}
				columnName = (String) iterator.next();
				flag = true;
			}
			buffer.append(")");
		} else if (constraint instanceof SqlTableForeignKey) {
			// Foreign keys list the local columns, then REFERENCES table and the referenced
			// columns, both with the same separator loop.
			SqlTableForeignKey foreignKey = (SqlTableForeignKey) constraint;
			buffer.append(" FOREIGN KEY (");
			boolean flag = false;
			String columnName;
			for (Iterator iterator = foreignKey.columnList.iterator(); iterator
					.hasNext(); buffer.append(columnName)) {
				if (flag) {
					buffer.append(", ");
				}
				columnName = (String) iterator.next();
				flag = true;
			}

			buffer.append(")");
			buffer.append(" REFERENCES ");
			buffer.append(foreignKey.refTableName);
			buffer.append(" (");
			flag = false;
			String refColumnName;
			for (Iterator iterator = foreignKey.refColumnList.iterator(); iterator
					.hasNext(); buffer.append(refColumnName)) {
				if (flag) {
					buffer.append(", ");
				}
				refColumnName = (String) iterator.next();
				flag = true;
			}

			buffer.append(")");
		} else {
			if (!(constraint instanceof SqlTableCheck)) {
				throw new FormaterException("not support constraint:"
						+ constraint);
			}
			// The CHECK expression is written with appendBrace false, since the clause supplies
			// its own parentheses.
			SqlTableCheck check = (SqlTableCheck) constraint;
			buffer.append(" CHECK (");
			formatExpr(check.expr, false);
			buffer.append(")");
		}
	}

	/**
	 * Writes CREATE [UNIQUE] INDEX name ON table (items) [CLUSTER]; for GZT tables both index and
	 * table names get the session. prefix.
	 */
	@Override
	protected void formatCreateIndexStmt(SqlCreateIndexStmt stmt)
			throws FormaterException {
		if (stmt.isUnique) {
			buffer.append("CREATE UNIQUE INDEX ");
		} else {
			buffer.append("CREATE INDEX ");
		}

		// getIndexName applies the session prefix for GZT tables.
		buffer.append(getIndexName(stmt));

		buffer.append(" ON ");
		buffer.append(formatTableName(stmt.tableName));

		buffer.append(" (");
		boolean flag = false;
		SqlOrderByItem orderByIterm;
		for (Iterator iterator = stmt.itemList.iterator(); iterator.hasNext();) {

			if (flag) {
				buffer.append(", ");
			}
			orderByIterm = (SqlOrderByItem) iterator.next();
			formatExpr(orderByIterm.expr);
			// Mode 0 writes no direction keyword, any other mode DESC: items A ascending and B
			// descending give (A, B DESC).
			if (orderByIterm.mode == 0) {
				DisCardUtil.discard();
			} else {
				buffer.append(" DESC");
			}
			flag = true;
		}

		buffer.append(")");

		if (stmt.isCluster) {
			buffer.append(" CLUSTER");
		}
	}

	/**
	 * Maps KSQL catalog column tokens to DB2 catalog columns: the column-name token becomes NAME,
	 * the nullable token NULLS, the type token TYPENAME, and the default token the quoted
	 * "DEFAULT", since DEFAULT is an SQL keyword. GZT names get session. and quoted identifiers
	 * are upper-cased.
	 */
	@Override
	protected void formatIdentifierExpr(SqlExpr expr) {
		String ident = ((SqlIdentifierExpr) expr).value;
		if (ident.equalsIgnoreCase(Token.KSQL_COL_NAME.value))
			ident = "NAME";
		else if (ident.equalsIgnoreCase(Token.KSQL_COL_TABNAME.value))
			ident = "TBNAME";
		else if (ident.equalsIgnoreCase(Token.KSQL_COL_NULLABLE.value))
			ident = "NULLS";
		else if (ident.equalsIgnoreCase(Token.KSQL_COL_DEFAULT.value))
			ident = "\"DEFAULT\"";
		else if (ident.equalsIgnoreCase(Token.KSQL_COL_TYPE.value))
			ident = "TYPENAME";
		else if (ident.equalsIgnoreCase(Token.KSQL_COL_LENGTH.value))
			ident = "LENGTH";
		else if (ident.equalsIgnoreCase(Token.INDNAME.value))
			ident = "NAME";
		else if (ident.equalsIgnoreCase(Token.TABNAME.value))
			ident = "NAME";
		else if (ident.equalsIgnoreCase(Token.KSQL_CREATETIME.value)) {
			ident = "CTIME";
		} else if (ident.equalsIgnoreCase(Token.KSQL_CONS_NAME.value))
			ident = "NAME";
		else if (ident.equalsIgnoreCase(Token.KSQL_CONS_TABNAME.value))
			ident = "TBNAME";
		else if (ident.equalsIgnoreCase(Token.KSQL_CONS_TYPE.value))
			ident = "CONSTRAINTYP";
		else if (ident.startsWith("GZT")) {
			// GZT identifiers are qualified with session., matching how formatTableSource writes
			// the table.
			ident = "session." + ident;
		}

		// Quoted identifiers are case-sensitive in DB2, so they are upper-cased to refer to the
		// same object an unquoted name would; unquoted names are written as given.
		if (ident != null && ident.length() != 0 && ident.charAt(0) == '"') {
			buffer.append(ident.toUpperCase());
		} else {
			buffer.append(ident);
		}
	}

	/**
	 * Constraint-type tokens become single-letter codes, P, F, U and K for the check token,
	 * matching the codes compared against in the constraint catalog. Other text is quoted
	 * unchanged, or upper-cased while the toUpperCase key is set in the context.
	 */
	@Override
	protected void formatChar(SqlCharExpr expr) throws FormaterException {
		String text = expr.text;
		if (text.equalsIgnoreCase(Token.KSQL_CT_P.value))
			text = "P";
		else if (text.equalsIgnoreCase(Token.KSQL_CT_F.value))
			text = "F";
		else if (text.equalsIgnoreCase(Token.KSQL_CT_U.value))
			text = "U";
		else if (text.equalsIgnoreCase(Token.KSQL_CT_C.value))
			text = "K";

		buffer.append("'");
		// The toUpperCase key is set only around formatChar calls in formatBinaryOpExpr.
		if (context.get("toUpperCase") != null)
			buffer.append(text.toUpperCase());
		else
			buffer.append(text);
		buffer.append("'");
	}

	/**
	 * Dispatches on the expression class to the type-specific writer; numeric literals are written
	 * from their source text. Only binary expressions receive appendBrace. A null expression
	 * raises IllegalArgumentException, and an unknown class raises FormaterException with its type
	 * name and value.
	 */
	@Override
	public void formatExpr(SqlExpr expr, boolean appendBrace)
			throws FormaterException {
		if (expr == null) {
			throw new IllegalArgumentException("expr is null");
		}
		// SqlAllColumnExpr is written as * without a table qualifier.
		if (expr instanceof SqlAllColumnExpr) {
			buffer.append("*");
		} else if (expr instanceof SqlIdentifierExpr) {
			formatIdentifierExpr(expr);
		} else if (expr instanceof SqlIntExpr) {
			buffer.append(((SqlIntExpr) expr).text);
		} else if (expr instanceof SqlLongExpr) {
			buffer.append(((SqlLongExpr) expr).text);
		} else if (expr instanceof SqlDoubleExpr) {
			buffer.append(((SqlDoubleExpr) expr).text);
		} else if (expr instanceof SqlBinaryOpExpr) {
			formatBinaryOpExpr((SqlBinaryOpExpr) expr, appendBrace);
		} else if (expr instanceof SqlMethodInvokeExpr) {
			formatMethodInvokeExpr((SqlMethodInvokeExpr) expr);
		} else if (expr instanceof SqlAggregateExpr) {
			formatAggregateExprExpr((SqlAggregateExpr) expr);
		} else if (expr instanceof SqlCharExpr) {
			formatChar((SqlCharExpr) expr);
		} else if (expr instanceof SqlNCharExpr) {
			formatNChar((SqlNCharExpr) expr);
		} else if (expr instanceof SqlVarRefExpr) {
			formatVarRef((SqlVarRefExpr) expr);
		} else if (expr instanceof SqlCaseExpr) {
			formatCaseExpr((SqlCaseExpr) expr);
		} else if (expr instanceof SqlInListExpr) {
			formatInListExpr((SqlInListExpr) expr);
		} else if (expr instanceof SqlExistsExpr) {
			formatExiststExpr((SqlExistsExpr) expr);
		} else if (expr instanceof SqlInSubQueryExpr) {
			formatInSubQueryExpr((SqlInSubQueryExpr) expr);
		} else if (expr instanceof SqlAllExpr) {
			formatAllExpr((SqlAllExpr) expr);
		} else if (expr instanceof SqlBetweenExpr) {
			formatBetweenExpr((SqlBetweenExpr) expr);
		} else if (expr instanceof SqlAnyExpr) {
			formatAnyExpr((SqlAnyExpr) expr);
		} else if (expr instanceof SqlSomeExpr) {
			formatSomeExpr((SqlSomeExpr) expr);
		} else if (expr instanceof SqlNullExpr) {
			formatNullExpr((SqlNullExpr) expr);
		} else if (expr instanceof SqlDateTimeExpr) {
			formatDateTimeExpr((SqlDateTimeExpr) expr);
		} else if (expr instanceof QueryExpr) {
			formatQueryExpr((QueryExpr) expr);
		} else if (expr instanceof SqlPriorIdentifierExpr) {
			formatPriorIdentifierExpr((SqlPriorIdentifierExpr) expr);
		} else if (expr instanceof SqlNotExpr) {
			formatNotExpr((SqlNotExpr) expr);
		} else if (expr.type == 28) {
			// identity expression
			formatIdentityExpr(expr);
		} else {
			throw new FormaterException("not support Expr.  Type:"
					+ expr.typename() + " , Value:" + expr.toString());
		}
	}

	/**
	 * With Identity already set in the context by an auto-increment column, the expression becomes
	 * NEXT VALUE FOR name, and CREATE SEQUENCE name START WITH seed INCREMENT BY step NO MAXVALUE
	 * NO CYCLE CACHE 1000; is inserted at the front of the buffer. Otherwise 0 is written and
	 * Identity is set, so the next identity expression in the same context takes the sequence
	 * path.
	 */
	protected void formatIdentityExpr(SqlExpr expr) {
		if (context.get("Identity") != null) {
			SqlIdentityExpr identityExpr = (SqlIdentityExpr) expr;
			StringBuilder createSequenceSql = new StringBuilder();

			// Identity is overwritten with the sequence name, so a later identity expression also
			// takes the sequence path.
			context.put("Identity", identityExpr.name);
			createSequenceSql.append("CREATE SEQUENCE ");
			createSequenceSql.append(identityExpr.name);
			createSequenceSql.append(" START WITH ");
			createSequenceSql.append(identityExpr.seed);
			createSequenceSql.append(" INCREMENT BY ");
			createSequenceSql.append(identityExpr.increment);
			createSequenceSql.append(" NO MAXVALUE NO CYCLE CACHE 1000;\r\n");

			// insert(0, ...) places the sequence creation before everything already written, so
			// the sequence exists when the statement using NEXT VALUE FOR runs.
			buffer.insert(0, createSequenceSql);
			buffer.append("NEXT VALUE FOR ");
			buffer.append(identityExpr.name);
		} else {
			context.put("Identity", "Identity");
			buffer.append("0");
		}
	}

	/**
	 * Delegates with an empty key; in this class every key gives SYSIBM.
	 */
	protected String sysSchema() {
		return sysSchema("");
	}

	/**
	 * Returns the catalog schema for the given catalog table, SYSIBM for every key here;
	 * subclasses can override it per key, as the SYSDUMMY1 lookups allow.
	 */
	protected String sysSchema(String key) {
		return "SYSIBM";
	}

	/**
	 * Catalog table for constraints, used when a source names the SYSCONSTRAINTS token in
	 * formatTableSource.
	 */
	protected String constraintTable() {
		return "SYSTABCONST";
	}

	/**
	 * Whether the temporary IF procedure is schema-qualified in CREATE, CALL and DROP; true here.
	 */
	protected boolean needTemporarySchema() {
		return true;
	}

	/**
	 * Whether the temporary IF procedure header carries LANGUAGE SQL; false here, so the header
	 * goes straight from the parameter list to BEGIN.
	 */
	protected boolean procedureBodyIsSQL() {
		return false;
	}
}
