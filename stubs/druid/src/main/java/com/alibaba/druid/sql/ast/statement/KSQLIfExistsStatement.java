package com.alibaba.druid.sql.ast.statement;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.ast.SQLStatementImpl;
import com.alibaba.druid.sql.visitor.SQLASTVisitor;

/**
 * Stand-in for the patched Druid's KSQL statement IF EXISTS (query) statements [ELSE statements]
 * (see README, Stand-ins); stock Druid's parser makes none. Visitors see its parts in that order.
 */
public class KSQLIfExistsStatement extends SQLStatementImpl {
    private SQLSelect query;
    private final List<SQLStatement> statements = new ArrayList<>();
    private final List<SQLStatement> elseStatements = new ArrayList<>();

    @Override
    protected void accept0(SQLASTVisitor visitor) {
        acceptChild(visitor, query);
        acceptChild(visitor, statements);
        acceptChild(visitor, elseStatements);
    }

    public SQLSelect getQuery() {
        return query;
    }

    public void setQuery(SQLSelect query) {
        if (query != null) {
            query.setParent(this);
        }
        this.query = query;
    }

    public List<SQLStatement> getStatements() {
        return statements;
    }

    public List<SQLStatement> getElseStatements() {
        return elseStatements;
    }
}
