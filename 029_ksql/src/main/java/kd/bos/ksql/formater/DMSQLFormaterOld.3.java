package kd.bos.ksql.formater;

import java.util.Iterator;
import java.util.List;
import kd.bos.ksql.dom.SqlCaseItem;
import kd.bos.ksql.dom.SqlJoinedTableSource;
import kd.bos.ksql.dom.SqlSubQueryTableSource;
import kd.bos.ksql.dom.SqlTableSource;
import kd.bos.ksql.dom.SqlTableSourceBase;
import kd.bos.ksql.dom.expr.SqlBinaryOpExpr;
import kd.bos.ksql.dom.expr.SqlCaseExpr;
import kd.bos.ksql.dom.expr.SqlDateTimeExpr;
import kd.bos.ksql.dom.expr.SqlExpr;
import kd.bos.ksql.dom.expr.SqlIdentifierExpr;
import kd.bos.ksql.parser.Token;

public class DMSQLFormaterOld extends SQLFormater {

    /**
     * 以 (+) 语法输出外连接条件,必要时将两边表达式交换,主表放到左侧.
     */
    private void appendOuterJoinCondition(List tableSourceList, SqlExpr conditionExpr, boolean leftJoin) throws FormaterException {
        if (conditionExpr instanceof SqlBinaryOpExpr) {
            SqlBinaryOpExpr binaryOpExpr = (SqlBinaryOpExpr) conditionExpr;
            if (binaryOpExpr.operator == 10) {
                // Each side is reduced to the identifier at its left end, and that identifier's
                // value is taken as the table name to look up.
                SqlExpr leftRootExpr = getRootExpr(binaryOpExpr.left);
                SqlExpr rightRootExpr = getRootExpr(binaryOpExpr.right);

                if (!(leftRootExpr instanceof SqlIdentifierExpr)) {
                    throw new FormaterException("not support join condition.");
                }

                String leftTabName = ((SqlIdentifierExpr) leftRootExpr).value;
                leftTabName = leftTabName.toUpperCase();
                if (!(rightRootExpr instanceof SqlIdentifierExpr)) {
                    throw new FormaterException("not support join condition.");
                }

                String rightTabName = ((SqlIdentifierExpr) rightRootExpr).value;
                rightTabName = rightTabName.toUpperCase();
                // The list is searched with the upper-cased name, so it must hold upper-case
                // names. A name that is not found gives -1, so only an unknown right-hand table
                // can still trigger the swap.
                int leftIndex = tableSourceList.indexOf(leftTabName);
                int rightIndex = tableSourceList.indexOf(rightTabName);
                // The swap puts the table listed earlier on the left, so that (+) lands on the
                // side the flag selects.
                if (leftIndex > rightIndex) {
                    binaryOpExpr = new SqlBinaryOpExpr(binaryOpExpr.right, binaryOpExpr.operator, binaryOpExpr.left);
                }

                // For a left join, (+) follows the whole condition and so marks the right-hand
                // column. Otherwise it is placed after the left column.
                if (leftJoin) {
                    formatExpr(binaryOpExpr);
                    buffer.append(" (+)");
                } else {
                    formatExpr(binaryOpExpr.left);
                    buffer.append(" (+) = ");
                    formatExpr(binaryOpExpr.right);
                }
            } else if (binaryOpExpr.operator == 7) {
                appendOuterJoinCondition(tableSourceList, binaryOpExpr.left, leftJoin);
                buffer.append(" AND ");
                appendOuterJoinCondition(tableSourceList, binaryOpExpr.right, leftJoin);
            } else {
                throw new FormaterException("not support join condition.");
            }
        } else {
            formatExpr(conditionExpr);
        }
    }

    /**
     * This descends through left operands only while the operator code is 20. Any other node is
     * returned as it is and must be an identifier for the caller to accept it.
     */
    private static SqlExpr getRootExpr(SqlExpr expr) {
        if (expr instanceof SqlBinaryOpExpr) {
            SqlBinaryOpExpr binaryExpr = (SqlBinaryOpExpr) expr;
            if (binaryExpr.operator == 20) {
                return getRootExpr(binaryExpr.left);
            } else {
                return expr;
            }
        } else {
            return expr;
        }
    }

