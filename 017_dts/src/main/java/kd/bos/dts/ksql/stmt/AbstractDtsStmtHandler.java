/*
 * Shared base for statement handlers: it gives each a sync configuration reference, a table
 * filter, and conversion of parsed literal expressions into Java values.
 */
package kd.bos.dts.ksql.stmt;

import java.util.Locale;

import kd.bos.ksql.dom.expr.SqlBinaryOpExpr;
import kd.bos.ksql.dom.expr.SqlCharExpr;
import kd.bos.ksql.dom.expr.SqlDateTimeExpr;
import kd.bos.ksql.dom.expr.SqlDoubleExpr;
import kd.bos.ksql.dom.expr.SqlIntExpr;
import kd.bos.ksql.dom.expr.SqlLongExpr;
import kd.bos.ksql.dom.expr.SqlNCharExpr;
import kd.bos.ksql.dom.expr.SqlVarRefExpr;
import kd.bos.orm.datasync.agent.DataSyncConfigCache;

import org.apache.commons.lang.StringUtils;

public abstract class AbstractDtsStmtHandler implements DtsStmtHandler {
    

    /**
     * Taken once when the handler is created; because DtsStmtFactory caches handlers, this same
     * reference serves every later statement.
     */
    protected DataSyncConfigCache syncConfig = DataSyncConfigCache.get();


    /**
     * Returns false for a null name or one starting with t_meta in any case, such as T_META_X; the
     * handlers stop there.
     */
    protected boolean checkTable(final String tableName) {
        // 忽略空表名和t_meta开头的表
        if (tableName == null || tableName.toLowerCase(Locale.ENGLISH).startsWith("t_meta")) {
            return false;
        }
        return true;
    }


    /**
     * Unrecognised expression types give null. A binary expression yields an ExprCount of the ?
     * placeholders in its text instead of a value, so text with two ? gives 2.
     */
    protected Object getExprValue(Object v) {
        Object obj = null;

        if (v instanceof SqlIntExpr) {
            obj = ((SqlIntExpr)v).value;
        } else if (v instanceof SqlCharExpr) {
            obj = ((SqlCharExpr)v).text;
        } else if (v instanceof SqlDateTimeExpr) {
            obj = ((SqlDateTimeExpr)v).getJavaDate();
        } else if (v instanceof SqlDoubleExpr) {
            obj = ((SqlDoubleExpr)v).value;
        } else if (v instanceof SqlLongExpr) {
            obj = ((SqlLongExpr)v).value;
        } else if (v instanceof SqlNCharExpr) {
            obj = ((SqlNCharExpr)v).getJavaString();
        } else if (v instanceof SqlVarRefExpr) {
            obj = ((SqlVarRefExpr)v).text;
        } else if (v instanceof SqlBinaryOpExpr) {

            String exprStr = ((SqlBinaryOpExpr)v).toString();

            int i = StringUtils.countMatches(exprStr, "?");
            obj = new ExprCount(i);
        }
        return obj;
    }

    /**
     * Carries the placeholder count of a binary expression in place of a literal value.
     */
    static class ExprCount {
        private int count;

        ExprCount(int count) {
            this.count = count;
        }

        public int getCount() {
            return count;
        }

        public void setCount(int count) {
            this.count = count;
        }
    }

}
