/*
 * Turns a parsed KSQL statement tree into SQL text for a dialect that exposes information_schema
 * and the pg_* catalogs. It does this by overriding the per-node format methods of SQLFormater,
 * and each one appends to the inherited buffer. Statement formatters call down into the column,
 * constraint, table-source and expression formatters, which recurse through formatExpr, so nested
 * nodes land in the same buffer in tree order. Function calls are rewritten by name, metadata
 * table and column tokens are mapped onto catalog views, and most table, column and alias names
 * are lowercased. The isIndexQuery field is set while a table source is formatted and read later
 * when identifiers are formatted, so FROM must be written before WHERE.
 */
package kd.bos.ksql.formater;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.ksql.datatype.DataType;
import kd.bos.ksql.dom.AbstractUpdateItem;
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
import kd.bos.ksql.dom.SqlSelectBase;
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
import kd.bos.ksql.dom.SqlUpdateItem;
import kd.bos.ksql.dom.SubQueryUpdateItem;
import kd.bos.ksql.dom.expr.SqlBinaryOpExpr;
import kd.bos.ksql.dom.expr.SqlCharExpr;
import kd.bos.ksql.dom.expr.SqlDateTimeExpr;
import kd.bos.ksql.dom.expr.SqlExpr;
import kd.bos.ksql.dom.expr.SqlIdentifierExpr;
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
import kd.bos.ksql.util.UUTN;
import kd.bos.util.DisCardUtil;

/**
 * Besides the inherited buffer and name-length limits, the only state this class keeps is
 * isIndexQuery. Any FormaterException raised midway leaves whatever text was already appended in
 * the buffer.
 */
public class GSSQLFormater extends SQLFormater {

    public GSSQLFormater() {
        // Delegates to the StringBuilder constructor with null and leaves buffer setup to
        // SQLFormater.
        this(null);
    }

    public GSSQLFormater(StringBuilder sb) {
        // Hands sb to SQLFormater. Every method below writes only through the inherited buffer
        // field.
        super(sb);
    }

    @Override
    protected void formatShowTablesStmt(SqlShowTablesStmt stmt) {
        // table_type = 'BASE TABLE' keeps views out, and only tables in the public schema are
        // listed, sorted by name.
        String sql = "select table_name as name from information_schema.tables where table_schema ='public' and table_type = 'BASE TABLE' order by table_name";
        buffer.append(sql);
    }

    @Override
    protected void formatShowColumnsStmt(SqlShowColumnsStmt stmt) {
    	
        // The aliases give the result columns the names default_length, data_precision, data_scale
        // and nullable. The trailing space lets the optional table filter be appended directly.
        String sql = "select column_name, data_type, character_maximum_length default_length, numeric_precision as data_precision,numeric_scale data_scale, is_nullable nullable, table_name  from information_schema.columns where table_schema ='public' ";
        // With a null or empty table name the filter is skipped and the columns of every table in
        // public are returned. Otherwise the name is lowercased and each quote doubled, so a name
        // of O'K yields and table_name = 'o''k'.
        if (stmt.tableName != null && stmt.tableName.length() != 0) {
            // 单引号转义,避免表名破坏字符串字面量
            sql += "and table_name = '" + stmt.tableName.toLowerCase().replace("'", "''") + "' ";
        }
        buffer.append(sql);
    }

    @Override
    protected void formatExecStmt(SqlExecStmt stmt) throws FormaterException{
    	buffer.append("call ");
        buffer.append(stmt.processName);
    	if (stmt.paramList.size()!=0){
    		 buffer.append(" (");
    		 // The flag stays false until the first argument is written, so ", " goes only between
    		 // arguments and never before the first.
    		 boolean flag = false;
    		 for(Object expr: stmt.paramList)
    		 {
        		if (flag) {
                    buffer.append(", ");
                }
    		    // paramList is a raw list, so each element is cast here. An element that is not a
    		    // SqlExpr fails with ClassCastException.
    		    formatExpr((SqlExpr)expr);
    		    flag = true;
    		 }
    		  buffer.append(')');
    	}
    }
    
    @Override
    protected void formatDropViewStmt(SqlDropViewStmt stmt) throws FormaterException{
        buffer.append("DROP VIEW ");
        buffer.append(stmt.viewName);
        // CASCADE also drops objects that depend on the view. The view name is written exactly as
        // given, not lowercased.
        buffer.append(" CASCADE ");
    }

    @Override
    protected void formatColumnDef(SqlColumnDef column) throws FormaterException{
        if (column.name == null) {
            throw new FormaterException("column name is null");
        }
        // A limit of -1 turns the length check off.
        if (max_length_of_constraint_name != -1
                && column.name != null
                && column.name.length() > max_length_of_constraint_name) {
            throw new FormaterException("column name greate than "
                    + max_length_of_column_name + ", column name is '"
                    + column.name + "'");
        }
        
        // The name is lowercased, so a column declared as FId is created as fid.
        buffer.append(column.name.toLowerCase());
        buffer.append(" ");
        // The type text comes from addColumnDataType, which throws for any type name it does not
        // know.
        addColumnDataType(column);
        // allowNull has three states. TRUE writes NULL, except on primary-key columns, where the
        // keyword is left out. FALSE writes NOT NULL. null writes nothing, so the column gets the
        // database's default nullability.
        if(column.allowNull != null && column.allowNull == Boolean.TRUE) {
            if(!column.isPrimaryKey) {
                buffer.append(" NULL");
            }
        } else if(column.allowNull != null && column.allowNull == Boolean.FALSE){
            buffer.append(" NOT NULL");
        } else {
            DisCardUtil.discard();
        }

        // The default expression goes through formatExpr. A character literal therefore passes
        // through formatChar and comes out quoted.
        if (column.defaultValueExpr != null) {
            buffer.append(" DEFAULT ");
            formatExpr(column.defaultValueExpr);
        }

        // An empty constraint name is treated like no name. A non-empty one is validated by the
        // inherited validConstraintName before it is written.
        if (column.containtName != null && column.containtName.length() != 0) {
            validConstraintName(column.containtName);
            buffer.append(" CONSTRAINT ");
            buffer.append(column.containtName);
        }

        // For example, name FId, type INT, allowNull FALSE and isPrimaryKey true give fid INTEGER
        // NOT NULL PRIMARY KEY.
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

    @Override
    protected final void formatAlterTableStmt(SqlAlterTableStmt stmt) throws FormaterException {
        buffer.append("ALTER TABLE ");
        buffer.append(stmt.tableName.toLowerCase());

        if (stmt.item instanceof SqlAlterTableAddItem) {
            SqlAlterTableAddItem addColumnDefItem = (SqlAlterTableAddItem) stmt.item;

            // Each added column gets its own ADD keyword. Columns a and b give ALTER TABLE t ADD a
            // INTEGER, ADD b ... rather than one ADD with a list.
            buffer.append(" ADD ");

            Iterator iterator = addColumnDefItem.columnDefItemList.iterator();
            boolean flag = false;
            while (iterator.hasNext()) {
                if (flag) {
                    buffer.append(", ADD ");
                }
                SqlColumnDef columnDef = (SqlColumnDef) iterator.next();
                formatColumnDef(columnDef);

                flag = true;
            }

            iterator = addColumnDefItem.constraintItemList.iterator();
            // hasColumns records whether any column was written. The first constraint still needs
            // the ", ADD " separator after the columns, but not when it is the first thing after
            // ADD.
            boolean hasColumns = flag;
            flag = false;
            while (iterator.hasNext()) {
                if (flag || hasColumns) {
                    buffer.append(", ADD ");
                }
                SqlTableConstraint constraint = (SqlTableConstraint) iterator.next();
                // The constraint's exception is wrapped with the table name in the message, and
                // the original is kept as the cause.
                try {
                	formatTableConstraint(constraint);
                } catch (FormaterException ex) {
                    throw new FormaterException("alter table statement invalid. table name is '" + stmt.tableName
                            + "', " + ex.getMessage(), ex);
                }
                flag = true;
            }
        } else if (stmt.item instanceof SqlAlterTableDropItem) {
            SqlAlterTableDropItem dropColumnDefItem = (SqlAlterTableDropItem) stmt.item;

            // Dropped columns share a single COLUMN keyword, so columns a and b give DROP COLUMN
            // a, b. Names are written as stored, not lowercased.
            buffer.append(" DROP ");

            Iterator iterator = dropColumnDefItem.columnDefItemList.iterator();
            boolean flag = false;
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
            // Dropped constraints follow the same pattern with one CONSTRAINT keyword, for example
            // CONSTRAINT ck1, ck2.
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

            // Changing a column may produce two statements. The type clause comes first, then
            // formatColumnDefForAlterColumnNotNull may append a second ALTER TABLE after a
            // semicolon for NOT NULL.
            buffer.append(" ALTER COLUMN ");

            formatColumnDefForAlterColumn(alterColumnDefItem.columnDef);

            formatColumnDefForAlterColumnNotNull(stmt,alterColumnDefItem.columnDef);

        } else if (stmt.item instanceof SqlAlterTableAddDefaultItem) {
            SqlAlterTableAddDefaultItem addDefaultItem = (SqlAlterTableAddDefaultItem) stmt.item;

            // SET DEFAULT writes the column name as given, and the value through formatExpr. For
            // example, ALTER TABLE t ALTER COLUMN fqty SET DEFAULT 0.
            buffer.append(" ALTER COLUMN ");

            buffer.append(addDefaultItem.columnName);

            buffer.append(" SET DEFAULT ");

            formatExpr(addDefaultItem.value);
        } else if (stmt.item instanceof SqlAlterTableDropDefaultItem) {
            SqlAlterTableDropDefaultItem dropDefaultItem = (SqlAlterTableDropDefaultItem) stmt.item;

            // DROP DEFAULT takes no value. Only the column name is needed.
            buffer.append(" ALTER COLUMN ");

            buffer.append(dropDefaultItem.columnName);

            buffer.append(" DROP DEFAULT");
        } else {
            throw new FormaterException("TODO");
        }
    }

    @Override
    protected void formatDateTimeExpr(SqlDateTimeExpr expr) throws FormaterException {
        if(expr.getYear() < 10) {
            buffer.append("'0");
        } else {
            buffer.append("'");
        }

        buffer.append(expr.getYear());

        if(expr.getMonth() < 10) {
            buffer.append("-0");
        } else {
            buffer.append("-");
        }
        buffer.append(expr.getMonth());

        if(expr.getDate() < 10) {
            buffer.append("-0");
        } else {
            buffer.append("-");
        }
        buffer.append(expr.getDate());

        if(expr.getHour() < 10) {
            buffer.append(" 0");
        } else {
            buffer.append(" ");
        }
        buffer.append(expr.getHour());

        if(expr.getMinute() < 10) {
            buffer.append(":0");
        } else {
            buffer.append(":");
        }
        buffer.append(expr.getMinute());

        if(expr.getSecond() < 10) {
            buffer.append(":0");
        } else {
            buffer.append(":");
        }
        buffer.append(expr.getSecond());
        buffer.append("'");
    }

    @Override
    protected void formatSelect(SqlSelect select) throws FormaterException {
        if (select.into != null) {
            buffer.append("CREATE TABLE ");
            buffer.append(select.into.new_table);
            buffer.append(" AS ");
        }

        // When both a row limit and an ORDER BY are present, the query is wrapped as SELECT * FROM
        // (SELECT ... ORDER BY ...) L_JOBS LIMIT n, so the limit applies to the sorted rows. A
        // rowCount of -1 means no limit. This test must stay in step with the closing test further
        // down, or the parentheses will not balance.
        if(select.limit != null && select.limit.rowCount != -1 && select.orderBy.size() != 0) {
            buffer.append("SELECT * FROM (SELECT ");
        } else {
            buffer.append("SELECT ");
        }

        // distinct 1 writes DISTINCT and 0 writes nothing. Any other value is rejected, but SELECT
        // is already in the buffer by then.
        if (select.distinct == 1) {
            buffer.append("DISTINCT ");
        } else if (select.distinct != 0) {
            throw new FormaterException("distinct option not support.");
        }
        else {
        	DisCardUtil.discard();
        }

        Iterator iterator = select.selectList.iterator();
        boolean flag = false;
        while (iterator.hasNext()) {
            if (flag) {
                buffer.append(", ");
            }
            SqlSelectItem item = (SqlSelectItem) iterator.next();

            // 带了别名
            if (item.alias != null && item.alias.length() != 0) {
                if(item.expr instanceof SqlCharExpr || item.expr instanceof SqlNCharExpr) {
                    buffer.append("CAST(");
                    formatExpr(item.expr);
                    buffer.append(" AS VARCHAR)");
                } else {
                    formatExpr(item.expr);
                }

                buffer.append(" AS ");
                buffer.append(item.alias.toLowerCase());
            }
            // 没有别名
            else {
                // An item without an alias is formatted with appendBrace false, so a top-level
                // binary expression such as a + b is written without outer parentheses.
                formatExpr(item.expr, false);
            }

            flag = true;
        }

        // formatTableSource may set isIndexQuery here. Because of that, identifiers in WHERE,
        // GROUP BY and ORDER BY can render differently from those in the select list above.
        if (select.tableSource != null) {
            buffer.append(" FROM ");

            formatTableSource(select.tableSource);
        }

        if (select.condition != null) {
            buffer.append(" WHERE ");
            formatExpr(select.condition);
        }

        // A hierarchical query clause is rejected only after the select list, FROM and WHERE text
        // have been appended.
        if (select.hierarchicalQueryClause != null) {
            throw new FormaterException("NOT SUPPORT hierarchicalQueryClause");
        }

        // Each GROUP BY expression uses formatExpr's default bracing, and expressions are
        // separated by ", ".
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

                // ASC
                if (orderByIterm.mode == 0) {
                    buffer.append(" ASC");
                } else {
                    buffer.append(" DESC");
                }
                flag = true;
            }
        }

