/*
 * Shards SELECT statements. For ordinary selects, condition collection walks WHERE, HAVING,
 * subquery and join ON expressions. When the top-level query is a UNION, the statement is
 * self-sharding: sharding(engine, ctx) breaks the union into member selects and hands each member
 * the slice of parameters its placeholders consume. It then shards each member through the engine
 * and chains the per-member results into one ShardingResult that records the union operators.
 * toPlainSQLInfo rewrites any sharded member that binds an array parameter with more than one
 * element.
 */
package kd.bos.xdb.sharding.sql.dml;

import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.statement.SQLJoinTableSource;
import com.alibaba.druid.sql.ast.statement.SQLSelect;
import com.alibaba.druid.sql.ast.statement.SQLSelectGroupByClause;
import com.alibaba.druid.sql.ast.statement.SQLSelectQuery;
import com.alibaba.druid.sql.ast.statement.SQLSelectQueryBlock;
import com.alibaba.druid.sql.ast.statement.SQLSelectStatement;
import com.alibaba.druid.sql.ast.statement.SQLSubqueryTableSource;
import com.alibaba.druid.sql.ast.statement.SQLTableSource;
import com.alibaba.druid.sql.ast.statement.SQLUnionOperator;
import com.alibaba.druid.sql.ast.statement.SQLUnionQuery;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import kd.bos.bundle.BosRes;
import kd.bos.xdb.XDBLogable;
import kd.bos.xdb.engine.ShardingContext;
import kd.bos.xdb.engine.ShardingResult;
import kd.bos.xdb.engine.StatementShardingEngine;
import kd.bos.xdb.engine.UnionType;
import kd.bos.xdb.engine.spec.SelfShardingSQL;
import kd.bos.xdb.exception.UnsupportedStatementException;
import kd.bos.xdb.merge.feature.MergeFeatureVisitor;
import kd.bos.xdb.merge.feature.SelectFeature;
import kd.bos.xdb.sharding.sql.SQLInfo;
import kd.bos.xdb.sharding.sql.ShardingSQL;
import kd.bos.xdb.sharding.sql.condition.ConditionExprList;
import kd.bos.xdb.sharding.sql.parser.ConditionInfo;
import kd.bos.xdb.sharding.sql.parser.SQLParser;
import kd.bos.xdb.sharding.sql.parser.SQLUtil;
import kd.bos.xdb.sharding.sql.parser.StatementInfo;
import kd.bos.xdb.sharding.sql.visitor.ConditionVisitor;
import kd.bos.xdb.util.DevTag;
import kd.bos.xdb.xpm.metrics.action.sharding.spec.UnionSpan;
import kd.bos.xdb.xpm.metrics.collector.MetricsCollector;

public class SelectShardingSQL extends DMLShardingSQL implements SelfShardingSQL,XDBLogable{
	/**
	 * True when the top-level query is a SQLUnionQuery; isSelfSharding reports it, and only then
	 * does the union path below apply.
	 */
	private final boolean selfSharding;
	public SelectShardingSQL(StatementInfo stmtInfo){
		super(stmtInfo);
		SQLSelectStatement stmt=(SQLSelectStatement)stmtInfo.getSQLStatement();
		SQLSelectQuery select=stmt.getSelect().getQuery();
		selfSharding= select instanceof SQLUnionQuery;
	}
	
	@Override
	protected boolean isFullShardingValueRequired(){
		return false;
	}

	@Override
	public boolean isSelfSharding() {
		return selfSharding;
	}
	
