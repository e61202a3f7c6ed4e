/*
 * Holds a parsed alter-column statement: a process name, the target table source, a column
 * expression and an ordered parameter list. The table source and parameters are the only children
 * a visitor sees. setName is a shortcut that wraps a bare name in a new table source.
 */
package com.alibaba.druid.sql.ast.statement;

import com.alibaba.druid.DbType;
import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.SQLName;
import com.alibaba.druid.sql.ast.SQLStatementImpl;
import com.alibaba.druid.sql.visitor.SQLASTVisitor;

import java.util.ArrayList;
import java.util.List;

public class KSQLPAlterColumnStatement extends SQLStatementImpl implements SQLEXECStatement {
    private String processName;
    private SQLExprTableSource tableSource;
    /**
     * The column is not passed to visitors, so visitor-based walks never reach it; read and
     * replace it through its getter and setter.
     */
    private SQLExpr column;
    /**
     * The list is final and has no setter, so it is never null; callers fill it through the list
     * returned by getParameters.
     */
    private final List<SQLExpr> parameters = new ArrayList<>();


    @Override
    public void accept0(SQLASTVisitor visitor) {
        // The table source is visited before the parameters. Stock Druid's visitor has no
        // visit/endVisit for this node, so only its children are visited.
            acceptChild(visitor, this.tableSource);
            acceptChild(visitor, this.parameters);
    }

    public KSQLPAlterColumnStatement() {}

    public KSQLPAlterColumnStatement(final DbType dbType) {
        super(dbType);
    }

    public String getProcessName() {
        return processName;
    }

    public void setProcessName(String processName) {
        this.processName = processName;
    }

    @Override
    public SQLExprTableSource getTableSource() {
        return tableSource;
    }

    public void setTableSource(final SQLExprTableSource tableSource) {
        this.tableSource = tableSource;
    }

    public SQLExpr getColumn() {
        return column;
    }

    public void setColumn(SQLExpr column) {
        this.column = column;
    }

    public List<SQLExpr> getParameters() {
        return parameters;
    }

    /**
     * Builds a fresh SQLExprTableSource around the name and replaces any table source set before,
     * dropping that source's other settings.
     */
    public void setName(final SQLName name) {
        SQLExprTableSource tableSource = new SQLExprTableSource(name);
        this.setTableSource(tableSource);
    }
}
