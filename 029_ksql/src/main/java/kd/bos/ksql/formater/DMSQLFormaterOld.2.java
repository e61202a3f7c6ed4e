package kd.bos.ksql.formater;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import kd.bos.ksql.dom.SqlJoinedTableSource;
import kd.bos.ksql.dom.SqlOrderByItem;
import kd.bos.ksql.dom.SqlSelect;
import kd.bos.ksql.dom.SqlSelectItem;
import kd.bos.ksql.dom.SqlSubQueryTableSource;
import kd.bos.ksql.dom.SqlTableSource;
import kd.bos.ksql.dom.SqlTableSourceBase;
import kd.bos.ksql.dom.expr.SqlAggregateExpr;
import kd.bos.ksql.dom.expr.SqlExpr;
import kd.bos.ksql.dom.expr.SqlIdentifierExpr;
import kd.bos.ksql.parser.Token;
import kd.bos.util.DisCardUtil;

public class DMSQLFormaterOld extends SQLFormater {

    protected void formateQueryHints(SqlSelect select) throws FormaterException {
        getHints().formatHints(select.getHints(), select, buffer);
    }

    @Override
    protected void formatSelect(SqlSelect select) throws FormaterException {
        // SELECT INTO is written as CREATE TABLE <new_table> AS SELECT ....
        if (select.into != null) {
            buffer.append("CREATE TABLE ");
            buffer.append(select.into.new_table);
            buffer.append(" AS ");
        }

        // With both LIMIT and ORDER BY, the whole query is wrapped as SELECT * FROM (...) so the
        // row cap applies after sorting. The matching ") WHERE ROWNUM <= n" is written at the end
        // of the ORDER BY block, and both must change together.
        if ((select.limit != null) && (select.orderBy.size() != 0)) {
            buffer.append("SELECT * FROM (SELECT ");
        } else {
            buffer.append("SELECT ");
        }

        // Hints are written directly after the SELECT keyword, before DISTINCT and the select
        // list.
        formateQueryHints(select);

        // Only distinct value 1 is supported. Value 0 writes nothing, and any other value is
        // rejected.
        if (select.distinct == 1) {
            buffer.append("DISTINCT ");
        } else if (select.distinct != 0) {
            throw new FormaterException("distinct option not support.");
        } else {
            DisCardUtil.discard();
        }

        Iterator iterator = select.selectList.iterator();
        boolean flag = false;
        while (iterator.hasNext()) {
            if (flag) {
                buffer.append(", ");
            }
            SqlSelectItem item = (SqlSelectItem) iterator.next();
            // A bare metadata pseudo-column with no alias gets its own token text as alias. This
            // sends it through the aliased branch below, so the result column keeps the
            // pseudo-column name while the dictionary column is selected. This mutates the select
            // tree.
            if ((item.expr instanceof SqlIdentifierExpr)) {
                if ((((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.KSQL_COL_NAME.value))
                    && (item.alias == null))
                    item.alias = Token.KSQL_COL_NAME.value;
                else if ((((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.TABNAME.value))
                    && (item.alias == null))
                    item.alias = Token.TABNAME.value;
                else if ((((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.KSQL_COL_TABNAME.value))
                    && (item.alias == null))
                    item.alias = Token.KSQL_COL_TABNAME.value;
                else if ((((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.KSQL_COL_LENGTH.value))
                    && (item.alias == null))
                    item.alias = Token.KSQL_COL_LENGTH.value;
                else if ((((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.KSQL_COL_TYPE.value))
                    && (item.alias == null))
                    item.alias = Token.KSQL_COL_TYPE.value;
                else if ((((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.KSQL_COL_NULLABLE.value))
                    && (item.alias == null))
                    item.alias = Token.KSQL_COL_NULLABLE.value;
                else if ((((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.KSQL_COL_DEFAULT.value))
                    && (item.alias == null))
                    item.alias = Token.KSQL_COL_DEFAULT.value;
                else if ((((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.INDNAME.value))
                    && (item.alias == null))
                    item.alias = Token.INDNAME.value;
                else if ((((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.KSQL_CONS_NAME.value))
                    && (item.alias == null))
                    item.alias = Token.KSQL_CONS_NAME.value;
                else if ((((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.KSQL_CONS_TABNAME.value))
                    && (item.alias == null))
                    item.alias = Token.KSQL_CONS_TABNAME.value;
                else if ((((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.KSQL_CONS_TYPE.value))
                    && (item.alias == null))
                    item.alias = Token.KSQL_CONS_TYPE.value;
            } else if ((item.expr instanceof SqlAggregateExpr)) {
                // Aggregate arguments are renamed in place to dictionary column names, for example
                // COUNT(TABNAME) becomes COUNT(TABLE_NAME). The node is changed permanently, so
                // formatting the same tree again sees the new names. This mapping and the two
                // below must stay in agreement.
                List TparamList = ((SqlAggregateExpr) item.expr).paramList;
                Iterator paramListItor = TparamList.iterator();
                while (paramListItor.hasNext()) {
                    SqlExpr param = (SqlExpr) paramListItor.next();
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
            // An alias that is null or empty falls through to the unaliased branches. For
            // pseudo-columns, only an empty-string alias can reach the identifier branch below,
            // because a null alias was filled in above.
            if ((item.alias != null) && (item.alias.length() != 0)) {
                if ((item.expr instanceof SqlIdentifierExpr)) {
                    if (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.KSQL_COL_NAME.value)) {
                        SqlIdentifierExpr columnNameExpr = new SqlIdentifierExpr();
                        columnNameExpr.value = "COLUMN_NAME";
                        formatExpr(columnNameExpr);
                    } else if (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.TABNAME.value)) {
                        SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
                        tableNameExpr.value = "TABLE_NAME";
                        formatExpr(tableNameExpr);
                    } else if (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.KSQL_COL_TABNAME.value)) {
                        SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
                        tableNameExpr.value = "TABLE_NAME";
                        formatExpr(tableNameExpr);
                    } else if (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.INDNAME.value)) {
                        SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
                        tableNameExpr.value = "INDEX_NAME";
                        formatExpr(tableNameExpr);
                    } else if (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.KSQL_CONS_NAME.value)) {
                        SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
                        tableNameExpr.value = "CONSTRAINT_NAME";
                        formatExpr(tableNameExpr);
                    } else if (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.KSQL_CONS_TABNAME.value)) {
                        SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
                        tableNameExpr.value = "TABLE_NAME";
                        formatExpr(tableNameExpr);
                    } else if (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.KSQL_CONS_TYPE.value)) {
                        SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
                        tableNameExpr.value = "CONSTRAINT_TYPE";
                        formatExpr(tableNameExpr);
                    } else if (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.KSQL_COL_DEFAULT.value)) {
                        SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
                        tableNameExpr.value = "DATA_DEFAULT";
                        formatExpr(tableNameExpr);
                    } else if (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.KSQL_COL_NULLABLE.value)) {
                        SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
                        tableNameExpr.value = "NULLABLE";
                        formatExpr(tableNameExpr);
                    } else if (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.KSQL_COL_LENGTH.value)) {
                        SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
                        tableNameExpr.value = "DATA_LENGTH";
                        formatExpr(tableNameExpr);
                    } else if (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.KSQL_COL_TYPE.value)) {
                        SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
                        tableNameExpr.value = "DATA_TYPE";
                        formatExpr(tableNameExpr);
                    } else
                        formatExpr(item.expr);
                } else {
                    formatExpr(item.expr);
                }
                buffer.append(" ");
                // Aliases are always written upper-cased and are separated from the expression by
                // a single space, with no AS.
                buffer.append(item.alias.toUpperCase());
            } else if ((item.expr instanceof SqlIdentifierExpr)) {
                if (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.KSQL_COL_NAME.value)) {
                    SqlIdentifierExpr columnNameExpr = new SqlIdentifierExpr();
                    columnNameExpr.value = "COLUMN_NAME";
                    formatExpr(columnNameExpr, false);
                } else if (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.KSQL_COL_TABNAME.value)) {
                    SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
                    tableNameExpr.value = "TABLE_NAME";
                    formatExpr(tableNameExpr, false);
                } else if (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.TABNAME.value)) {
                    SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
                    tableNameExpr.value = "TABLE_NAME";
                    formatExpr(tableNameExpr, false);
                } else if (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.INDNAME.value)) {
                    SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
                    tableNameExpr.value = "INDEX_NAME";
                    formatExpr(tableNameExpr, false);
                } else if (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.KSQL_CONS_NAME.value)) {
                    SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
                    tableNameExpr.value = "CONSTRAINT_NAME";
                    formatExpr(tableNameExpr, false);
                } else if (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.KSQL_CONS_TABNAME.value)) {
                    SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
                    tableNameExpr.value = "TABLE_NAME";
                    formatExpr(tableNameExpr, false);
                } else if (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.KSQL_CONS_TYPE.value)) {
                    SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
                    tableNameExpr.value = "CONSTRAINT_TYPE";
                    formatExpr(tableNameExpr, false);
                } else if (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.KSQL_COL_DEFAULT.value)) {
                    SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
                    tableNameExpr.value = "DATA_DEFAULT";
                    formatExpr(tableNameExpr, false);
                } else if (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.KSQL_COL_NULLABLE.value)) {
                    SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
                    tableNameExpr.value = "NULLABLE";
                    formatExpr(tableNameExpr, false);
                } else if (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.KSQL_COL_LENGTH.value)) {
                    SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
                    tableNameExpr.value = "DATA_LENGTH";
                    formatExpr(tableNameExpr, false);
                } else if (((SqlIdentifierExpr) item.expr).value.equalsIgnoreCase(Token.KSQL_COL_TYPE.value)) {
                    SqlIdentifierExpr tableNameExpr = new SqlIdentifierExpr();
                    tableNameExpr.value = "DATA_TYPE";
                    formatExpr(tableNameExpr, false);
                } else {
                    formatExpr(item.expr, false);
                }
            } else {
                formatExpr(item.expr, false);
            }
            flag = true;
        }

        // A select without a table source still needs a FROM clause, so DUAL is used.
        if (select.tableSource != null) {
            buffer.append(" FROM ");
            formatTableSource(select.tableSource);
        } else {
            buffer.append(" FROM DUAL");
        }

        // This collects the upper-cased alias, or the name when there is no alias, of every plain
        // table. Subquery aliases are added as written. The list is passed to the outer-join
        // condition writer.
        List tableSourceList = new ArrayList();

        computeTableSourceList(select.tableSource, tableSourceList);

        boolean whereFlag = false;
        if (select.condition != null) {
            buffer.append(" WHERE ");
            formatExpr(select.condition);
            whereFlag = true;
        }

        // Without ORDER BY, the limit becomes an extra ROWNUM predicate instead of a wrapper. It
        // is joined with AND when a WHERE clause already exists. whereFlag is then set so that
        // later join conditions also start with AND.
        if ((select.limit != null) && (select.orderBy.size() == 0)) {
            if (!whereFlag)
                buffer.append(" WHERE ROWNUM <= ");
            else {
                buffer.append(" AND ROWNUM <= ");
            }

            buffer.append(select.limit.rowCount);

            // limit type 1 is rejected, but only after the ROWNUM text is already in the buffer.
            // Callers must discard the buffer when this throws.
            if (select.limit.type == 1) {
                throw new FormaterException("Not support");
            }

            whereFlag = true;
        }

        // Join ON conditions are written into the WHERE clause after the user condition and any
        // ROWNUM predicate. Only a top-level joined source triggers this.
        if ((select.tableSource instanceof SqlJoinedTableSource))
            appendJoinedCondition(tableSourceList, (SqlJoinedTableSource) select.tableSource, whereFlag);

        if (select.hierarchicalQueryClause != null) {
            if (select.hierarchicalQueryClause.startWithCondition != null) {
                buffer.append(" START WITH ");
                formatExpr(select.hierarchicalQueryClause.startWithCondition);
            }

            // START WITH is optional, but a hierarchical clause without CONNECT BY is rejected.
            if (select.hierarchicalQueryClause.connectByCondition == null) {
                throw new FormaterException("connectByCondition is null");
            }

            buffer.append(" CONNECT BY ");
            formatExpr(select.hierarchicalQueryClause.connectByCondition);
        }

        if (select.groupBy.size() != 0) {
            buffer.append(" GROUP BY ");
            // With rollup, the entire GROUP BY list goes inside a single ROLLUP(...).
            if (select.hasWithRollUp) {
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
            flag = false;
            iterator = select.orderBy.iterator();
            while (iterator.hasNext()) {
                if (flag) {
                    buffer.append(", ");
                }
                SqlOrderByItem orderByIterm = (SqlOrderByItem) iterator.next();

                // Mode -1 means plain ordering. Modes 2, 3 and 4 wrap the expression in NLSSORT
                // with pinyin, stroke or radical collation respectively.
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

                // Mode 0 is ascending, and every other value is written as DESC.
                if (orderByIterm.mode == 0)
                    buffer.append(" ASC");
                else {
                    buffer.append(" DESC");
                }
                flag = true;
            }

            // This closes the wrapper opened at the start of formatSelect. It is reached only when
            // ORDER BY is non-empty, which is the same condition that opened it. For example,
            // LIMIT 10 with ORDER BY a gives "SELECT * FROM (SELECT ... ORDER BY a ASC) WHERE
            // ROWNUM <= 10".
            if (select.limit != null) {
                buffer.append(") WHERE ROWNUM <= ");
                buffer.append(select.limit.rowCount);

                if (select.limit.type == 1)
                    throw new FormaterException("Not support");
            }
        }

        // Only a single plain table with a "holdlock" hint, matched case-insensitively, gets FOR
        // UPDATE. Joined sources and subqueries never get it.
        if (((select.tableSource instanceof SqlTableSource))
            && (((SqlTableSource) select.tableSource).lockingHint != null)
            && (((SqlTableSource) select.tableSource).lockingHint.length() > 0)
            && ("holdlock".equalsIgnoreCase(((SqlTableSource) select.tableSource).lockingHint)))
            buffer.append(" FOR UPDATE");
    }

    /**
     * This walks the source tree depth-first, left before right, so list order follows the textual
     * table order. A null source adds nothing, and unrecognised source types are skipped.
     */
    private void computeTableSourceList(SqlTableSourceBase tableSource, List tableSourceList) {
        if (tableSource == null) {
            return;
        }
        if ((tableSource instanceof SqlTableSource)) {
            SqlTableSource tabSource = (SqlTableSource) tableSource;
            if ((tabSource.alias != null) && (tabSource.alias.length() != 0)) {
                tableSourceList.add(tabSource.alias.toUpperCase());
            } else
                tableSourceList.add(tabSource.name.toUpperCase());
        } else if ((tableSource instanceof SqlJoinedTableSource)) {
            SqlJoinedTableSource joinedTable = (SqlJoinedTableSource) tableSource;
            computeTableSourceList(joinedTable.left, tableSourceList);
            computeTableSourceList(joinedTable.right, tableSourceList);
        } else if ((tableSource instanceof SqlSubQueryTableSource)) {
            SqlSubQueryTableSource subQueryTableSource = (SqlSubQueryTableSource) tableSource;
            tableSourceList.add(subQueryTableSource.alias);
        }
    }

    /**
     * Nested joins on the left, then on the right, are written before this join's own condition,
     * so inner conditions come first. The method always returns true, so every later condition is
     * prefixed with AND instead of WHERE.
     */
    private boolean appendJoinedCondition(List tableSourceList, SqlJoinedTableSource tableSource, boolean whereFlag)
        throws FormaterException {
        if ((tableSource.left instanceof SqlJoinedTableSource)) {
            whereFlag = appendJoinedCondition(tableSourceList, (SqlJoinedTableSource) tableSource.left, whereFlag);
        }

        if ((tableSource.right instanceof SqlJoinedTableSource)) {
            whereFlag = appendJoinedCondition(tableSourceList, (SqlJoinedTableSource) tableSource.right, whereFlag);
        }

        if ((!whereFlag) && (tableSource.condition != null))
            buffer.append(" WHERE ");
        else if (tableSource.condition != null) {
            buffer.append(" AND ");
        }

        // Join types 0 and 4 have their condition written unchanged. Type 2 goes to the outer-join
        // writer with false, and types 1 and 3 with true. Any other type is rejected.
        if ((tableSource.joinType == 0) || (tableSource.joinType == 4)) {
            if (tableSource.condition != null)
                formatExpr(tableSource.condition);
        } else if (tableSource.joinType == 2) {
            appendOuterJoinCondition(tableSourceList, tableSource.condition, false);
        } else if (tableSource.joinType == 1) {
            appendOuterJoinCondition(tableSourceList, tableSource.condition, true);
        } else if (tableSource.joinType == 3) {
            appendOuterJoinCondition(tableSourceList, tableSource.condition, true);
        } else {
            throw new FormaterException("not support tableSource:" + tableSource);
        }

        whereFlag = true;
        return whereFlag;
    }

}