	@Override
	public ShardingResult sharding(StatementShardingEngine shardingEngine,ShardingContext ctx) {
		if(log.isInfoEnabled()) {
			log.info("拆语句执行分片: select...union...");
		}
		SQLSelectStatement stmt=(SQLSelectStatement)getStatementInfo().getSQLStatement();
		SQLUnionQuery unionQuery=(SQLUnionQuery) stmt.getSelect().getQuery();
		// UnoinSelects flattens the union tree into SelectItems, each holding one member query and
		// its operator.
		UnoinSelects selects=new UnoinSelects(unionQuery);
		int parameterPos=0;
		Object[] params=this.getSQLInfo().getParams();
		List<StatementInfo> shardingStmtInfos=new ArrayList<>(16);
		List<UnoinSelects.SelectItem> selectItems=selects.getSelects();
		for(UnoinSelects.SelectItem si:selectItems) {
			SQLSelectStatement subStmt=new SQLSelectStatement(new SQLSelect(si.getQuery()));
			String sql=subStmt.toString();
			// Parameters are handed out in order, each member taking as many as there are '?'
			// marks in its regenerated text. For example, members with 2 and 1 placeholders over
			// [a,b,c] receive [a,b] and [c].
			Object[] subParams=getParameters(sql, params, parameterPos);
			parameterPos+=subParams.length;
			shardingStmtInfos.add(new StatementInfo(new SQLInfo(sql, subParams, true),subStmt));
		}
		//采集union信息
		MetricsCollector mc=MetricsCollector.getCurrent();
		if(mc.isActionMetricEnabled()) {
			mc.actionMetric().stat(new UnionSpan(shardingStmtInfos.size()));
		}
		SelectFeature unionRootSelectFeature=mc.sqlFeature().getSelectFeature();
		//重新编码拆分的SQL，设置sharding结果
		ShardingResult ret=null;
		UnionType lastUnionType=null;
		boolean allUnionAll=true;
		// Walks the members from last to first, so each member's result wraps the result already
		// built for the members after it. The operator read at index i is attached when member i-1
		// is processed, and the final ret belongs to the first member.
		for(int i=shardingStmtInfos.size()-1;i>=0;i--) {
			StatementInfo segStmtInfo=shardingStmtInfos.get(i);
			MergeFeatureVisitor mfvisitor=new MergeFeatureVisitor((SQLSelectStatement)segStmtInfo.getSQLStatement()); //暂简单使用此方式取得每条语句的特征MergeFeature
			SelectFeature sf=mfvisitor.getSelectFeature();
			ShardingSQL[] ss=shardingEngine.sharding(segStmtInfo,true);
			SQLInfo[] si=new SQLInfo[ss.length];
			for(int j=0;j<ss.length;j++) {
				// Every sharded SQL is passed through toPlainSQLInfo, which expands array
				// parameters when needed.
				si[j]=toPlainSQLInfo(ss[j].getSQLInfo());
			}
			UnionType unionType=null;
			SQLUnionOperator op=selectItems.get(i).getOP();
			// A member without an operator leaves unionType null.
			if(op!=null) {
				if(op==SQLUnionOperator.UNION) {
					unionType= UnionType.unoin;
					// A single plain UNION anywhere makes allUnionAll false for the root select
					// feature.
					if(allUnionAll)
						allUnionAll=false;
				}else if(op==SQLUnionOperator.UNION_ALL) {
					unionType= UnionType.unoin_all;
				}else {
					// Any operator other than UNION and UNION ALL is rejected.
					throw new UnsupportedStatementException(
							BosRes.get("bos-xdb", "SelectShardingSQL_0", "不支持的union操作:{0}, SQL={1}", op, stmtInfo));
				}
			}
			ShardingResult cur=ShardingResult.shardingResultWithUnion(si,segStmtInfo,lastUnionType,ret,stmt,sf);
			ret=cur;
			lastUnionType=unionType;
		}
		unionRootSelectFeature.setAllUnionAll(allUnionAll);
		// ret is null only when the union produced no members.
		Optional.ofNullable(ret).ifPresent(sr->sr.setUnionRootSelectFeature(unionRootSelectFeature));
		return ret;
	}
	
