/*
 * Supplies routing input for an IF EXISTS statement: collectConditionExprs walks its syntax tree
 * with an anonymous visitor and gathers the WHERE of each query block, UPDATE and DELETE into one
 * list, while isFullShardingValueRequired reports false.
 */
package kd.bos.xdb.sharding.sql.dml;

import com.alibaba.druid.sql.ast.statement.SQLDeleteStatement;
import com.alibaba.druid.sql.ast.statement.SQLSelectQueryBlock;
import com.alibaba.druid.sql.ast.statement.SQLUpdateStatement;
import com.alibaba.druid.sql.visitor.SQLASTVisitorAdapter;

import kd.bos.xdb.sharding.sql.condition.ConditionExprList;
import kd.bos.xdb.sharding.sql.parser.StatementInfo;

/**
 * IF EXISTS (...) statement: routed by the WHERE conditions of the query blocks and the UPDATE or
 * DELETE statements it holds, in statement order; each shard gets the whole statement on its
 * sharding table.
 */
public class IfExistsShardingSQL extends DMLShardingSQL {

	public IfExistsShardingSQL(StatementInfo stmtInfo) {
		super(stmtInfo);
	}

	@Override
	protected boolean isFullShardingValueRequired() {
		return false;
	}

	@Override
	protected ConditionExprList collectConditionExprs() {
		ConditionExprList ce = new ConditionExprList();
		getStatementInfo().getSQLStatement().accept(new SQLASTVisitorAdapter() {
			@Override
			public boolean visit(SQLSelectQueryBlock x) {
				// Blocks or statements without WHERE add nothing to the list.
				if (x.getWhere() != null) {
					ce.add(x.getWhere());
				}
				// Returning false keeps the visitor out of this node's children, so subqueries
				// within this node add no conditions of their own.
				return false;
			}

			@Override
			public boolean visit(SQLUpdateStatement x) {
				if (x.getWhere() != null) {
					ce.add(x.getWhere());
				}
				return false;
			}

			@Override
			public boolean visit(SQLDeleteStatement x) {
				if (x.getWhere() != null) {
					ce.add(x.getWhere());
				}
				return false;
			}
		});
		return ce;
	}
}
