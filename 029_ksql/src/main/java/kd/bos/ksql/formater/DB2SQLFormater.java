package kd.bos.ksql.formater;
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

public class DB2SQLFormater extends SQLFormater
{
    public DB2SQLFormater()
    {
        this(null);
    }

    public DB2SQLFormater(StringBuilder sb)
    {
        super(sb);

        // These are DB2 name-length and column-count limits. Constraint names are held to 18
        // characters, unlike the 128 allowed for tables and indexes.
        max_length_of_index_name = 128;
        max_length_of_table_name = 128;
        max_length_of_constraint_name = 18;
        max_length_of_column_name = 30;
        max_length_of_column_count = 255;
        max_length_of_row_size = -1;
    }

    protected void formatShowTablesStmt(SqlShowTablesStmt stmt)
    {
        // Only base tables (TYPE 'T') are listed, and tables created by the system schema itself
        // are excluded.
        buffer.append("SELECT NAME, CREATOR, CTIME, REMARKS, PACKED_DESC, COLCOUNT ").append("FROM ")
                .append(sysSchema())
                .append(".SYSTABLES WHERE TYPE = 'T' AND CREATOR != '").append(sysSchema())
                .append("' ORDER BY NAME");
    }

    private String getReorgTable()
    {
        return (String) context.get("ReorgTable");
    }

    private void setReorgTable(String table)
    {
        // The table is only recorded when auto-reorg is enabled. Otherwise getReorgTable stays
        // null for this context.
        if (!KSqlUtil.isAutoReorgWhenAlterTableInDB2())
            return;

        context.put("ReorgTable", table);
    }

    private void clearReorgTable()
    {
        context.remove("ReorgTable");
    }

