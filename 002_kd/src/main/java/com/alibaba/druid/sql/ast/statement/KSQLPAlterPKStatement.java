/*
 * Holds a parsed alter-primary-key statement: a process name, target table source, index name and
 * parameter list. It exposes the index name through SQLEXECIndex so callers can handle it together
 * with other index statements. Visitors reach the table source, index name and parameters, in that
 * order.
 */
package com.alibaba.druid.sql.ast.statement;

import com.alibaba.druid.DbType;
import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.SQLName;
import com.alibaba.druid.sql.ast.SQLStatementImpl;
import com.alibaba.druid.sql.visitor.SQLASTVisitor;

import java.util.ArrayList;
import java.util.List;

public class KSQLPAlterPKStatement extends SQLStatementImpl
    implements SQLEXECStatement, SQLEXECIndex {
    private String processName;
    private SQLExprTableSource tableSource;
    /**
     * Read and written both directly and through the SQLEXECIndex methods; both paths share this
     * one field.
     */
    private SQLName indexName;
    /**
     * Final with no setter, so never null; parameters are appended through getParameters and keep
     * their insertion order.
     */
    private final List<SQLExpr> parameters = new ArrayList<>();

    @Override
    public void accept0(SQLASTVisitor visitor) {
        // Child order is table source, then index name, then parameters. Stock Druid's visitor has
        // no visit/endVisit for this node, so only its children are visited.
            acceptChild(visitor, this.tableSource);
            acceptChild(visitor, this.indexName);
            acceptChild(visitor, this.parameters);
    }

    public KSQLPAlterPKStatement() {}

    public KSQLPAlterPKStatement(final DbType dbType) {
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

    public void setTableSource(SQLExprTableSource tableSource) {
        this.tableSource = tableSource;
    }

    @Override
    public SQLName getIndexName() {
        return indexName;
    }

    @Override
    public void setIndexName(final SQLName indexName) {
        this.indexName = indexName;
    }

    public List<SQLExpr> getParameters() {
        return parameters;
    }

    /**
     * Replaces any existing table source with a new one wrapping only the given name.
     */
    public void setName(final SQLName name) {
        SQLExprTableSource tableSource = new SQLExprTableSource(name);
        this.setTableSource(tableSource);
    }

}