	/**
	 * Rewrites only when some parameter is an array with more than one element; arrays of length 0
	 * or 1 leave the SQL unchanged. It re-parses the SQL and collects conditions in the same order
	 * as collectConditionExprs. It then hands each condition's parameter, at a running offset plus
	 * the condition's position index, to SQLUtil.expandInOrLike, which edits the parsed statement
	 * before it is printed back out.
	 */
	private SQLInfo toPlainSQLInfo(SQLInfo si) {
		boolean shouldPlain=false;
		for(Object p:si.getParams()) {
			if(p!=null && p.getClass().isArray() && Array.getLength(p)>1) {
				shouldPlain=true;
				break;
			}
		}
		if(shouldPlain) {
			ConditionExprList ce=new ConditionExprList();
			StatementInfo stmtInfo=SQLParser.parse(si.isShardingSQL(), si.getSql(), si.getParams());
			SQLSelectStatement stmt=(SQLSelectStatement) stmtInfo.getSQLStatement();
			SQLSelectQuery select=stmt.getSelect().getQuery();
			collect(select, ce);
			DevTag.expandArrayParameters();
			int fromPos=0;
			for(SQLExpr exp:ce.getExprList()) {
				ConditionVisitor cv=new ConditionVisitor();
				exp.accept(cv);
				for(ConditionInfo condition:cv.getConditionInfos()) {
					SQLExpr conditionExp=condition.getSQLExpr();
					SQLUtil.expandInOrLike(conditionExp, si.getParams()[fromPos+condition.getPosIndex()]);
				}
				// The offset advances by the number of conditions in each expression, which relies
				// on condition order matching parameter order.
				fromPos+=cv.getConditionInfos().size();
			}
			SQLInfo ret=new SQLInfo(stmt.toString(), si.getParams(), true);
			ret.setShardingHintContext(si.getShardingHintContext());
			return ret;
		}else {
			return si;
		}
	}
	
	/**
	 * Counts placeholders outside quoted text. A quote opens on ', " or ` and closes only on the
	 * same character, so "a='?' and b=?" consumes one parameter. Running out of parameters throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private Object[] getParameters(String sql,Object[] params,int fromPos) {
		List<Object> ret=new ArrayList<>();
		char quote=0;
		for(char ch:sql.toCharArray()) {
			if(quote!=0) {
				if(ch==quote) {
					quote=0;
				}
			}else if(ch=='\'' || ch=='"' || ch=='`') {
				quote=ch;
			}else if(ch=='?') {
				ret.add(params[fromPos++]);
			}
		}
		return ret.toArray();
	}
	
	/**
	 * Order matters for parameter offsets: conditions from a FROM subquery or join are added
	 * before the block's WHERE, then HAVING. For a union, the left side comes before the right.
	 * Any other query type throws.
	 */
	private void collect(SQLSelectQuery select,ConditionExprList ce) {
		if(select instanceof SQLSelectQueryBlock) {
			SQLSelectQueryBlock block=(SQLSelectQueryBlock)select;
			SQLTableSource from=block.getFrom();
			if(from instanceof SQLSubqueryTableSource) {
				collect(((SQLSubqueryTableSource)from).getSelect().getQuery(), ce);
			}else if(from instanceof SQLJoinTableSource) {
				collect((SQLJoinTableSource)from,ce);
			}
			SQLExpr where=block.getWhere();
			if(where!=null) {
				ce.add(where);
			}
			SQLSelectGroupByClause groupBy=block.getGroupBy();
			if(groupBy!=null) {
				SQLExpr having=groupBy.getHaving();
				if(having!=null) {
					ce.add(having);
				}
			}
		}else if(select instanceof SQLUnionQuery) {
			SQLUnionQuery union=(SQLUnionQuery)select;
			collect(union.getLeft(), ce);
			collect(union.getRight(),ce);
		}else {
			throw new UnsupportedOperationException(
					BosRes.get("bos-xdb", "SelectShardingSQL_1", "SELECT不支持查询类型:{0}", select));
		}
	}
	
	/**
	 * Nested joins are visited left, then right, before this join's own ON condition is added.
	 */
	private void collect(SQLJoinTableSource join,ConditionExprList ce) {
		if(join.getLeft() instanceof SQLJoinTableSource) {
			collect((SQLJoinTableSource)join.getLeft(),ce);
		}
		if(join.getRight() instanceof SQLJoinTableSource) {
			collect((SQLJoinTableSource)join.getRight(),ce);
		}
		ce.add(join.getCondition());
	}
	
	@Override
	protected ConditionExprList collectConditionExprs() {
		ConditionExprList ce=new ConditionExprList();
		SQLSelectStatement stmt=(SQLSelectStatement)getStatementInfo().getSQLStatement();
		SQLSelectQuery select=stmt.getSelect().getQuery();
		collect(select, ce);
		return ce;
	}
}