    protected void formatInsertStmt(SqlInsertStmt stmt)
            throws FormaterException
    {
        boolean hasRowNum = false;
        buffer.append("INSERT INTO ");
        SqlInsert insert = stmt.insert;
        buffer.append(formatTableName(insert.tableName));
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
                if (colItem instanceof SqlIdentifierExpr)
                {
                    SqlIdentifierExpr identExpr = (SqlIdentifierExpr) colItem;
                    // KSQL_SEQ is matched case-insensitively and only on identifier items. The
                    // flag is passed on to formatSelectBase and matters only for INSERT ...
                    // SELECT.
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
        // An empty value list means the rows come from the subquery.
        if (insert.valueList.size() != 0)
        {
            buffer.append(" VALUES (");
            Iterator iterator = insert.valueList.iterator();
            boolean flag = false;
            while (iterator.hasNext())
            {
                if (flag)
                    buffer.append(", ");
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

    protected void formatShowColumnsStmt(SqlShowColumnsStmt stmt)
    {
        // Precision is always reported as -1, and the length comes from LENGTH.
        String sql = "SELECT NAME AS COLUMN_NAME, TYPENAME AS DATA_TYPE, LENGTH AS DEFAULT_LENGTH,-1 DATA_PRECISION, SCALE DATA_SCALE, NULLS, TBNAME TABLE_NAME FROM "
                + sysSchema() + ".SYSCOLUMNS ";

        // A null or empty table name lists the columns of every table. The name is upper-cased so
        // that it matches how DB2 stores unquoted catalog names.
        if ((stmt.tableName != null) && (stmt.tableName.length() != 0))
        {
            sql = sql + "WHERE " + "TBNAME = UCASE('" + stmt.tableName + "') ";
        }

        sql = sql + " ORDER BY COLNO";

        buffer.append(sql);
    }

    protected void formatExecStmt(SqlExecStmt stmt)
            throws FormaterException
    {
        // Parameters are written after the procedure name, separated by ", ", with no surrounding
        // parentheses.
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

    protected String getIndexName(SqlDropIndexStmt stmt)
    {
        // GZT tables are created as declared global temporary tables, which DB2 places in the
        // SESSION schema, so their index names must be qualified with it.
        if (stmt.tableName != null && stmt.tableName.startsWith("GZT"))
        {
            return "session." + stmt.indexName;
        } else
        {
            return stmt.indexName;
        }
    }

    protected void formatAlterTableStmtOld(SqlAlterTableStmt stmt, boolean useProcedure)
            throws FormaterException
    {
        Iterator iterator = null;

        if ((stmt.item instanceof SqlAlterTableDropItem))
        {
            SqlAlterTableDropItem dropColumnDefItem = (SqlAlterTableDropItem) stmt.item;
            iterator = dropColumnDefItem.columnDefItemList.iterator();
            // This is read before the loop consumes the iterator. It decides whether a statement
            // separator must come before the constraint drops.
            boolean isDropColumn = iterator.hasNext();
            if (useProcedure)
            {
                boolean flag = false;
                StringBuilder columns = new StringBuilder();
                while (iterator.hasNext())
                {
                    if (!flag)
                    {
                        buffer.append("CALL drop_column('").append(stmt.tableName).append("', '");
                        flag = true;
                    }

                    // Each column name is prefixed with a comma and the first comma is cut off
                    // later. Columns A and B give CALL drop_column('T', 'A,B').
                    columns.append(',').append(iterator.next());
                }
                // When any column was dropped through the procedure, the method returns here, so
                // constraintItemList is only formatted when the column list is empty.
                if (flag)
                {
                    this.buffer.append(columns.substring(1)).append("')");
                    return;
                }
            } else
            {
                if (iterator.hasNext())
                {
                    buffer.append("ALTER TABLE ");
                    buffer.append(stmt.tableName);
                    while (iterator.hasNext())
                    {
                        buffer.append(" DROP COLUMN ");
                        buffer.append(iterator.next());
                    }
                    // DB2 puts a table into reorg-pending state after DROP COLUMN, so the table is
                    // recorded for a later REORG.
                    setReorgTable(stmt.tableName);
                }
            }
            iterator = dropColumnDefItem.constraintItemList.iterator();
            if (iterator.hasNext())
            {
                if (isDropColumn)
                {
                    // Statements are separated by the split marker when splitting is enabled, and
                    // by ";\r\n" otherwise.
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
                while (iterator.hasNext())
                {
                    buffer.append(" DROP CONSTRAINT ");
                    String columnDef = (String) iterator.next();
                    buffer.append(columnDef);
                }
            }
        } else if ((stmt.item instanceof SqlAlterTableAlterColumnItem))
        {
            if (useProcedure)
            {
                SqlAlterTableAlterColumnItem alterColumnDefItem = (SqlAlterTableAlterColumnItem) stmt.item;
                SqlColumnDef column = alterColumnDefItem.columnDef;
                buffer.append("CALL modify_column('")
                        .append(stmt.tableName).append("',");
                // The column name is passed twice, as both the old and the new name, so
                // modify_column only changes the type.
                buffer.append("'").append(column.name).append("','")
                        .append(column.name).append("','");
                StringBuilder oldBuffer = this.buffer;
                this.buffer = new StringBuilder();
                formatAlterColumnType(alterColumnDefItem.columnDef);
                handleComma(this.buffer, 0);
                oldBuffer.append(this.buffer);
                this.buffer = oldBuffer;
                this.buffer.append("')");
            } else
            {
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
                // An empty column list falls back to a plain ALTER TABLE ... ADD prefix for the
                // constraints.
                if (addColumnDefItem.columnDefItemList.size() == 0)
                {
                    buffer.append("ALTER TABLE ");
                    buffer.append(stmt.tableName);
                    buffer.append(" ADD ");
                }
                // Only the first column definition of the add item is passed to add_column.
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
                    // Constraints get their own ADD keyword only when no column was added in the
                    // same statement.
                    if (!isAddColumn)
                        buffer.append(" ADD ");
                    SqlTableConstraint constraint = (SqlTableConstraint) iterator.next();
                    formatTableConstraint(constraint);
                }
            }
        } else if ((stmt.item instanceof SqlAlterTableAddDefaultItem))
        {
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
            // Any other item type is rejected rather than emitted as partial SQL.
            throw new FormaterException("not support statement:" + stmt.item.toString());
        }
    }

    protected boolean isAlterTableWithProcedure()
    {
        return KSqlUtil.isAlterTableWithProcedureInDB2();
    }

    protected void formatAlterTableStmt(SqlAlterTableStmt stmt)
            throws FormaterException
    {
        // A missing, empty or single-item list goes through the older single-item path. That path
        // reads stmt.item, not stmt.items.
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
        while (itemsIterator.hasNext())
        {
            // The first item opens the procedure call and each later item is split off with "),
            // (". Adding column A and dropping column B therefore gives call xalter_table('T',
            // '(add__column(A;<type>)), (drop_column(B))').
            if (!flag)
                sb.append("call xalter_table('").append(stmt.tableName).append("', '(");
            else
                sb.append("), (");
            Object obj = itemsIterator.next();
            if ((obj instanceof SqlAlterTableAddItem))
            {
                SqlAlterTableAddItem addColumnDefItem = (SqlAlterTableAddItem) obj;
                iterator = addColumnDefItem.columnDefItemList.iterator();
                if (addColumnDefItem.columnDefItemList.size() == 0)
                {
                    // With no column definitions, " ADD " is written so that the constraint text
                    // that follows reads as an add clause.
                    sb.append(" ADD ");
                }
                boolean addItemFlag = false;
                while (iterator.hasNext())
                {
                    if (addItemFlag)
                    {
                        // Each further column in the same add item starts a new parenthesised
                        // group, so every column becomes its own entry in the list.
                        sb.append("), (add__column(");
                    } else
                    {
                        sb.append("add__column(");
                    }

                    SqlColumnDef columnDef = (SqlColumnDef) iterator.next();
                    sb.append(columnDef.name);
                    sb.append(";");
                    // The column type is rendered into a scratch buffer and copied into sb, and
                    // the real buffer is restored afterwards. Output order depends on this
                    // swap-and-restore sequence.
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
                while (iterator.hasNext())
                {
                    if (dropItemFlag)
                    {
                        sb.append(", ");
                    } else
                    {
                        // Constraint names in one drop item share a single DROP CONSTRAINT keyword
                        // and are joined by ", ".
                        sb.append(" DROP CONSTRAINT ");
                    }
                    String columnDef = (String) iterator.next();
                    sb.append(columnDef);
                    dropItemFlag = true;
                }
            } else if ((obj instanceof SqlAlterTableAlterColumnItem))
            {
                SqlAlterTableAlterColumnItem alterColumnDefItem = (SqlAlterTableAlterColumnItem) obj;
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
                // The whole item list is sent to xalter_table inside one quoted string literal, so
                // single quotes in the formatted default are doubled. For example, DEFAULT 'A' is
                // emitted as DEFAULT ''A''.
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
                // An item of an unknown type aborts the whole combined statement.
                throw new FormaterException("not support statement:" + stmt);
            }
            flag = true;
        }

        // Items always has at least two elements on this path, so flag is set and the quoted
        // argument is closed before the final parenthesis.
        if (flag)
        {
            buffer.append(sb);
            buffer.append(")'");
        }

        buffer.append(")");
    }


    /**
     * Names with the GZT prefix are declared as session temporary tables and get no tablespace
     * clause.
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
        formatTableConstraintList(stmt.constraintList);
        buffer.append(")");

        // A temp table uses the configured temp tablespace when options supply one. Otherwise it
        // uses the statement's own tablespace, which may be null.
        String ts = null;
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
     * Declared global temporary tables never get a tablespace clause here.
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
     * Generic type names are mapped to DB2 types: TINYINT becomes SMALLINT, DATETIME becomes
     * TIMESTAMP, NVARCHAR and NCHAR become VARGRAPHIC and GRAPHIC, NCLOB becomes CLOB, and BINARY
     * and VARBINARY become VARCHAR FOR BIT DATA. Any other type name is copied unchanged.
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
        // Only an explicit FALSE adds NOT NULL. Both null and TRUE leave the column nullable by
        // default.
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
        if (column.defaultValueExpr != null)
        {
            buffer.append(" DEFAULT ");
            formatExpr(column.defaultValueExpr);
        }
        if ((column.containtName != null) && (column.containtName.length() != 0))
        {
            // An empty constraint name is treated as no name, and no CONSTRAINT clause is written.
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

}