    @Override
    protected void formatTableSource(SqlTableSourceBase tableSource) throws FormaterException {
        if (tableSource instanceof SqlTableSource) {
            SqlTableSource simpleTableSource = (SqlTableSource) tableSource;
            // Names starting with '#' are rejected rather than passed through.
            if (simpleTableSource.name.startsWith("#")) {
                throw new FormaterException("not support talbeSource:" + simpleTableSource);
            }
            // These built-in names are matched ignoring case and are mapped to dictionary views.
            if (simpleTableSource.name.equalsIgnoreCase(Token.USERTABLES.value)) {
                buffer.append("(SELECT OBJECT_NAME TABLE_NAME,CREATED CREATE_TIME FROM USER_OBJECTS WHERE OBJECT_TYPE='TABLE' OR OBJECT_TYPE='VIEW')");
            } else if (simpleTableSource.name.equalsIgnoreCase(Token.USERCOLUMNS.value)) {
                buffer.append("USER_TAB_COLUMNS");
            } else if (simpleTableSource.name.equalsIgnoreCase(Token.SYSINDEXES.value)) {
                buffer.append("USER_INDEXES");
            } else if (simpleTableSource.name.equalsIgnoreCase(Token.SYSCONSTRAINTS.value)) {
                buffer.append("USER_CONSTRAINTS");
            } else {
                buffer.append(simpleTableSource.name);
            }
            if (simpleTableSource.alias != null && simpleTableSource.alias.length() != 0) {
                buffer.append(" ");
                buffer.append(simpleTableSource.alias.toUpperCase());
            }
        } else if (tableSource instanceof SqlJoinedTableSource) {
            // The two sides of a join are emitted as a comma list. The join condition itself is
            // not written here.
            SqlJoinedTableSource joinedTable = (SqlJoinedTableSource) tableSource;
            formatTableSource(joinedTable.left);
            buffer.append(", ");
            formatTableSource(joinedTable.right);
        } else if (tableSource instanceof SqlSubQueryTableSource) {
            SqlSubQueryTableSource subQueryTableSource = (SqlSubQueryTableSource) tableSource;
            buffer.append("(");
            formatSelectBase(subQueryTableSource.subQuery);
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
        buffer.append("TO_DATE('");
        // Each field below 10 gets one leading zero, so hour 9 and minute 5 give "09:05". A year
        // is padded the same way, so year 5 becomes "05".
        if (expr.timeType() == -19000) {
            buffer.append((expr).getYear() < 10 ? "0" : "");
            buffer.append((expr).getYear());
            buffer.append((expr).getMonth() < 10 ? "-0" : "-");
            buffer.append((expr).getMonth());
            buffer.append((expr).getDate() < 10 ? "-0" : "-");
            buffer.append((expr).getDate());

            buffer.append((expr).getHour() < 10 ? " 0" : " ");
            buffer.append((expr).getHour());
            buffer.append((expr).getMinute() < 10 ? ":0" : ":");
            buffer.append((expr).getMinute());
            buffer.append((expr).getSecond() < 10 ? ":0" : ":");
            buffer.append((expr).getSecond());

            buffer.append("', 'YYYY-MM-DD HH24:MI:SS')");
        } else if (expr.timeType() == -19001) {
            buffer.append((expr).getYear() < 10 ? "0" : "");
            buffer.append((expr).getYear());
            buffer.append((expr).getMonth() < 10 ? "-0" : "-");
            buffer.append((expr).getMonth());
            buffer.append((expr).getDate() < 10 ? "-0" : "-");
            buffer.append((expr).getDate());

            buffer.append("', 'YYYY-MM-DD')");
        } else if (expr.timeType() == -19002) {
            buffer.append((expr).getHour() < 10 ? "0" : "");
            buffer.append((expr).getHour());
            buffer.append((expr).getMinute() < 10 ? ":0" : ":");
            buffer.append((expr).getMinute());
            buffer.append((expr).getSecond() < 10 ? ":0" : ":");
            buffer.append((expr).getSecond());

            buffer.append("', 'HH24:MI:SS')");
        }
    }

    @Override
    protected void formatCaseExpr(SqlCaseExpr expr) throws FormaterException {
        // A CASE with a value expression is written as DECODE(value, cond1, val1, ..., else), with
        // the pairs kept in list order. Without a value expression it is written as a searched
        // CASE.
        if (expr.valueExpr != null) {
            buffer.append("DECODE(");
            formatExpr(expr.valueExpr);
            for (Iterator iterator = expr.itemList.iterator(); iterator.hasNext();) {
                buffer.append(", ");
                SqlCaseItem caseItem = (SqlCaseItem) iterator.next();
                formatExpr(caseItem.conditionExpr);
                buffer.append(", ");
                formatExpr(caseItem.valueExpr);
            }
            if (expr.elseExpr != null) {
                buffer.append(", ");
                formatExpr(expr.elseExpr);
            }
            buffer.append(")");
        } else {
            buffer.append("CASE ");
            for (Iterator iterator = expr.itemList.iterator(); iterator.hasNext();) {
                buffer.append(" WHEN ");
                SqlCaseItem caseItem = (SqlCaseItem) iterator.next();
                formatExpr(caseItem.conditionExpr);
                buffer.append(" THEN ");
                formatExpr(caseItem.valueExpr);
            }
            if (expr.elseExpr != null) {
                buffer.append(" ELSE ");
                formatExpr(expr.elseExpr);
            }
            buffer.append(" END");
        }
    }
}