        // With ORDER BY this closes the wrapper opened at the start of the query. For example,
        // rowCount 10, offset 20 and ORDER BY col give SELECT * FROM (SELECT ... ORDER BY col ASC)
        // L_JOBS LIMIT 10 OFFSET 20.
        if(select.limit != null && select.limit.rowCount != -1) {
            if(select.orderBy.size() != 0) {
                buffer.append(") L_JOBS LIMIT ");
            } else {
                buffer.append(" LIMIT ");
            }
            buffer.append(select.limit.rowCount);

            // A percent limit is rejected after LIMIT n is already written. An offset of 0 is left
            // out.
            if (select.limit.type == SqlSelectLimit.Percent) {
                throw new FormaterException("Not support");
            } else {
                if (select.limit.offset != 0) {
                    buffer.append(" OFFSET ");
                    buffer.append(select.limit.offset);
                }
            }
        }
    }

    private boolean formatSelectColumnList(SqlSelect select)
            throws FormaterException {
        boolean flag = false;
        Iterator iterator = select.selectList.iterator();
        while (iterator.hasNext()) {
            if (flag) {
                buffer.append(", ");
            }
            SqlSelectItem item = (SqlSelectItem) iterator.next();

            // 带了别名
            if (item.alias != null && item.alias.length() != 0) {
                if(item.expr instanceof SqlCharExpr || item.expr instanceof SqlNCharExpr) {
                    buffer.append("CAST(");
                    formatExpr(item.expr);
                    buffer.append(" AS VARCHAR)");
                } else {
                    formatExpr(item.expr);
                }

                buffer.append(" AS ");
                buffer.append(item.alias.toLowerCase());
            }
            // 没有别名
            else {
                formatExpr(item.expr, false);
            }

            flag = true;
        }
        return flag;
    }

    @Override
    protected void formatMethodInvokeExpr(SqlMethodInvokeExpr expr) throws FormaterException {
        if (expr.owner != null) {
            formatExpr(expr.owner);
            buffer.append('.');
        }

        // The name is uppercased with Locale.ENGLISH so that matching does not depend on the
        // default locale. Under a Turkish locale, i would otherwise uppercase to a dotted capital
        // and fail to match.
        String methodNameI = expr.methodName.toUpperCase(Locale.ENGLISH);

        // The leading math functions form independent if blocks that each return. They pass
        // through under the same name once the argument count matches, and a wrong count throws
        // the bare message ERROR.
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

        // ATN2 is written out unchanged, with its two arguments in the same order.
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
        // MOD is turned into the infix operator, so MOD(a, b) becomes (a % b). The parentheses
        // protect the operator's precedence inside larger expressions.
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
        if (methodNameI.compareTo("LOG") == 0) {
            if (expr.parameters.size() == 1) {
                buffer.append("LOG(");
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
        // ROUND with two arguments passes through. With three, the third must be an integer
        // literal: 0 keeps ROUND, any other value switches to TRUNC. So ROUND(1.256, 2, 1) becomes
        // TRUNC(1.256, 2), which yields 1.25.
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
                if (!(thirdExpr instanceof SqlIntExpr)) {
                    throw new FormaterException("ERROR");
                }
                // The literal's text is parsed here, so text that is not a valid int fails with
                // NumberFormatException rather than FormaterException.
                int val = Integer.parseInt(((SqlIntExpr) thirdExpr).text);
                if (val == 0) {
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
                return;
            } else {
                throw new FormaterException("ERROR");
            }
        }
        // compareToIgnoreCase matches exactly what compareTo would here, because the name is
        // already uppercase.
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
        // From this point on the checks form one if/else chain. CONVERT takes the target type as
        // an identifier in the first argument. The parameter count is not checked first, so an
        // empty list fails in List.get.
        if (methodNameI.compareTo("CONVERT") == 0) {
            if (expr.parameters.get(0) instanceof SqlIdentifierExpr) {
                SqlIdentifierExpr identExpr = (SqlIdentifierExpr) expr.parameters.get(0);
                // CONVERT(DATETIME, x) becomes TO_TIMESTAMP(x, 'YYYY-MM-DD HH24:MI:SS'). The
                // string must therefore use that exact layout.
                if (identExpr.value.compareToIgnoreCase("DATETIME") == 0) {
                    buffer.append("TO_TIMESTAMP(");
                    formatExpr((SqlExpr) expr.parameters.get(1));
                    buffer.append(", 'YYYY-MM-DD HH24:MI:SS')");
                    return;
                } else if (identExpr.value.compareToIgnoreCase("VARCHAR") == 0
                        || identExpr.value.compareToIgnoreCase("NVARCHAR") == 0
                        || identExpr.value.compareToIgnoreCase("CHAR") == 0
                        || identExpr.value.compareToIgnoreCase("NCHAR") == 0) {
                    // A conversion to any of the four character types writes the value alone, with
                    // no cast around it.
                    formatExpr((SqlExpr) expr.parameters.get(1));
                    return;
                } else {
                    throw new FormaterException("TODO");
                }
            } else {
                throw new FormaterException("ERROR");
            }
        } else if (methodNameI.compareTo("CURDATE") == 0) {
            if (expr.parameters.size() == 0) {
                // CURDATE gives current_date and CURTIME gives now(). Neither accepts arguments.
                buffer.append("current_date");
                return;
            } else {
                throw new FormaterException("ERROR");
            }
        } else if (methodNameI.compareTo("CURTIME") == 0) {
            if (expr.parameters.size() == 0) {
                buffer.append("now()");
                return;
            } else {
                throw new FormaterException("ERROR");
            }
        } else if (methodNameI.compareTo("DATEADD") == 0) {
            // In the two-argument form, DATEADD(d, 30) becomes d + '30 second'. The amount is
            // written inside the quotes, so it should render as a bare number. The first argument
            // must be an identifier or a binary expression.
            if (expr.parameters.size() == 2) {
            	if(!(expr.parameters.get(0) instanceof SqlBinaryOpExpr)	&& !(expr.parameters.get(0) instanceof SqlIdentifierExpr)) {
					throw new FormaterException("ADD_SECONDS parameter(0) error");
				}
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(" + '");
                formatExpr((SqlExpr) expr.parameters.get(1));
                buffer.append(" second'");
                return;
            } else if (expr.parameters.size() == 3) {
				if(!(expr.parameters.get(0) instanceof SqlBinaryOpExpr) && !(expr.parameters.get(0) instanceof SqlIdentifierExpr)) {
					throw new FormaterException("ADD_SECONDS parameter(0) error");
				}
				buffer.append("timestamp");
				formatExpr((SqlExpr) expr.parameters.get(2));
				buffer.append(" + '");
				formatExpr((SqlExpr) expr.parameters.get(1));
				buffer.append(" ");
				formatExpr((SqlExpr) expr.parameters.get(0));
				buffer.append("'");
				return;
            }
        } else if (methodNameI.compareTo("DATEDIFF") == 0) {
            // The two-argument form returns whole seconds from the first argument to the second,
            // using the epoch of their difference. From 10:00:00 to 10:01:30 the result is 90.
            if (expr.parameters.size() == 2) {
                buffer.append(
                        "trunc(date_part('epoch',("); 
                formatExpr((SqlExpr) expr.parameters.get(1)); 
                buffer.append(" - ");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")))");
                return;
            } else if (expr.parameters.size() == 3) {
            	// Three-argument DATEDIFF(part, start, end). Arguments are emitted end first, as
            	// age(end, start) or (end - start). YEAR counts whole years. MONTH is years*12
            	// plus months: from 2020-01-15 to 2021-03-20 the age is 1 year 2 months, giving
            	// 14. DAY takes the day field; HOUR, MINUTE and SECOND divide the epoch of the
            	// difference by 3600, 60 or 1.
            	SqlExpr datepartExpr = (SqlExpr) expr.parameters.get(0);

                // The date part must be an identifier. It is uppercased with the English locale,
                // and the short aliases are compared exactly, so D, DD and DAY all select the day
                // branch.
                if (datepartExpr instanceof SqlIdentifierExpr) {
                    String datepart = ((SqlIdentifierExpr) datepartExpr).value;
                    
                    if (datepart == null || datepart.length() == 0){
                        throw new FormaterException("illegal datepart.");
                    }
                    datepart = datepart.toUpperCase(Locale.ENGLISH);
                    if("YEAR".equals(datepart) || "YY".equals(datepart) || "YYYY".equals(datepart)){
                        buffer.append("date_part('year',age(");
                        formatExpr((SqlExpr) expr.parameters.get(2));
                        buffer.append(",");
                        formatExpr((SqlExpr) expr.parameters.get(1));
                        buffer.append("))");
                        return;
                    }
                    if("MONTH".equals(datepart) || "MM".equals(datepart) || "M".equals(datepart)){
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
                    if("DAY".equals(datepart) || "DD".equals(datepart) || "D".equals(datepart)){
                        buffer.append("date_part('day',(");
                        formatExpr((SqlExpr) expr.parameters.get(2));
                        buffer.append(" - ");
                        formatExpr((SqlExpr) expr.parameters.get(1));
                        buffer.append("))");
                        return;
                    }
                    if("HOUR".equals(datepart) || "HH".equals(datepart)){
                        buffer.append("trunc(date_part('epoch',(");
                        formatExpr((SqlExpr) expr.parameters.get(2));
                        buffer.append(" - ");
                        formatExpr((SqlExpr) expr.parameters.get(1));
                        buffer.append(")) / 3600)");
                        return;
                    }
                    if("MINUTE".equals(datepart) || "MI".equals(datepart) || "N".equals(datepart)){
                        buffer.append("trunc(date_part('epoch',(");
                        formatExpr((SqlExpr) expr.parameters.get(2));
                        buffer.append(" - ");
                        formatExpr((SqlExpr) expr.parameters.get(1));
                        buffer.append(")) / 60)");
                        return;
                    }
                    if("SECOND".equals(datepart) || "SS".equals(datepart) || "S".equals(datepart)){
                        buffer.append("trunc(date_part('epoch',(");
                        formatExpr((SqlExpr) expr.parameters.get(2));
                        buffer.append(" - ");
                        formatExpr((SqlExpr) expr.parameters.get(1));
                        buffer.append(")))");
                        return;
                    }

                    // A date part that matches no branch is reported together with its uppercased
                    // name.
                    throw new FormaterException("not support datepart:" + datepart);
                } else {
                    throw new FormaterException("illegal datepart.");
                }

            } else {
                throw new FormaterException("ERROR");
            }
        } else if (methodNameI.compareTo("DATENAME") == 0) {
            // DATENAME(part, d) becomes DATE_PART('field', d). The part names and aliases are the
            // same as for DATEDIFF, plus QUARTER and DAYOFYEAR, which becomes doy.
            if (expr.parameters.size() == 2) {
                SqlExpr datepartExpr = (SqlExpr) expr.parameters.get(0);
                if (datepartExpr instanceof SqlIdentifierExpr) {
                    String datepart = ((SqlIdentifierExpr) datepartExpr).value;
                    
                    if (datepart == null || datepart.length() == 0){
                        throw new FormaterException("illegal datepart.");
                    }
                    datepart = datepart.toUpperCase(Locale.ENGLISH);
                    if("YEAR".equals(datepart) || "YY".equals(datepart) || "YYYY".equals(datepart)){
                        buffer.append("DATE_PART('year', ");
                        formatExpr((SqlExpr) expr.parameters.get(1));
                        buffer.append(")");
                        return;
                    }
                    if("MONTH".equals(datepart) || "MM".equals(datepart) || "M".equals(datepart)){
                        buffer.append("DATE_PART('month', ");
                        formatExpr((SqlExpr) expr.parameters.get(1));
                        buffer.append(")");
                        return;
                    }
                    if("QUARTER".equals(datepart) || "QQ".equals(datepart) || "Q".equals(datepart)){
                        buffer.append("DATE_PART('quarter', ");
                        formatExpr((SqlExpr) expr.parameters.get(1));
                        buffer.append(")");
                        return;
                    }
                    if("DAYOFYEAR".equals(datepart) || "DY".equals(datepart) || "Y".equals(datepart)){
                        buffer.append("DATE_PART('doy', ");
                        formatExpr((SqlExpr) expr.parameters.get(1));
                        buffer.append(")");
                        return;
                    }
                    if("DAY".equals(datepart) || "DD".equals(datepart) || "D".equals(datepart)){
                        buffer.append("DATE_PART('day', ");
                        formatExpr((SqlExpr) expr.parameters.get(1));
                        buffer.append(")");
                        return;
                    }
                    // Week gets + 1 added, so DATENAME(wk, d) becomes DATE_PART('week', d) + 1.
                    if("WEEK".equals(datepart) || "WK".equals(datepart) || "WW".equals(datepart)){
                        buffer.append("DATE_PART('week', ");
                        formatExpr((SqlExpr) expr.parameters.get(1));
                        buffer.append(") + 1");
                        return;
                    }
                    if("HOUR".equals(datepart) || "HH".equals(datepart)){
                        buffer.append("DATE_PART('hour', ");
                        formatExpr((SqlExpr) expr.parameters.get(1));
                        buffer.append(")");
                        return;
                    }
                    if("MINUTE".equals(datepart) || "MI".equals(datepart) || "N".equals(datepart)){
                        buffer.append("DATE_PART('minute', ");
                        formatExpr((SqlExpr) expr.parameters.get(1));
                        buffer.append(")");
                        return;
                    }
                    if("SECOND".equals(datepart) || "SS".equals(datepart) || "S".equals(datepart)){
                        buffer.append("DATE_PART('second', ");
                        formatExpr((SqlExpr) expr.parameters.get(1));
                        buffer.append(")");
                        return;
                    }

                    throw new FormaterException("not support datepart:" + datepart);
                }
            } else {
                throw new FormaterException("ERROR");
            }
        } else if (methodNameI.compareTo("DAYNAME") == 0) {
            // DAYNAME is written as a DATENAME(DW, x) call text, and is not mapped further by this
            // method.
            if (expr.parameters.size() == 1) {
                buffer.append("DATENAME(DW, ");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");
                return;
            } else {
                throw new FormaterException("ERROR");
            }
        } else if (methodNameI.compareTo("DAYOFMONTH") == 0) {
            if (expr.parameters.size() == 1) {
                buffer.append("DATE_PART('day', ");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");
                return;
            } else {
                throw new FormaterException("ERROR");
            }
        } else if (methodNameI.compareTo("DAYOFWEEK") == 0) {
            // isodow numbers the days Monday 1 through Sunday 7.
            if (expr.parameters.size() == 1) {
                buffer.append("DATE_PART('isodow', ");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");
                return;
            } else {
                throw new FormaterException("ERROR");
            }
        } else if (methodNameI.compareTo("DAYOFYEAR") == 0) {
            if (expr.parameters.size() == 1) {
                buffer.append("DATE_PART('doy', ");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");
                return;
            } else {
                throw new FormaterException("ERROR");
            }
        } else if (methodNameI.compareTo("GETDATE") == 0) {
            // GETDATE and NOW both map to LOCALTIMESTAMP, which is the current date and time
            // without a time zone.
            if (expr.parameters.size() == 0) {
                buffer.append("LOCALTIMESTAMP");
                return;
            } else {
                throw new FormaterException("ERROR");
            }
        } else if (methodNameI.compareTo("HOUR") == 0) {
            if (expr.parameters.size() == 1) {
                buffer.append("DATE_PART('hour', ");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");
                return;
            } else {
                throw new FormaterException("ERROR");
            }
        } else if (methodNameI.compareTo("MINUTE") == 0) {
            if (expr.parameters.size() == 1) {
                buffer.append("DATE_PART('minute', ");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");
                return;
            } else {
                throw new FormaterException("ERROR");
            }
        } else if (methodNameI.compareTo("MONTH") == 0) {
            if (expr.parameters.size() == 1) {
                buffer.append("DATE_PART('month', ");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");
                return;
            } else {
                throw new FormaterException("ERROR");
            }
        } else if (methodNameI.compareTo("MONTHNAME") == 0) {
            if (expr.parameters.size() == 1) {
                buffer.append("DATENAME(MM, ");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");
                return;
            } else {
                throw new FormaterException("ERROR");
            }
        } else if (methodNameI.compareTo("NOW") == 0) {
            if (expr.parameters.size() == 0) {
                buffer.append("LOCALTIMESTAMP");
                return;
            } else {
                throw new FormaterException("ERROR");
            }
        } else if (methodNameI.compareTo("QUARTER") == 0) {
            if (expr.parameters.size() == 1) {
                buffer.append("DATE_PART('quarter', ");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");
                return;
            } else {
                throw new FormaterException("ERROR");
            }
        } else if (methodNameI.compareTo("SECOND") == 0) {
            if (expr.parameters.size() == 1) {
                buffer.append("DATE_PART('second', ");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");
                return;
            } else {
                throw new FormaterException("ERROR");
            }
        } else if (methodNameI.compareTo("WEEK") == 0) {
            if (expr.parameters.size() == 1) {
                buffer.append("DATE_PART('week', ");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");
                return;
            } else {
                throw new FormaterException("ERROR");
            }
        } else if (methodNameI.compareTo("YEAR") == 0) {
            if (expr.parameters.size() == 1) {
                buffer.append("DATE_PART('year', ");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");
                return;
            } else {
                throw new FormaterException("ERROR");
            }
        } else if (methodNameI.compareTo("TO_DATE") == 0) {
            // TO_DATE accepts only one argument, with no format string. The value is cast straight
            // to TIMESTAMP.
            if (expr.parameters.size() == 1) {
                buffer.append("CAST(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(" AS TIMESTAMP)");
                return;
            } else {
                throw new FormaterException("ERROR");
            }
        } else if (methodNameI.compareTo("MONTHS_BETWEEN") == 0) {
            // The arguments are swapped, so MONTHS_BETWEEN(a, b) is written as DATEDIFF(MM, b, a)
            // call text.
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
        } else if (methodNameI.compareTo("ADD_MONTHS") == 0) {
            // ADD_MONTHS, ADD_YEARS, ADD_DAYS, ADD_HOURS, ADD_MINUTES and ADD_SECONDS all emit
            // base + 'n unit'. ADD_DAYS(fdate, 3) gives fdate + '3 day'. The base must be an
            // identifier or a binary expression, so a literal or a function call as base is
            // rejected.
            if (expr.parameters.size() == 2) {
            	if(!(expr.parameters.get(0) instanceof SqlBinaryOpExpr)	&& !(expr.parameters.get(0) instanceof SqlIdentifierExpr)) {
					throw new FormaterException("ADD_MONTHS parameter(0) error");
				}
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(" + '");
                formatExpr((SqlExpr) expr.parameters.get(1));
                buffer.append(" month'");
                return;
            } else {
                throw new FormaterException("ERROR");
            }
        } else if (methodNameI.compareTo("ADD_YEARS") == 0) {
            if (expr.parameters.size() == 2) {
				if(!(expr.parameters.get(0) instanceof SqlBinaryOpExpr) && !(expr.parameters.get(0) instanceof SqlIdentifierExpr)) {
					throw new FormaterException("ADD_YEARS parameter(0) error");
				}
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(" + '");
                formatExpr((SqlExpr) expr.parameters.get(1));
                buffer.append(" year'");
                return;
            } else {
                throw new FormaterException("ERROR");
            }
        } else if (methodNameI.compareTo("ADD_DAYS") == 0) {
            if (expr.parameters.size() == 2) {
            	if(!(expr.parameters.get(0) instanceof SqlBinaryOpExpr)	&& !(expr.parameters.get(0) instanceof SqlIdentifierExpr)) {
					throw new FormaterException("ADD_DAYS parameter(0) error");
				}
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(" + '");
                formatExpr((SqlExpr) expr.parameters.get(1));
                buffer.append(" day'");
                return;
            } else {
                throw new FormaterException("ERROR");
            }
        } else if (methodNameI.compareTo("ADD_HOURS") == 0) {
            if (expr.parameters.size() == 2) {
            	if(!(expr.parameters.get(0) instanceof SqlBinaryOpExpr)	&& !(expr.parameters.get(0) instanceof SqlIdentifierExpr)) {
					throw new FormaterException("ADD_HOURS parameter(0) error");
				}
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(" + '");
                formatExpr((SqlExpr) expr.parameters.get(1));
                buffer.append(" hour'");
                return;
            } else {
                throw new FormaterException("ERROR");
            }
        } else if (methodNameI.compareTo("ADD_MINUTES") == 0) {
            if (expr.parameters.size() == 2) {
            	if(!(expr.parameters.get(0) instanceof SqlBinaryOpExpr)	&& !(expr.parameters.get(0) instanceof SqlIdentifierExpr)) {
					throw new FormaterException("ADD_MINUTES parameter(0) error");
				}
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(" + '");
                formatExpr((SqlExpr) expr.parameters.get(1));
                buffer.append(" minute'");
                return;
            } else {
                throw new FormaterException("ERROR");
            }
        } else if (methodNameI.compareTo("ADD_SECONDS") == 0) {
            if (expr.parameters.size() == 2) {
            	if(!(expr.parameters.get(0) instanceof SqlBinaryOpExpr)	&& !(expr.parameters.get(0) instanceof SqlIdentifierExpr)) {
					throw new FormaterException("ADD_SECONDS parameter(0) error");
				}
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(" + '");
                formatExpr((SqlExpr) expr.parameters.get(1));
                buffer.append(" second'");

                return;
            } else {
                throw new FormaterException("ERROR");
            }
        } else if (methodNameI.compareTo("ASCII") == 0) {
            if (expr.parameters.size() == 1) {
                buffer.append("ASCII(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");

                return;
            } else {
                throw new FormaterException("ERROR");
            }
        } else if (methodNameI.compareTo("CHAR") == 0) {
            // ASCII and CHAR both pass through by name with a single argument.
            if (expr.parameters.size() == 1) {
                buffer.append("CHAR(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");

                return;
            } else {
                throw new FormaterException("ERROR");
            }
        } else if (methodNameI.compareToIgnoreCase("CHARINDEX") == 0) {
            // With two arguments, CHARINDEX(sub, s) becomes POSITION(sub IN s), keeping the same
            // argument order.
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
        } else if (methodNameI.compareTo("NEWID") == 0) {
            if (expr.parameters.size() == 0) {
                // The result of the target's NEWID() call is lowercased. The call takes no
                // arguments.
                buffer.append("LOWER(NEWID())");

                return;
            } else {
                throw new FormaterException("ERROR");
            }
        } else if (methodNameI.compareTo("NEWBOSID") == 0) {

            if (expr.parameters.size() == 1) {

                buffer.append("NEWBOSID(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");

                return;
            } else {
                throw new FormaterException("Unrecognized parameters");
            }
        } else if (methodNameI.compareTo("CONCAT") == 0) {

            // CONCAT needs at least one argument. The loop writes every argument except the last,
            // each followed by ", ", and then writes the last one. CONCAT(a, b, c) keeps its shape
            // as CONCAT(a, b, c).
            if (expr.parameters.size() >= 1) {

                buffer.append("CONCAT(");

                for (int pi = 0 , ps = expr.parameters.size()-1; pi < ps; pi++) {
                    formatExpr((SqlExpr) expr.parameters.get(pi));
                    buffer.append(", ");
                }

                formatExpr((SqlExpr) expr.parameters.get(expr.parameters.size()-1));

                buffer.append(")");

                return;
            } else {
                throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
            }
        }else if (methodNameI.compareToIgnoreCase("LEFT") == 0) {
            if (expr.parameters.size() == 2) {
                // LEFT(s, n) becomes SUBSTR(s, 1, n), which takes n characters starting at
                // position 1.
                buffer.append("SUBSTR(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(", 1, ");
                formatExpr((SqlExpr) expr.parameters.get(1));
                buffer.append(")");
                return;
            } else {
                throw new FormaterException("ERROR");
            }
        } else if (methodNameI.compareTo("LEN") == 0) {
            if (expr.parameters.size() == 1) {
                // LEN and LENGTH both count characters through CHAR_LENGTH, not bytes.
                buffer.append("CHAR_LENGTH(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");
                return;
            } else {
                throw new FormaterException("ERROR");
            }
        } else if (methodNameI.compareTo("LENGTH") == 0) {
            if (expr.parameters.size() == 1) {
                buffer.append("CHAR_LENGTH(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");
                return;
            } else {
                throw new FormaterException("ERROR");
            }
        } else if (methodNameI.compareTo("LOWER") == 0) {
            if (expr.parameters.size() == 1) {
                buffer.append("LOWER(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");

                return;
            } else {
                throw new FormaterException("ERROR");
            }
        } else if (methodNameI.compareTo("LCASE") == 0) {
            if (expr.parameters.size() == 1) {
                // LCASE is an alias for LOWER. Further down, UCASE is likewise an alias for UPPER.
                buffer.append("LOWER(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");

                return;
            } else {
                throw new FormaterException("ERROR");
            }
        } else if (methodNameI.compareTo("LTRIM") == 0) {
            if (expr.parameters.size() == 1) {
                buffer.append("LTRIM(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");
                return;
            } else {
                throw new FormaterException("ERROR");
            }
        } else if (methodNameI.compareTo("REPLACE") == 0) {
            // REPLACE has no return of its own. It is the last branch its path reaches, so the
            // method ends here anyway.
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
        } else if (methodNameI.compareTo("RIGHT") == 0) {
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
        } else if (methodNameI.compareTo("RTRIM") == 0) {
            if (expr.parameters.size() == 1) {
                buffer.append("RTRIM(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");

                return;
            } else {
                throw new FormaterException("ERROR");
            }
        } else if (methodNameI.compareTo("SOUNDEX") == 0) {
            if (expr.parameters.size() == 1) {
                buffer.append("SOUNDEX(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");

                return;
            } else {
                throw new FormaterException("ERROR");
            }
        } else if (methodNameI.compareTo("SUBSTRING") == 0) {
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
        } else if (methodNameI.compareTo("TRIM") == 0) {
            if (expr.parameters.size() == 1) {
                // TRIM is nested as LTRIM(RTRIM(x)), which strips spaces on both sides.
                buffer.append("LTRIM(RTRIM(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append("))");

                return;
            } else {
                throw new FormaterException("ERROR");
            }
        } else if (methodNameI.compareTo("UCASE") == 0) {
            if (expr.parameters.size() == 1) {
                buffer.append("UPPER(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");

                return;
            } else {
                throw new FormaterException("ERROR");
            }
        } else if (methodNameI.compareTo("UPPER") == 0) {
            if (expr.parameters.size() == 1) {
                buffer.append("UPPER(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(")");

                return;
            } else {
                throw new FormaterException("ERROR");
            }
        } else if (methodNameI.compareTo("TOCHAR") == 0 || methodNameI.compareTo("TO_CHAR") == 0) {
            // With one argument, TO_CHAR casts to VARCHAR. With two, the second argument is cast
            // to SqlCharExpr and only three date layouts are accepted, compared ignoring case. Any
            // other combination throws.
            if (expr.parameters.size() == 1) {
                buffer.append("CAST(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(" AS VARCHAR)");
                return;
            } else if (expr.parameters.size() == 2 && ((SqlCharExpr) expr.parameters.get(1)).text
                    .compareToIgnoreCase("YYYY-MM-DD") == 0) {
                buffer.append("TO_CHAR(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(", 'YYYY-MM-DD')");
                return;
            } else if (expr.parameters.size() == 2 && ((SqlCharExpr) expr.parameters.get(1)).text
                    .toString().compareToIgnoreCase("YYYY-MM-DD HH24:MI:SS") == 0) {
                buffer.append("TO_CHAR(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(", 'YYYY-MM-DD HH24:MI:SS')");
                return;
            } else if (expr.parameters.size() == 2 && ((SqlCharExpr) expr.parameters.get(1)).text
                    .toString().compareToIgnoreCase("YYYY-MM-DD HH24:MI:SS.FF9") == 0) {
                buffer.append("TO_CHAR(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(", 'YYYY-MM-DD HH24:MI:SS.FF9')");
                return;
            } else if (expr.parameters.size() == 3 && ((SqlCharExpr) expr.parameters.get(1)).text.
                    compareToIgnoreCase("NUMBER") == 0) {
                if (expr.parameters.get(2).getClass() == SqlCharExpr.class) {
                    buffer.append("TO_CHAR(");
                    formatExpr((SqlExpr) expr.parameters.get(0));
                    buffer.append(", ");
                    formatExpr((SqlExpr) expr.parameters.get(2));
                    buffer.append(")");
                    return;
                } else if (expr.parameters.get(2).getClass() == SqlIntExpr.class) {
                    buffer.append("Trim(TO_CHAR(");
                    formatExpr((SqlExpr) expr.parameters.get(0));
                    buffer.append(", '999999999999999999999999999990D");
                    int precision = ((SqlIntExpr) expr.parameters.get(2)).value;
                    for (int i = 0; i < precision; i++) {
                        buffer.append("9");
                    }
                    buffer.append("'))");
                    return;
                } else {
                    throw new FormaterException("unexcept parameters size: " + expr.parameters.size());
                }
            } else {
                throw new FormaterException("not support function " + methodNameI);
            }
        } else if (methodNameI.compareTo("ISNULL") == 0) {
            // ISNULL(a, b) becomes CASE WHEN a IS NULL THEN b ELSE a END. Because of this, a is
            // written into the output twice.
            if (expr.parameters.size() == 2) {
                buffer.append("CASE WHEN ");

                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(" IS NULL THEN ");
                formatExpr((SqlExpr) expr.parameters.get(1));
                buffer.append(" ELSE ");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(" END");
                return;
            } else {
                throw new FormaterException("ERROR");
            }
        } else if (methodNameI.compareTo("NULLIF") == 0) {
            if (expr.parameters.size() == 2) {
                buffer.append("NULLIF(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(", ");
                formatExpr((SqlExpr) expr.parameters.get(1));
                buffer.append(")");
                return;
            } else {
                throw new FormaterException("ERROR");
            }
        } else if (methodNameI.compareTo("TO_NUMBER") == 0) {
            // 通过转化为float 来实现数值的运算
            if (expr.parameters.size() == 1) {
                buffer.append("CAST(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(" AS FLOAT)");
                return;
            } else {
                throw new FormaterException("ERROR");
            }
        }
        else if (methodNameI.compareTo("TO_INT") == 0 || methodNameI.compareTo("TO_INTEGER") == 0) {
            if (expr.parameters.size() == 1) {
                // The value goes through FLOAT first, so text holding a decimal such as '12.0' can
                // still reach INTEGER.
                buffer.append("CAST(CAST(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(" AS FLOAT) AS INTEGER)");
                return;
            } else {
                throw new FormaterException("ERROR");
            }
        } else if (methodNameI.compareTo("TO_DECIMAL") == 0 || methodNameI.compareTo("DECIMAL") == 0 || methodNameI
                .compareTo("DEC") == 0) {
            // One argument gives a plain DECIMAL. Three arguments supply precision and scale, so
            // TO_DECIMAL(x, 18, 4) gives CAST(x AS DECIMAL(18, 4)). Two arguments are rejected and
            // the count is reported.
            if (expr.parameters.size() == 1) {
                buffer.append("CAST(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(" AS DECIMAL)");
                return;
            } else if (expr.parameters.size() == 3) {
                buffer.append("CAST(");
                formatExpr((SqlExpr) expr.parameters.get(0));
                buffer.append(" AS DECIMAL(");
                formatExpr((SqlExpr) expr.parameters.get(1));
                buffer.append(", ");
                formatExpr((SqlExpr) expr.parameters.get(2));
                buffer.append("))");
                return;
            } else {
                throw new FormaterException("TO_DECIMAL's parameters num: " + expr.parameters.size());
            }
        } else if (methodNameI.compareTo("NATIVE_TYPE") == 0) {
            if (expr.parameters.size() == 1) {
                // The single argument must be a character literal. Its text is mapped by
                // nativeType on the DataType instance for code 5, and the result is written as a
                // new quoted literal.
                SqlCharExpr cexpr = (SqlCharExpr) expr.parameters.get(0);
                String type = cexpr.text;
                type = DataType.getDataType(5).nativeType(type);
                formatExpr(new SqlCharExpr(type));
                return;
            } else {
                throw new FormaterException("ERROR parameterNATIVE_TYPE");
            }
        }
        else if (methodNameI.compareTo("FIND_IN_SET") == 0) {
             // Writes the first parameter's string form, then = any over a ? placeholder. The
             // second argument itself is not written to the buffer.
             if(expr.parameters.size() == 2 ){
                 buffer.append(expr.parameters.get(0));
                 buffer.append(" =any(?) ");
             }
             else{
                 throw new FormaterException("Unrecognized parameters");
             }
        }
        else if (methodNameI.compareTo("NOT_FIND_IN_SET") == 0) {
            // The negated form follows the same shape, using != any with a ? placeholder.
            if(expr.parameters.size() == 2 ){
                buffer.append(expr.parameters.get(0));
                buffer.append(" !=any(?) ");
            }
            else{
                throw new FormaterException("Unrecognized parameters");
            }
        }
        else {
            // 非内置函数
            formeatUnkownMethodInvokeExpr(expr);
        }
    }

    @Override
    protected void formatBinaryOpExpr(SqlBinaryOpExpr expr, boolean appendBrace) throws
            FormaterException {
        // Only the left operand is written for IS and IS NOT, and it is always wrapped: (a IS
        // NULL). The right side of the node is never written.
        if (expr.operator == SqlBinaryOpExpr.Is) {
            buffer.append("(");
            formatExpr(expr.left);
            buffer.append(" IS NULL)");
        } else if (expr.operator == SqlBinaryOpExpr.IsNot) {
            buffer.append("(");
            formatExpr(expr.left);
            buffer.append(" IS NOT NULL)");
        }

        else if (expr.operator == SqlBinaryOpExpr.Dot) {
            // Qualified names are joined with a dot and no spaces or parentheses, so t plus col
            // gives t.col.
            formatExpr(expr.left);
            buffer.append(".");
            formatExpr(expr.right);
        } else if (expr.operator == SqlBinaryOpExpr.Escape) {
            // Both sides are written without braces, so a LIKE on the left comes out as x LIKE
            // 'a!%' ESCAPE '!' with no extra parentheses.
            formatExpr(expr.left, false);
            buffer.append(" ESCAPE ");
            formatExpr(expr.right, false);
        } else if (expr.operator == SqlBinaryOpExpr.Equality) {
            // Equality is never bracketed, whatever appendBrace says.
            formatExpr(expr.left);
            buffer.append(" = ");
            
            // Lowercasing happens only when the left side is a bare metadata token identifier and
            // the right side is a plain char literal. Any other shape goes through formatExpr
            // unchanged.
            if ((expr.right instanceof SqlCharExpr) && (expr.left instanceof SqlIdentifierExpr)) {
                String ident = (((SqlIdentifierExpr)expr.left).value).toUpperCase(Locale.ENGLISH);
    
                if (Token.KSQL_COL_NAME.value.equals(ident) || 
                Token.KSQL_COL_DEFAULT.value.equals(ident) ||
                Token.KSQL_COL_TABNAME.value.equals(ident) ||
                Token.INDNAME.value.equals(ident) ||
                Token.TABNAME.value.equals(ident) ||
                Token.KSQL_CONS_NAME.value.equals(ident) ||
                Token.KSQL_CONS_TABNAME.value.equals(ident) ||
                Token.KSQL_CONS_TYPE.value.equals(ident)
                    ) {
                    formatChar((SqlCharExpr)expr.right, true); // 元数据查询条件中的表名、列名等值转小写
                } else {
                    formatExpr(expr.right);
                }
            } else {
                formatExpr(expr.right);
            }

        } else if (expr.operator == SqlBinaryOpExpr.Add) {
            // Nested additions are formatted without their own parentheses, so chains flatten. ((a
            // + b) + c) with appendBrace true gives (a + b + c). A child using a different
            // operator keeps its default bracing.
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
        } else if (expr.operator == SqlBinaryOpExpr.As) {
            // An identifier, char or nchar alias is lowercased and written bare, with no quotes.
            // So x AS 'Total' gives x AS total.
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
        } else {
            if (appendBrace) {
                buffer.append("(");
            }

            formatExpr(expr.left);

            // LIKE and ILIKE are both written as LIKE, and NOT ILIKE as NOT LIKE. Bitwise
            // operators and Modulus throw after the left operand has been written. Mod is written
            // as %.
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
                case SqlBinaryOpExpr.ILike:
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
                case SqlBinaryOpExpr.NotILike:
                    buffer.append(" NOT LIKE ");
                    break;
                case SqlBinaryOpExpr.Concat:
                    buffer.append(" || ");
                    break;
                case 44:
                    buffer.append(" LIKE ");
                    break;
				default:
					throw new FormaterException("not support");
            }
            formatExpr(expr.right);

            if (appendBrace) {
                buffer.append(")");
            }
        }
    }
    
    @Override
    protected void formatCreateTableStmt(SqlCreateTableStmt stmt)
            throws FormaterException {
        validateCreateTableStmt(stmt);

        buffer.append("CREATE");

        int temporary_table_type = 0;
        if (UUTN.isGlobalTempTable(stmt.name)) {
            buffer.append(" TEMPORARY");
            // stmt.name is changed in place, so the statement object keeps the shortened name
            // after formatting.
            stmt.name = stmt.name.substring(2);
            temporary_table_type = 1;
        } else if (UUTN.isTempTable(stmt.name)) {
            buffer.append(" TEMPORARY");
            stmt.name = stmt.name.substring(1);
            temporary_table_type = 2;
        }

        buffer.append(" TABLE ");

        // The table name is written as it stands after prefix removal, without lowercasing.
        // Columns, by contrast, are lowercased in formatColumnDef.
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

        // Every constraint is preceded by ", " and so follows the column list inside the same
        // parentheses.
        formatTableConstraintList(stmt.constraintList);

        buffer.append(")");
        // The global case adds ON COMMIT DELETE ROWS, which empties the table at each commit. The
        // local case adds ON COMMIT PRESERVE ROWS, which keeps rows for the session.
        if (temporary_table_type == 1) {
            buffer.append(" ON COMMIT DELETE ROWS ");
        } else if (temporary_table_type == 2) {
            buffer.append(" ON COMMIT PRESERVE ROWS ");
        }
    }

    /**
     * Set when a FROM clause names the index metadata table. formatIdentifierExpr reads it to
     * choose tablename over table_name. Once set, it stays true for later statements formatted by
     * the same instance.
     */
    private boolean isIndexQuery = false; 
    @Override
    protected void formatTableSource(SqlTableSourceBase tableSource) throws FormaterException {
        if (tableSource == null) {
            return;
        }

        if (tableSource instanceof SqlTableSource) {
            SqlTableSource simpleTableSource = (SqlTableSource) tableSource;

            if (simpleTableSource.name.equalsIgnoreCase(Token.USERTABLES.value)) {
                buffer.append("information_schema.tables");
            } else if (simpleTableSource.name.equalsIgnoreCase(Token.USERCOLUMNS.value)) {
                buffer.append("information_schema.columns");
            } else if (simpleTableSource.name.equalsIgnoreCase(Token.SYSINDEXES.value)) {
            	// pg_indexes names its table column tablename. Setting the flag here lets a later
            	// TABNAME identifier pick that name.
            	buffer.append("pg_indexes");
            	isIndexQuery = true;
            } else if (simpleTableSource.name.equalsIgnoreCase(Token.SYSCONSTRAINTS.value)) {
                buffer.append("information_schema.table_constraints");
            } else {
                String name = simpleTableSource.name.toLowerCase();
                buffer.append(name);
            }            

            if (simpleTableSource.alias != null && simpleTableSource.alias.length() != 0) {
                buffer.append(" ");
                buffer.append(simpleTableSource.alias.toLowerCase());
            }
        } else if (tableSource instanceof SqlJoinedTableSource) {
            SqlJoinedTableSource joinedTable = (SqlJoinedTableSource) tableSource;

            formatTableSource(joinedTable.left);

            // Join sources recurse into both sides. Join types other than the five listed throw
            // after the left side is written. A comma join with a condition would still get an ON
            // clause.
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
            SqlSubQueryTableSource subQueryTableSource = (SqlSubQueryTableSource) tableSource;

            // The subquery is parenthesised. Its alias is written only when not null, and unlike
            // simple sources an empty alias is not skipped.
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

    @Override
    protected void formatPriorIdentifierExpr(SqlPriorIdentifierExpr expr) throws FormaterException {
        // PRIOR belongs to hierarchical queries, which formatSelect also rejects. Any PRIOR
        // reference fails here.
        throw new FormaterException("Not Support. PriorIdentifierExpr");
    }

    @Override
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

            flag = true;
        }

        buffer.append(")");
    }

    @Override
    protected void formatChar(SqlCharExpr expr) {
        // Plain literals keep their case. Only the equality branch in formatBinaryOpExpr asks for
        // lowercasing.
        formatChar(expr, false);
    }

    /**
     * The optional lowercasing runs first. The four constraint-type tokens are then matched
     * ignoring case and replaced by P, R, U or C. The result is written between single quotes.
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

    @Override
    protected void formatIdentifierExpr(SqlExpr expr) {
        // 元数据字段名替换为 information_schema / pg_indexes 的列名
        String ident = ((SqlIdentifierExpr)expr).value;


        if (ident.equalsIgnoreCase(Token.KSQL_COL_NAME.value)) {
            ident = "column_name";
        } else if (ident.equalsIgnoreCase(Token.KSQL_COL_TABNAME.value)) {
            ident = "table_name";
        } else if (ident.equalsIgnoreCase(Token.INDNAME.value)) {
            ident = "indexname";
        } else if (ident.equalsIgnoreCase(Token.TABNAME.value)) {
        	// TABNAME maps to tablename after a FROM on the index metadata table, which sets
        	// isIndexQuery, and to table_name otherwise.
        	if(isIndexQuery){
        		ident = "tablename";  
        	}
        	else{
        		ident = "table_name"; 
        	}
          
        } else if (ident.equalsIgnoreCase(Token.KSQL_CONS_NAME.value)) {
            ident = "constraint_name";
        } else if (ident.equalsIgnoreCase(Token.KSQL_CONS_TABNAME.value)) {
            ident = "table_name";
        } else if (ident.equalsIgnoreCase(Token.KSQL_COL_DEFAULT.value)) {
            // data_default and nullable match the column aliases given in the USERCOLUMNS subquery
            // that FormatDeleteUsing builds.
            ident = "data_default";
        } else if (ident.equalsIgnoreCase(Token.KSQL_COL_NULLABLE.value)) {
            ident = "nullable";
        } else if (ident.equalsIgnoreCase(Token.KSQL_CONS_TYPE.value)) {
            ident = "constraint_type";
        }

        // The isEmpty check keeps startsWith from being evaluated on an empty name. Unquoted names
        // are written with their original case.
        if (!ident.isEmpty() && ident.startsWith("\"")){
            // 带双引号的标识符转小写
            ident = ident.toLowerCase();
            buffer.append(ident);
        }else if (ident.equalsIgnoreCase("KSQL_SEQ")){
            // The KSQL_SEQ identifier is rendered through formatIdentity rather than as a name.
            formatIdentity(expr);
        }else{
            buffer.append(ident);
        }
    }

    @Override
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
            while (iterator.hasNext()) {
                Object colItem = iterator.next();

                // A list entry may be an identifier expression or a plain String. Anything else
                // throws, and its string form is included in the message.
                if (colItem instanceof SqlIdentifierExpr) {
                    SqlIdentifierExpr identExpr = (SqlIdentifierExpr) colItem;

                    // 'KSQL_SEQ' 列略过,不写入列清单
                    if (identExpr.value.equalsIgnoreCase("KSQL_SEQ")){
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
                // flag becomes true only once a column has actually been written. hasRowNum is
                // then reset for the next column. So columns KSQL_SEQ, a, b give (a, b) with no
                // leading comma.
                flag = !hasRowNum || flag;
                hasRowNum = false;
            }

            buffer.append(")");
        }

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
            // With no VALUES list, the subquery follows after a space, as in INSERT INTO t (a)
            // SELECT ....
            formatSelectBase(stmt.insert.subQuery);
        }
    }

    @Override
    protected void formatUpdateStmt(SqlUpdateStmt stmt) throws FormaterException {
        SqlUpdate update = stmt.update;

        buffer.append("UPDATE ");
        buffer.append(update.updateTable.name.toLowerCase());
        if(update.updateTable.alias != null){
            buffer.append(" ");
            buffer.append(update.updateTable.alias.toLowerCase());
        }

        buffer.append(" SET ");

        Iterator iterator = update.updateList.iterator();
        // Multi-column items are collected here so the FROM and WHERE passes below can find them
        // after the SET list is complete.
        List subqueryUpdateItemList = new ArrayList();
        int count = 0;
        boolean flag = false;
        while (iterator.hasNext()) {
            AbstractUpdateItem abstract_item = (AbstractUpdateItem) iterator.next();

            if (flag) {
                buffer.append(", ");
            }

            if (abstract_item instanceof SqlUpdateItem) {
                SqlUpdateItem item = (SqlUpdateItem) abstract_item;
                buffer.append(item.name.toLowerCase());

                buffer.append(" = ");

                formatExpr(item.expr);
            } else if (abstract_item instanceof SubQueryUpdateItem) {
                SubQueryUpdateItem queryItem = (SubQueryUpdateItem) abstract_item;

                if (queryItem.columnList.size() == 1) {
                    String column = (String) queryItem.columnList.get(0);
                    // A single-column item writes the lowercased column and the whole subquery in
                    // parentheses, for example a = (SELECT max(x) FROM s).
                    buffer.append(column.toLowerCase());

                    buffer.append(" = (");

                    formatSelectBase(queryItem.subQuery);

                    buffer.append(")");
                } else {
                    subqueryUpdateItemList.add(abstract_item);

                    for (int i = 0; i < queryItem.columnList.size(); ++i) {
                        String column = (String) queryItem.columnList.get(i);

                        if (i != 0) {
                            buffer.append(", ");
                        }
                        buffer.append(column.toLowerCase());

                        buffer.append(" = ");
                        if (queryItem.subQuery instanceof SqlSelect) {
                            SqlSelect subQuerySelect = (SqlSelect) queryItem.subQuery;

                            // The i-th column takes the i-th select item. So UPDATE t SET (a, b) =
                            // (SELECT x.c, x.d FROM s x WHERE ...) gives a = x.c, b = x.d. The
                            // select list must have at least as many items as there are columns.
                            SqlSelectItem subSelectItem = (SqlSelectItem) subQuerySelect.selectList.get(i);
                            // The tableSourceAlias tag is attached to the expression object
                            // itself, so it stays on the tree after formatting.
                            if (subQuerySelect != null && subQuerySelect.tableSource != null && subQuerySelect.tableSource.alias != null && !subQuerySelect.tableSource.alias.trim().equals(""))
                                subSelectItem.expr.addExtAttr("tableSourceAlias", subQuerySelect.tableSource.alias);
                            formatExpr(subSelectItem.expr, false);

                            ++count;

                            flag = true;
                        }
                        else {
                        	throw new FormaterException("TODO");
                        }
                    }
                }
            } else {
                throw new FormaterException("not support");
            }

            // Set after every item, so each later item is preceded by ", ".
            flag = true;
        }

        if (update.tableSource != null) {
        	// An UPDATE that carries its own table source is rejected after the SET list has been
        	// written.
        	throw new FormaterException("not support");
        }
        // 子查询表源中带别名的字符常量,在条件中替换为常量本身
        Map litertalMap = new HashMap();
        // Each collected subquery contributes its table source to one FROM list, joined by ", ".
        // For example, two items over s x and r y give FROM s x, r y.
        for (int i = 0; i < subqueryUpdateItemList.size(); ++i) {
            if (i == 0) {
                buffer.append(" FROM ");
            } else {
                buffer.append(", ");
            }

            SubQueryUpdateItem queryItem = (SubQueryUpdateItem) subqueryUpdateItemList.get(i);

            if (queryItem.subQuery instanceof SqlSelect) {
                SqlSelect subQuerySelect = (SqlSelect) queryItem.subQuery;
                formatTableSource(subQuerySelect.tableSource);
                // When the table source is itself a subquery, every aliased char literal in its
                // select list is recorded under the key alias.column. With (SELECT 'A' AS kind
                // ...) v, that is v.kind mapped to 'A'.
                if (subQuerySelect.tableSource instanceof SqlSubQueryTableSource) {
                    String tabSrcAlias = subQuerySelect.tableSource.alias;
                    SqlSelectBase subTabSourceQuery = ((SqlSubQueryTableSource) subQuerySelect.tableSource).subQuery;
                    if (subTabSourceQuery instanceof SqlSelect) {
                        List selectList = ((SqlSelect) subTabSourceQuery).selectList;
                        for (int j = 0; j < selectList.size(); ++j) {
                            SqlSelectItem selectItem = (SqlSelectItem) selectList.get(j);
                            if (selectItem.alias != null && selectItem.alias.length() != 0) {
                                if (selectItem.expr instanceof SqlCharExpr) {
                                    String literalName = tabSrcAlias.toLowerCase() + "." + selectItem.alias.toLowerCase();
                                    litertalMap.put(literalName, selectItem.expr);
                                }
                            }

                        }
                    }
                }
                if (subQuerySelect.condition != null) {
                    // The rewrite replaces the condition on the tree before the WHERE pass below
                    // formats it. The map is shared across items, so literals recorded for earlier
                    // items also apply to later ones.
                    subQuerySelect.condition = replaceLiteral(subQuerySelect.condition, litertalMap);
                }
        } else {
        	throw new FormaterException("TODO");
        }
            
        }

        // process where
        flag = false;
        // The UPDATE's own condition comes first. Each collected subquery condition is then joined
        // with AND, or opens WHERE if there is none yet. This gives WHERE cond AND x.id = t.id.
        if (update.condition != null) {
            buffer.append(" WHERE ");
            formatExpr(update.condition);

            flag = true;
        }

        for (int i = 0; i < subqueryUpdateItemList.size(); ++i) {
            SubQueryUpdateItem queryItem = (SubQueryUpdateItem) subqueryUpdateItemList.get(i);

            if (queryItem.subQuery instanceof SqlSelect) {
                SqlSelect subQuerySelect = (SqlSelect) queryItem.subQuery;

                if (subQuerySelect.condition != null) {

                    if (flag) {
                        buffer.append(" AND ");
                    } else {
                        buffer.append(" WHERE ");
                    }
                    formatExpr(subQuerySelect.condition);

                    flag = true;
                }
            } else {
            	throw new FormaterException("TODO");
            }
        }
    }

    /**
     * Only binary-operator trees are walked. Any other expression, such as a function call, is
     * returned unchanged, so its arguments are never searched.
     */
    private SqlExpr replaceLiteral(SqlExpr expr, Map literalMap) {
        if (expr instanceof SqlBinaryOpExpr) {
            expr = replaceLiteral((SqlBinaryOpExpr) expr, literalMap);
        }
        return expr;
    }

    /**
     * A dot between two identifiers is looked up as lowercase qualifier.name. On a match, the
     * whole node is replaced by the recorded literal, so v.kind = t.k becomes 'A' = t.k.
     */
    private SqlExpr replaceLiteral(SqlBinaryOpExpr expr, Map literalMap) {
        if (expr.left instanceof SqlIdentifierExpr && expr.right instanceof SqlIdentifierExpr
                && expr.operator == SqlBinaryOpExpr.Dot) {
            SqlIdentifierExpr leftIdentExpr = (SqlIdentifierExpr) expr.left;
            SqlIdentifierExpr rightIdentExpr = (SqlIdentifierExpr) expr.right;
            String name = leftIdentExpr.value.toLowerCase() + "." + rightIdentExpr.value.toLowerCase();

            SqlExpr literalExpr = (SqlExpr) literalMap.get(name);
            if (literalExpr != null) {
                return literalExpr;
            }
        } else {
            // Other operators recurse into both children and store the results back. The tree is
            // therefore changed in place, and the same node is returned.
            expr.left = replaceLiteral(expr.left, literalMap);
            expr.right = replaceLiteral(expr.right, literalMap);
        }

        return expr;
    }


    @Override
    protected void formatDeleteStmt(SqlDeleteStmt stmt) throws FormaterException {
        SqlDelete delete = stmt.delete;

        buffer.append("DELETE ");

        // 多表删除转换为 delete from t1 using t2 的形式
        if ( delete.tableName != null && delete.tableName.length() > 0){
            if (delete.tableSource != null){
                buffer.append(" FROM ");
                // In this branch the table name is written as given, not through formatTableName.
                buffer.append(delete.tableName);
                buffer.append(" using ");

                formatTableSource(delete.tableSource);

                if ( delete.condition != null ){
                    buffer.append(" WHERE ");
                    formatExpr(delete.condition);
                }
            }else{
                buffer.append("FROM ");
                buffer.append(formatTableName(delete.tableName));

                if ( delete.condition != null ){
                    buffer.append(" WHERE ");
                    formatExpr(delete.condition);
                }
            }
        }else {
            buffer.append("FROM ");

            if (delete.tableSource != null){
                // A joined source has already written where plus the join condition, so the
                // delete's own condition is added with AND. Other sources start a fresh WHERE.
                if (delete.tableSource.getClass() == SqlJoinedTableSource.class ){
                    FormatDeleteUsing (delete.tableSource);

                    if ( delete.condition != null ){
                        buffer.append(" AND ");
                        formatExpr(delete.condition);
                    }

                }else {
                    FormatDeleteUsing (delete.tableSource);

                    if ( delete.condition != null ){
                        buffer.append(" WHERE ");
                        formatExpr(delete.condition);
                    }
                }
            }
        }
    }

    @Override
    protected void formatBlockStmt(SqlBlockStmt stmt) throws FormaterException {
        throw new FormaterException("TODO");
    }

    @Override
    protected void formatSetLocalVariantStmt(SqlSetLocalVariantStmt stmt) throws FormaterException {
        throw new FormaterException("TODO");
    }

    @Override
    protected void formatIfStmt(SqlIfStmt stmt) throws FormaterException {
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

        // Closes the IF and then the block, giving DO $do$ BEGIN IF c THEN ... END IF; END $do$;.
        buffer.append("END IF; END $do$;");
    }

    @Override
    protected void formatWhileStmt(SqlWhileStmt stmt) throws FormaterException {
        throw new FormaterException("TODO");
    }

    @Override
    protected void formatDeallocateStmt(SqlDeallocateStmt stmt) throws FormaterException {
        throw new FormaterException("TODO");
    }

    @Override
    protected void formatCloseStmt(SqlCloseStmt stmt) throws FormaterException {
        throw new FormaterException("TODO");
    }

    @Override
    protected void formatOpenStmt(SqlOpenStmt stmt) throws FormaterException {
        throw new FormaterException("TODO");
    }

    @Override
    protected void formatCursorLoopStmt(SqlCursorLoopStmt stmt) throws FormaterException {
        throw new FormaterException("TODO");
    }

    @Override
    protected void formatFetchStmt(SqlFetchStmt stmt) throws FormaterException {
        throw new FormaterException("TODO");
    }

    @Override
    protected void formatBreakStmt(SqlBreakStmt stmt) throws FormaterException {
        throw new FormaterException("TODO");
    }

    @Override
    protected void formatContinueStmt(SqlContinueStmt stmt) throws FormaterException {
        throw new FormaterException("TODO");
    }

    @Override
    protected void formatGotoStmt(SqlGotoStmt stmt) throws FormaterException {
        throw new FormaterException("TODO");
    }

    @Override
    protected void formatLabelStmt(SqlLabelStmt stmt) throws FormaterException {
        throw new FormaterException("TODO");
    }

    //******************************************************************************************
    // private or protected methods
    //******************************************************************************************
    protected final void formatTableConstraintList(Collection constraintList) throws FormaterException {
        Iterator constraintIterator = constraintList.iterator();
        while (constraintIterator.hasNext()) {
            SqlTableConstraint constraint = (SqlTableConstraint) constraintIterator.next();
            buffer.append(", ");

            formatTableConstraint(constraint);
        }
    }

    protected void formatTableConstraint(SqlTableConstraint constraint) throws FormaterException {
        // The name is validated before the null or empty check. When there is no name, the output
        // starts with a space, as in PRIMARY KEY (a).
        validConstraintName(constraint.name);
        if (constraint.name != null && constraint.name.length() != 0) {
            buffer.append("CONSTRAINT ");
            buffer.append(constraint.name);
        }

        if (constraint instanceof SqlTablePrimaryKey) {
            SqlTablePrimaryKey primaryKey = (SqlTablePrimaryKey) constraint;

            // Key column names are written as given, not lowercased, for example CONSTRAINT pk_t
            // PRIMARY KEY (fid).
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

            // SQL Server 特殊 UNIQUE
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

            // Writes the local column list, then REFERENCES with the table and its column list.
            // For example, FOREIGN KEY (a) REFERENCES p (id).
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

            // The check expression is written without outer braces, because the CHECK parentheses
            // already enclose it.
            formatExpr(check.expr, false);

            buffer.append(")");
        } else {
            // Any other constraint type throws, after the optional CONSTRAINT name has been
            // written.
            throw new FormaterException("TODO");
        }
    }


    @Override
    protected void formatIdentity(SqlExpr stmt){
        buffer.append(" Serial ");
    }

    /**
     * TRUE and null add nothing. FALSE adds a second statement, for example ;ALTER TABLE t ALTER
     * COLUMN fname set NOT NULL, appended straight after the type clause.
     */
    protected void formatColumnDefForAlterColumnNotNull(SqlAlterTableStmt stmt, SqlColumnDef column) throws FormaterException{
        if(column.allowNull != null && column.allowNull == Boolean.TRUE) {
            DisCardUtil.discard();
        } else if(column.allowNull != null && column.allowNull == Boolean.FALSE){
            // 缓冲区中已含 INTEGER 时不追加 NOT NULL
            if (this.buffer.indexOf(" INTEGER") < 0) {
                // indexOf searches the whole buffer, including any earlier statements and the type
                // just written by formatColumnDefForAlterColumn.
                this.buffer.append(";ALTER TABLE ")
                        .append(stmt.tableName.toLowerCase()).append(" ALTER COLUMN ");

                buffer.append(column.name.toLowerCase());
                buffer.append(" set NOT NULL");
            }
        } else {
            DisCardUtil.discard();
        }
    }

    /**
     * Like formatColumnDef, but the type follows the keyword type and no NULL or NOT NULL is
     * written. For example, fqty type NUMERIC (18, 4). Nullability is handled separately by
     * formatColumnDefForAlterColumnNotNull.
     */
    protected void formatColumnDefForAlterColumn(SqlColumnDef column) throws FormaterException{
        if (column.name == null) {
            throw new FormaterException("column name is null");
        }
        // As in formatColumnDef, a limit of -1 turns the length check off.
        if (max_length_of_constraint_name != -1
                && column.name != null
                && column.name.length() > max_length_of_constraint_name) {
            throw new FormaterException("column name greate than "
                    + max_length_of_column_name + ", column name is '"
                    + column.name + "'");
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
     * Maps the source type name, compared ignoring case, onto a target type. Length, precision and
     * scale are taken from the column fields. VARCHAR2 with length 100 gives CHARACTER VARYING
     * (100). An unknown type throws with the column and type names.
     */
    private void addColumnDataType(SqlColumnDef column) throws FormaterException {
        if (column.dataType.equalsIgnoreCase("BIGINT")
                || column.dataType.equalsIgnoreCase("INT8")) {
            buffer.append("BIGINT");
        } else if (column.dataType.equalsIgnoreCase("BIGSERIAL")
                || column.dataType.equalsIgnoreCase("SERIAL8")) {
            buffer.append("BIGSERIAL");
        } else if (column.dataType.equalsIgnoreCase("BIT")) {
            buffer.append("BIT (");
            buffer.append(column.length);
            buffer.append(")");
        } else if (column.dataType.equalsIgnoreCase("BIT VARYING")
                || column.dataType.equalsIgnoreCase("VARBIT")) {
            buffer.append("BIT VARYING (");
            buffer.append(column.length);
            buffer.append(")");
        } else if (column.dataType.equalsIgnoreCase("BOOLEAN")
                || column.dataType.equalsIgnoreCase("BOOL")) {
            buffer.append("BOOLEAN");
        } else if (column.dataType.equalsIgnoreCase("BOX")) {
            buffer.append("BOX");
        } else if (column.dataType.equalsIgnoreCase("BYTEA")) {
            buffer.append("BYTEA");
        } else if (column.dataType.equalsIgnoreCase("CHARACTER")
                || column.dataType.equalsIgnoreCase("CHAR")) {
            buffer.append("CHARACTER (");
            buffer.append(column.length);
            buffer.append(")");
        } else if (column.dataType.equalsIgnoreCase("CHARACTER VARYING")
                || column.dataType.equalsIgnoreCase("VARCHAR")
                || column.dataType.equalsIgnoreCase("VARCHAR2")) {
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
        } else if (column.dataType.equalsIgnoreCase("INTEGER")
                || column.dataType.equalsIgnoreCase("INT")
                || column.dataType.equalsIgnoreCase("INT4")) {
            // autoIncrement matters only for the INTEGER family, where it gives SERIAL. BIGINT
            // stays BIGINT even when autoIncrement is set.
            if (column.autoIncrement) {
                buffer.append("SERIAL");
            } else {
                buffer.append("INTEGER");
            }
        } else if (column.dataType.equalsIgnoreCase("INTERVAL")) {
            // INTERVAL writes precision into its parentheses with no -1 check, unlike the time
            // types below.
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
            // NUMERIC and DECIMAL both write precision and scale, so DECIMAL(23, 10) gives NUMERIC
            // (23, 10).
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
        } else if (column.dataType.equalsIgnoreCase("REAL")
                || column.dataType.equalsIgnoreCase("FLOAT4")) {
            buffer.append("REAL");
        } else if (column.dataType.equalsIgnoreCase("SMALLINT")
                || column.dataType.equalsIgnoreCase("INT2")) {
            buffer.append("SMALLINT");
        } else if (column.dataType.equalsIgnoreCase("SERIAL")
                || column.dataType.equalsIgnoreCase("SERIAL4")) {
            buffer.append("SERIAL");
        } else if (column.dataType.equalsIgnoreCase("TEXT")) {
            buffer.append("TEXT");
        } else if (column.dataType.equalsIgnoreCase("TIME")
                || column.dataType.equalsIgnoreCase("TIME WITHOUT TIME ZONE")) {
            // A precision of -1 means none was given. With precision 3, the output is TIME (3)
            // WITHOUT TIME ZONE.
            if (column.precision == -1) {
                buffer.append("TIME WITHOUT TIME ZONE");
            } else {
                buffer.append("TIME (");
                buffer.append(column.precision);
                buffer.append(") WITHOUT TIME ZONE");
            }
        } else if (column.dataType.equalsIgnoreCase("TIMETZ")
                || column.dataType.equalsIgnoreCase("TIME WITH TIME ZONE")) {
            if (column.precision == -1) {
                buffer.append("TIME WITH TIME ZONE");
            } else {
                buffer.append("TIME (");
                buffer.append(column.precision);
                buffer.append(") WITH TIME ZONE");
            }
        } else if (column.dataType.equalsIgnoreCase("TIMESTAMP")
                || column.dataType.equalsIgnoreCase("TIMESTAMP WITHOUT TIME ZONE")) {
            if (column.precision == -1) {
                buffer.append("TIMESTAMP WITHOUT TIME ZONE");
            } else {
                buffer.append("TIMESTAMP (");
                buffer.append(column.precision);
                buffer.append(") WITHOUT TIME ZONE");
            }
        } else if (column.dataType.equalsIgnoreCase("TIMESTAMPZ")
                || column.dataType.equalsIgnoreCase("TIMESTAMP WITH TIME ZONE")) {
            if (column.precision == -1) {
                buffer.append("TIMESTAMP WITH TIME ZONE");
            } else {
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
        } else if (column.dataType.equalsIgnoreCase("NVARCHAR")
                || column.dataType.equalsIgnoreCase("NVARCHAR2")) {
            buffer.append("VARCHAR (");
            buffer.append(column.length);
            buffer.append(")");
        } else if (column.dataType.equalsIgnoreCase("VARBINARY")) {
            buffer.append("BIT VARYING (");
            buffer.append(column.length);
            buffer.append(")");
        } else if (column.dataType.equalsIgnoreCase("XMLTYPE")
                || column.dataType.equalsIgnoreCase("XML")) {
            // Both XMLTYPE and XML give the lowercase xml.
            buffer.append("xml");
        } else {
            throw new FormaterException(
                    "not support datatype, column name is '" + column.name
                            + "' datatype is '" + column.dataType + "'");
        }
    }




	/**
	 * The right side must be a char literal, otherwise the cast throws. Y and N, compared ignoring
	 * case, become 'YES' and 'NO', the values stored in information_schema is_nullable. Any other
	 * value throws NotSupportedException, which must be unchecked since the method declares no
	 * throws clause.
	 */
	protected void formatValueKSQL_COL_NULLABLE(SqlBinaryOpExpr expr) {
		SqlCharExpr charExpr = (SqlCharExpr) expr.right;

		if(charExpr.text.equalsIgnoreCase("Y")) {
			buffer.append("'YES'");
		} else if(charExpr.text.equalsIgnoreCase("N")) {
			buffer.append("'NO'");
		} else {
			throw new NotSupportedException("unexpected expression: " + expr.toString());
		}
	}

	/**
	 * Writes the sources of a DELETE that has no target name. Metadata tokens become catalog
	 * subqueries whose columns are renamed to the metadata names. An inner join becomes left using
	 * right where condition.
	 */
	private void FormatDeleteUsing (SqlTableSourceBase tableSource) throws FormaterException{
        if (tableSource == null) {
            return;
        }

        if (tableSource.getClass() == SqlTableSource.class) {
            SqlTableSource simpleTableSource = (SqlTableSource) tableSource;

            // The default alias is used only when the source has no alias of its own. An explicit
            // alias replaces it and is lowercased.
            String sAlias = "";
            // 系统元数据表替换为带默认别名的子查询
            if (simpleTableSource.name.equalsIgnoreCase(Token.USERTABLES.value)) {
                // table_xtype is 'U' for base tables and 'V' for everything else.
                buffer.append("(select table_name, case when table_type = 'BASE TABLE'"
                        + " then 'U' else 'V' end table_xtype from"
                        + " information_schema.tables)");
                sAlias = " AS KSQL_USERTABLES";
            } else if (simpleTableSource.name.equalsIgnoreCase(Token.USERCOLUMNS.value)) {

                // data_length is always 0, and column_id comes from ordinal_position.
                buffer.append(
                        "(SELECT table_name, column_name, ordinal_position AS"
                                + " column_id, data_type, 0 data_length, NUMERIC_PRECISION"
                                + " DATA_PRECISION, NUMERIC_SCALE DATA_SCALE, IS_NULLABLE AS"
                                + " NULLABLE,"
                                + " COLUMN_DEFAULT AS DATA_DEFAULT FROM information_schema.columns)");
                sAlias = " AS KSQL_USERCOLUMNS";
            } else if (simpleTableSource.name.equalsIgnoreCase(Token.SYSINDEXES.value)) {

                // Joins pg_class twice through pg_index, once for the table and once for the
                // index, limited to the public namespace.
                buffer.append(
                        "(SELECT bc.relname AS table_name, ic.relname AS index_name FROM pg_namespace n, pg_class bc, pg_class ic,"
                                + " pg_index i WHERE bc.relnamespace = n.oid and i.indrelid = bc.oid and i.indexrelid = ic.oid and"
                                + " n.nspname = 'public')");
                sAlias = " AS KSQL_INDEXES";
            } else if (simpleTableSource.name.equalsIgnoreCase(Token.SYSCONSTRAINTS.value)) {

                // COLUMN_ID is always NULL in this view.
                buffer.append(
                        "(SELECT table_name, CONSTRAINT_NAME, CONSTRAINT_TYPE,"
                                + " NULL AS COLUMN_ID FROM information_schema.table_constraints)");
                sAlias = " AS KSQL_CONSTRAINTS";
            } else {
                String name = simpleTableSource.name.toLowerCase();
                buffer.append(name);
            }

            if (simpleTableSource.alias != null && simpleTableSource.alias.length() != 0) {
                buffer.append(" ");
                buffer.append(simpleTableSource.alias.toLowerCase());
            }else {
                buffer.append(sAlias);
            }
        } else if (tableSource.getClass() == SqlJoinedTableSource.class) {
            SqlJoinedTableSource joinedTable = (SqlJoinedTableSource) tableSource;

            // Both sides of a join go through formatTableSource, not this method. Metadata tables
            // inside a join therefore become plain catalog views with no default alias.
            formatTableSource(joinedTable.left);

            switch (joinedTable.joinType) {
                case SqlJoinedTableSource.InnerJoin:
                    buffer.append(" using ");
                    break;
                // Only an inner join can be written as using. Any other join type throws after the
                // left side has been written.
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

            // As in formatTableSource, a non-null alias is written lowercased after the
            // parenthesised subquery.
            if (tableSource.alias != null) {
                buffer.append(" ");
                buffer.append(tableSource.alias.toLowerCase());
            }
        } else {
            throw new FormaterException("TODO");
        }
    }

}
