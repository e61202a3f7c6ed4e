/*
 * Holds a join and the plain table on its outer side: the right side for LEFT OUTER JOIN and the
 * left side for RIGHT OUTER JOIN, with its name lowercased. For other join types, or when that
 * side is not a plain table, for example a subquery, tableSource and name stay null. isXdb starts
 * false and is set only through setXdb.
 */
package kd.bos.xdb.sharding.sql.parser;

import com.alibaba.druid.sql.ast.statement.SQLExprTableSource;
import com.alibaba.druid.sql.ast.statement.SQLJoinTableSource;

public class JoinTableInfo {
    private final SQLJoinTableSource joinTableSource;
    private SQLExprTableSource tableSource;
    private String name;
    private boolean isXdb;

    public JoinTableInfo(SQLJoinTableSource joinTableSource) {
        this.joinTableSource = joinTableSource;

        // Join types are compared through their name text rather than by enum identity.
        if (joinTableSource.getJoinType().name.equals(SQLJoinTableSource.JoinType.LEFT_OUTER_JOIN.name)) {
            if (joinTableSource.getRight() instanceof SQLExprTableSource){
                this.tableSource = (SQLExprTableSource) joinTableSource.getRight();
                this.name = tableSource.getTableName().toLowerCase();
            }
        }else if (joinTableSource.getJoinType().name.equals(SQLJoinTableSource.JoinType.RIGHT_OUTER_JOIN.name)) {
            if (joinTableSource.getLeft() instanceof SQLExprTableSource){
                this.tableSource = (SQLExprTableSource) joinTableSource.getLeft();
                this.name = tableSource.getTableName().toLowerCase();
            }
        }
    }

    public SQLJoinTableSource getJoinTableSource() {
        return joinTableSource;
    }

    public SQLExprTableSource getTableSource() {
        return tableSource;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isXdb() {
        return isXdb;
    }

    public void setXdb(boolean xdb) {
        isXdb = xdb;
    }
}
