/*
 * Rewrites a select that has joins or EXISTS subqueries so that each sharded table on the outer
 * side of an outer join, or inside an EXISTS, is replaced in place by an aliased derived table
 * over its physical sharding tables. It then hands the rewritten statement back to the sharding
 * engine and returns the finalized SQL. The sharding method drives everything: it gathers the
 * table sources and builds each derived table through splicedSubqueryTableSource, splicedOrgSelect
 * and the union helpers. Afterwards it puts the original table sources back. The rewrite edits the
 * syntax tree held by the StatementInfo, so the replace and restore steps must stay paired.
 */
package kd.bos.xdb.engine.spec.join;

import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.SQLObject;
import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.ast.expr.SQLBinaryOpExpr;
import com.alibaba.druid.sql.ast.expr.SQLBinaryOperator;
import com.alibaba.druid.sql.ast.expr.SQLCharExpr;
import com.alibaba.druid.sql.ast.expr.SQLExistsExpr;
import com.alibaba.druid.sql.ast.expr.SQLIdentifierExpr;
import com.alibaba.druid.sql.ast.expr.SQLInListExpr;
import com.alibaba.druid.sql.ast.expr.SQLIntegerExpr;
import com.alibaba.druid.sql.ast.expr.SQLNumberExpr;
import com.alibaba.druid.sql.ast.expr.SQLPropertyExpr;
import com.alibaba.druid.sql.ast.statement.SQLExprTableSource;
import com.alibaba.druid.sql.ast.statement.SQLJoinTableSource;
import com.alibaba.druid.sql.ast.statement.SQLSelect;
import com.alibaba.druid.sql.ast.statement.SQLSelectItem;
import com.alibaba.druid.sql.ast.statement.SQLSelectQueryBlock;
import com.alibaba.druid.sql.ast.statement.SQLSelectStatement;
import com.alibaba.druid.sql.ast.statement.SQLSubqueryTableSource;
import com.alibaba.druid.sql.ast.statement.SQLTableSource;
import com.alibaba.druid.sql.ast.statement.SQLUnionOperator;
import com.alibaba.druid.sql.ast.statement.SQLUnionQuery;
import com.alibaba.druid.sql.dialect.mysql.ast.statement.MySqlSelectQueryBlock;

import java.lang.reflect.Array;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.xdb.engine.ShardingContext;
import kd.bos.xdb.engine.ShardingResult;
import kd.bos.xdb.engine.StatementShardingEngine;
import kd.bos.xdb.engine.spec.SelfSharding;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.merge.feature.MergeFeatureVisitor;
import kd.bos.xdb.merge.feature.SelectFeature;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.sharding.config.ShardingConfigProvider;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.bos.xdb.sharding.sql.FinalShardingSQL;
import kd.bos.xdb.sharding.sql.SQLInfo;
import kd.bos.xdb.sharding.sql.ShardingSQL;
import kd.bos.xdb.sharding.sql.StatementType;
import kd.bos.xdb.sharding.sql.parser.StatementInfo;
import kd.bos.xdb.sharding.sql.parser.TableInfo;
import kd.bos.xdb.sharding.sql.visitor.SQLIdentifierVisitor;
import kd.bos.xdb.sharding.sql.visitor.SQLPropertyVisitor;
import kd.bos.xdb.sharding.sql.visitor.TableVisitor;
import kd.bos.xdb.sharding.sql.visitor.mysql.MySqlTableVisitor;
import kd.bos.xdb.tablemanager.TableName;
import kd.bos.xdb.xpm.metrics.action.sharding.spec.JoinSpan;
import kd.bos.xdb.xpm.metrics.collector.MetricsCollector;

/**
 * SelfSharding strategy for join statements; holds one parsed statement and the config provider,
 * and sharding reads and temporarily edits that statement's tree.
 */
public class ShardingJoin implements SelfSharding {
	
	/**
	 * Its join infos, EXISTS expressions, parameters and syntax tree are all read; the tree is
	 * edited and then restored during sharding.
	 */
	private final StatementInfo stmtInfo;
	/**
	 * Looked up by table name; a table is rewritten only when it has a config whose isEnabled is
	 * true.
	 */
	private final ShardingConfigProvider scp;
	public ShardingJoin(StatementInfo stmtInfo, ShardingConfigProvider scp){
		this.stmtInfo = stmtInfo;
		this.scp = scp;
	}

	@Override
	public ShardingResult sharding(StatementShardingEngine shardingEngine, ShardingContext ctx) {
		
		// Collects every plain table source reached by the visits below; both the rewrite loop and
		// the restore loop iterate over its result, so they act on the same sources.
		MySqlTableVisitor tv = new MySqlTableVisitor();
		
		// Join nodes to inspect: the statement's join infos plus, for outer joins, the nested
		// joins found along their left or right spine.
		List<SQLJoinTableSource> joinTableSources = new ArrayList<>(10);
		for(SQLJoinTableSource joinTableInfo : stmtInfo.getJoinTableInfos()){
			joinTableSources.add(joinTableInfo);
			// Join types are compared by their name string.
			if(joinTableInfo.getJoinType().name.equals(SQLJoinTableSource.JoinType.LEFT_OUTER_JOIN.name)){
				collectLeftJoinTableSource(joinTableInfo, joinTableSources);
			}else if(joinTableInfo.getJoinType().name.equals(SQLJoinTableSource.JoinType.RIGHT_OUTER_JOIN.name)){
				collectRightJoinTableSource(joinTableInfo, joinTableSources);
			}
		}
		// Only the outer-joined side is visited: the right of a LEFT OUTER JOIN and the left of a
		// RIGHT OUTER JOIN; other join types add nothing.
		for(SQLJoinTableSource joinTableInfo : joinTableSources){
			SQLTableSource tableSource = null;
			if(joinTableInfo.getJoinType().name.equals(SQLJoinTableSource.JoinType.LEFT_OUTER_JOIN.name)){
				tableSource = joinTableInfo.getRight();
			}else if(joinTableInfo.getJoinType().name.equals(SQLJoinTableSource.JoinType.RIGHT_OUTER_JOIN.name)){
				tableSource = joinTableInfo.getLeft();
			}
			if(null != tableSource){
				tableSource.accept(tv);
			}
		}
		// Tables inside EXISTS subqueries are collected as well.
		for (SQLExistsExpr existsExpr: stmtInfo.getExistsExprs()) {
			SQLSelect select = existsExpr.getSubQuery();
			select.accept(tv);
		}
		
		// Remembers, by identity, which replaced sources were a join's left child; after
		// replacement getLeft returns the derived table, so the restore loop could no longer tell
		// the side by comparison.
		Set<SQLExprTableSource> leftSlots = Collections.newSetFromMap(new IdentityHashMap<SQLExprTableSource, Boolean>());
		for (SQLExprTableSource exprTableSource : tv.getTableSources()) {
			String tableName = exprTableSource.getTableName();
			ShardingConfig tableConfig = scp.getConfig(tableName);
			if (null != tableConfig && tableConfig.isEnabled()){
				SQLObject parent = exprTableSource.getParent();
				List<HintCondition> conditionList = null;
				String[] sdTables; 
				// A table whose parent is a select block is that block's FROM, so all sharding
				// tables from the hint context are used.
				if(parent instanceof MySqlSelectQueryBlock){
					sdTables = tableConfig.getShardingStrategy().getAllShardingTablesUseHintContext(true);
				} else {
					// 复杂查询，获取对应主表需拆分后的的相应分表
					ShardingSQL[] sqls = shardingEngine.sharding(this.stmtInfo, false);
					// The statement is sharded once without finalizing, and the sharding indexes
					// the engine chose for this logical table are gathered from every resulting
					// SQL, so the derived table covers just those physical tables.
					Set<Long> indexs = new HashSet<Long>(sqls.length);
					boolean isPrototype = false; // 是否存在原型表
					String originalName = TableName.of(tableName).getOriginalName();
					for (ShardingSQL sql : sqls) {
						List<TableInfo> tableInfos = sql.getStatementInfo().getTableInfos();
						for (TableInfo tableInfo : tableInfos) {
							String tName = tableInfo.getSQLTableSource().getTableName();
							TableName of = TableName.of(tName);
							// Matches by original name ignoring case, so each sharding table and
							// the prototype of the same logical table count.
							if(originalName.equalsIgnoreCase(of.getOriginalName())) {
								if(of.isPrototypeTable()) {
									isPrototype = true;
								} else {
									indexs.add(of.getShardingIndex());
								}
							}
						}
					}
					List<String> shardingTables = new ArrayList<String>(indexs.size());
					for (Long index : indexs) {
						shardingTables.add(TableName.of(tableName).getShardingTable(index));
					}
					// The prototype table is used only when the engine routed to it and to no
					// sharding table.
					if(isPrototype && 0==shardingTables.size()) {
						shardingTables.add(TableName.of(tableName).getPrototypeTable());
					}
					sdTables = shardingTables.toArray(new String[shardingTables.size()]);
					ShardingHintContext hintContext = ShardingHintContext.get();
					// Hint filters are pushed into the derived table only for sharding tables, and
					// only when a hint context exists and does not ask to skip hints.
					if(!isPrototype && hintContext!=null && !hintContext.isSkipHint()) {
						conditionList = hintContext.effectiveHintCondition(tableConfig);
					}
				}
				// An empty list falls back to the prototype table, so sdTables has at least one
				// entry from here on.
				if(sdTables.length == 0){
					sdTables = new String[] {TableName.of(tableName).getPrototypeTable()};
				}
				// Builds the derived table; with two or more entries in sdTables it is a UNION ALL
				// over them.
				SQLSubqueryTableSource subqueryTableSource =
						splicedSubqueryTableSource(exprTableSource, sdTables, conditionList);
				// Swaps the derived table into the slot the original source occupied; a source
				// under any other parent type is left unchanged.
				if(parent instanceof MySqlSelectQueryBlock){
					((MySqlSelectQueryBlock) parent).setFrom(subqueryTableSource);
				}else if(parent instanceof SQLJoinTableSource){
					if(exprTableSource == ((SQLJoinTableSource) parent).getLeft()){
						((SQLJoinTableSource) parent).setLeft(subqueryTableSource);
						// Recorded so the restore loop puts the source back on the left.
						leftSlots.add(exprTableSource);
					}else{
						((SQLJoinTableSource) parent).setRight(subqueryTableSource);
					}
				}
			}
		}
		
		// Wraps the same SQLSelect the original statement holds, so the text now renders with the
		// derived tables in place.
		SQLSelectStatement subStmt = new SQLSelectStatement(((SQLSelectStatement)stmtInfo.getSQLStatement()).getSelect());		
		String sql = subStmt.toString();
		Object[] params = this.stmtInfo.getSQLInfo().getParams();
		// Copies the parameter array so the new SQLInfo does not share it with the original; the
		// elements themselves are shared.
		Object[] subParams = new Object[params.length];
		System.arraycopy(params, 0, subParams, 0, params.length);
		StatementInfo stmt = new StatementInfo(new SQLInfo(sql, subParams, true), subStmt);

		SelectFeature sf = null;
		// Merge features are read only for select statements; sf stays null otherwise and is
		// returned as is.
		if(stmt.getStatementType()== StatementType.select){
			MergeFeatureVisitor mfvisitor = new MergeFeatureVisitor((SQLSelectStatement) stmt.getSQLStatement());
			sf = mfvisitor.getSelectFeature();
			// With a limit, the SQL text is regenerated from the statement tree after the feature
			// visitor has looked at it.
			if(sf.hasLimit()){// 不能下推limit到子查询
				stmt.getSQLInfo().setSql(stmt.getSQLStatement().toString());
			}
		}
		// When action metrics are on, the rewritten SQL is recorded as a join span.
		MetricsCollector mc = MetricsCollector.getCurrent();
		if(mc.isActionMetricEnabled()) {
			mc.actionMetric().stat(new JoinSpan(stmt.getSQLInfo().getSql()));
		}
		// The rewritten statement is now sharded with finalization on, and each resulting SQL is
		// finalized into the returned array, one entry per shard SQL.
		ShardingSQL[] sss = shardingEngine.sharding(stmt, true);
		SQLInfo[] ret = new SQLInfo[sss.length];
		for (int i = 0; i < ret.length; i++) {
			ret[i] = FinalShardingSQL.finallyShardingSQL(sss[i]);
		}		

		// Restores the original table sources so the tree of stmtInfo is as before; the same
		// config check as the rewrite loop selects the same sources, and each is put back under
		// the parent it reports.
		for (SQLExprTableSource exprTableSource : tv.getTableSources()){
			String tableName = exprTableSource.getTableName();
			ShardingConfig tableConfig = scp.getConfig(tableName);
			if (null != tableConfig && tableConfig.isEnabled()){
				SQLObject parent = exprTableSource.getParent();
				if(parent instanceof MySqlSelectQueryBlock){
					((MySqlSelectQueryBlock) parent).setFrom(exprTableSource);
				}else if(parent instanceof SQLJoinTableSource){
					// The side is taken from leftSlots, since the parent's left child is now the
					// derived table.
					if(leftSlots.contains(exprTableSource)){
						((SQLJoinTableSource) parent).setLeft(exprTableSource);
					}else{
						((SQLJoinTableSource) parent).setRight(exprTableSource);
					}
				}
			}
		}
		// Returns the finalized SQL together with the original statement info, not the rewritten
		// one.
		return ShardingResult.shardingResult(ret, this.stmtInfo, sf);
	}

	/**
	 * Walks up the parent chain to the nearest enclosing MySQL select block; the table source must
	 * lie inside one, as nothing stops the walk before the root.
	 */
	private static MySqlSelectQueryBlock extrackSelectBlock(SQLObject tableSource){
		SQLObject parent = tableSource.getParent();
		if(parent instanceof MySqlSelectQueryBlock){
			return (MySqlSelectQueryBlock) parent;
		}
		return extrackSelectBlock(parent);
	}

	@SuppressWarnings("rawtypes")
	private SQLSubqueryTableSource splicedSubqueryTableSource(SQLExprTableSource tableSource,
			String[] sdTables, List<HintCondition> conditionList) {
		// The enclosing block is searched so the derived table exposes the columns the query uses
		// from this table.
		MySqlSelectQueryBlock sqlSelectQueryBlock = extrackSelectBlock(tableSource);
		// The alias, or the table expression text when there is none, is both the owner name
		// matched below and the alias of the derived table, so outer references such as a.fid
		// still resolve.
		String tab = (null != tableSource.getAlias()) ? tableSource.getAlias() : tableSource.getExpr().toString();

		Set<SQLSelectItem> sdSelectItems = new HashSet<>();
		SQLPropertyVisitor propertyVisitor = new SQLPropertyVisitor();
		sqlSelectQueryBlock.accept(propertyVisitor);
		// Qualified columns like a.fid whose owner equals the alias exactly, case included, become
		// bare select items such as fid.
		for (SQLPropertyExpr propertyExpr : propertyVisitor.getSqlPropertyExprList()) {
			if (propertyExpr.getOwnerName().equals(tab)) {
				SQLSelectItem item = new SQLSelectItem();
				item.setExpr(new SQLIdentifierExpr(propertyExpr.getName()));
				sdSelectItems.add(item);
			}
		}
		SQLIdentifierVisitor identifierVisitor = new SQLIdentifierVisitor();
		sqlSelectQueryBlock.accept(identifierVisitor);
		List<SQLIdentifierExpr> identifierExprList = identifierVisitor.getIdentifierExprList();
		// Unqualified columns the parser resolved to this very table source are selected too.
		for(SQLIdentifierExpr identifierExpr : identifierExprList){
			if(identifierExpr.getResolvedTableSource() == tableSource){
				SQLSelectItem item = new SQLSelectItem();
				item.setExpr(new SQLIdentifierExpr(identifierExpr.getName()));
				sdSelectItems.add(item);
			}
		}
		// Base select over a clone of the table source, with the collected columns and any hint
		// filters.
		SQLSelectStatement orgSelectStatement = splicedOrgSelect(sdSelectItems, tableSource, conditionList);
		SQLSubqueryTableSource subqueryTableSource = new SQLSubqueryTableSource();
		// One table gives a plain select, more give a UNION ALL chain; for alias a, columns fid
		// and fname, and tables S1 and S2 the result is (SELECT fid, fname FROM S1 a UNION ALL
		// SELECT fid, fname FROM S2 a) a, columns in hash-set order.
		if(sdTables.length == 1){
			SQLSelectQueryBlock selectQueryBlock = spliceSelectQueryBlock(orgSelectStatement, sdTables[0]);
			subqueryTableSource.setSelect(new SQLSelect(selectQueryBlock));
		}else{
			SQLUnionQuery unionQuery = splicedUnionQuery(orgSelectStatement, sdTables);
			subqueryTableSource.setSelect(new SQLSelect(unionQuery));
		}
		subqueryTableSource.setAlias(tab);
		return subqueryTableSource;
	}
	
	/**
	 * Variant that collects only qualified owner.column references from the given statement and
	 * adds no hint filters, otherwise building the same aliased single select or UNION ALL derived
	 * table.
	 */
	private SQLSubqueryTableSource splicedSubqueryTableSource(SQLSelectStatement selectStatement, 
			SQLExprTableSource tableSource,  String[] sdTables) {
		SQLPropertyVisitor propertyVisitor = new SQLPropertyVisitor();
		selectStatement.accept(propertyVisitor);
		String tab = (null != tableSource.getAlias()) ? tableSource.getAlias() : tableSource.getExpr().toString();
		Set<SQLSelectItem> sdSelectItems = new HashSet<>();
		for (SQLPropertyExpr propertyExpr : propertyVisitor.getSqlPropertyExprList()) {
			if (propertyExpr.getOwnerName().equals(tab)) {
				SQLSelectItem item = new SQLSelectItem();
				item.setExpr(new SQLIdentifierExpr(propertyExpr.getName()));
				sdSelectItems.add(item);
			}
		}
		SQLSelectStatement orgSelectStatement = splicedOrgSelect(sdSelectItems, tableSource, null);

		SQLSubqueryTableSource subqueryTableSource = new SQLSubqueryTableSource();
		subqueryTableSource.setAlias(tab);
		if(sdTables.length == 1){
			SQLSelectQueryBlock sqlSelectQueryBlock = spliceSelectQueryBlock(orgSelectStatement, sdTables[0]);
			subqueryTableSource.setSelect(new SQLSelect(sqlSelectQueryBlock));
		}else{
			SQLUnionQuery unionQuery = splicedUnionQuery(orgSelectStatement, sdTables);
			subqueryTableSource.setSelect(new SQLSelect(unionQuery));
		}
		return subqueryTableSource;
	}

	
	/**
	 * The FROM is a clone, so when the union helpers later rename the table they touch this base
	 * select and not the tree being rewritten.
	 */
	private SQLSelectStatement splicedOrgSelect(Set<SQLSelectItem> sdSelectItems, SQLTableSource tabSource, 
			List<HintCondition> conditionList) {
		SQLSelectStatement sqlSelectStatement = new SQLSelectStatement();
		SQLSelectQueryBlock queryBlock = new SQLSelectQueryBlock();
		queryBlock.setFrom(tabSource.clone());
		for (SQLSelectItem item : sdSelectItems) {
			queryBlock.addSelectItem(item);
		}
		// Each hint condition yields at most one predicate; conditions whose filter type or value
		// cannot be expressed are dropped rather than failing.
		if(conditionList!=null) {
			List<SQLExpr> exprList = new ArrayList<SQLExpr>(conditionList.size());
			for(HintCondition c : conditionList) {
				String field = c.getField();
				FilterType ft = c.getFilterType();
				Object value = c.getValue();
				if(value == null) // 条件值为null时跳过
					continue;
				
				// The source is cast to SQLExprTableSource, so hint conditions need a plain table
				// source; the predicate is qualified with its alias when it has one.
				String owner = ((SQLExprTableSource)tabSource).getAlias();
				SQLExpr left;
				if(owner != null) {
					SQLPropertyExpr propertyExpr = new SQLPropertyExpr(owner, field);
					propertyExpr.setResolvedTableSource(tabSource);
					left = propertyExpr;
				} else {
					left = new SQLIdentifierExpr(field);
				}
				SQLBinaryOperator operator = null;
				boolean isIn = false;
				// between_and, not_between_and and not_in_range leave operator null and isIn
				// false, so they produce no predicate.
				switch (ft) {
					case between_and:
						break;
					case not_between_and:
						break;
					case not_in_range:
						break;
					// in_range accepts an array, a Collection or another Iterable; any other value
					// reaching Array.getLength throws IllegalArgumentException.
					case in_range:
						isIn = true;
						if(value instanceof Collection) {
							value = ((Collection)value).toArray();
						} else if(value instanceof Iterable) {
							List<Object> list = new ArrayList<Object>();
							Iterator iter = ((Iterable)value).iterator();
							while(iter.hasNext()) {
								list.add(iter.next());
							}
							value = list.toArray();
						}
						int len = Array.getLength(value);
						List<SQLExpr> inList = new ArrayList<SQLExpr>(len);
						for(int j = 0; j < len; j++) {
							Object temp = Array.get(value, j);
							SQLExpr right;
							// Strings become quoted literals, Integer and Long integer literals
							// (Long through BigInteger), other Numbers numeric literals.
							if (temp instanceof String) {
								right = new SQLCharExpr((String) temp);
							} else if (temp instanceof Integer) {
								right = new SQLIntegerExpr((Number) temp);
							} else if (temp instanceof Long) {
								right = new SQLIntegerExpr(new BigInteger(temp.toString()));
							} else if (temp instanceof Number) {
								right = new SQLNumberExpr((Number) temp);
							} else {
								// This break leaves the for loop, so elements after the first
								// unsupported one are dropped while earlier ones are kept.
								break;
							}
							inList.add(right);
						}
						// One value gives field = v and several give field IN (...); for example
						// values [3, 5] give fid IN (3, 5), while an empty or wholly unsupported
						// list adds nothing.
						if(inList.size() > 0) {
							if(inList.size() == 1) {
								operator = SQLBinaryOperator.Equality;
								SQLBinaryOpExpr opExpr = new SQLBinaryOpExpr(left, operator, inList.get(0));
								exprList.add(opExpr);
							} else {
								SQLInListExpr inListExpr = new SQLInListExpr(left);
								inListExpr.setTargetList(inList);
								exprList.add(inListExpr);
							}
						}
						break;
					case eq:
						operator = SQLBinaryOperator.Equality;
						break;
					case ge:
						operator = SQLBinaryOperator.GreaterThanOrEqual;
						break;
					case gt:
						operator = SQLBinaryOperator.GreaterThan;
						break;
					case le:
						operator = SQLBinaryOperator.LessThanOrEqual;
						break;
					case like:
						operator = SQLBinaryOperator.Like;
						break;
					case lt:
						operator = SQLBinaryOperator.LessThan;
						break;
					case not_eq:
						operator = SQLBinaryOperator.NotEqual;
						break;
					case not_like:
						operator = SQLBinaryOperator.NotLike;
						break;
					// Filter types not listed are skipped.
					default:
						continue;
				}
				// Scalar conditions use the same literal mapping; a value of any other type adds
				// no predicate.
				if(!isIn && operator != null) {
					SQLExpr right;
					if (value instanceof String) {
						right = new SQLCharExpr((String) value);
					} else if (value instanceof Integer) {
						right = new SQLIntegerExpr((Number) value);
					} else if (value instanceof Long) {
						right = new SQLIntegerExpr(new BigInteger(value.toString()));
					} else if (value instanceof Number) {
						right = new SQLNumberExpr((Number) value);
					} else {
						right = null;
					}
					if(right != null) {
						SQLBinaryOpExpr opExpr = new SQLBinaryOpExpr(left, operator, right);
						exprList.add(opExpr);
					}
				}
			}
			// Several predicates are joined with AND.
			if(!exprList.isEmpty())
				queryBlock.setWhere(exprList.size() == 1 ? exprList.get(0) : doSplicedBinaryOpExpr(exprList));
		}
		sqlSelectStatement.setSelect(new SQLSelect(queryBlock));
		return sqlSelectStatement;
	}

	/**
	 * Folds two or more predicates into nested ANDs with the last one outermost; [p1, p2, p3]
	 * gives p3 AND (p1 AND p2). The list needs at least two entries, which the caller guarantees.
	 */
	private SQLBinaryOpExpr doSplicedBinaryOpExpr(List<SQLExpr> exprList){
		if(exprList.size() == 2){
			SQLExpr left = exprList.get(0);
			SQLExpr right = exprList.get(1);
			return new SQLBinaryOpExpr(left, SQLBinaryOperator.BooleanAnd, right);
		}
		return new SQLBinaryOpExpr(exprList.get(exprList.size()-1), SQLBinaryOperator.BooleanAnd,
				doSplicedBinaryOpExpr(exprList.subList(0, exprList.size()-1)));
	}
	
	/**
	 * The first table source found in the base select is its FROM table; for each sharding table
	 * its name is set, the query block cloned, and the name put back so the next clone starts from
	 * the original.
	 */
	private SQLUnionQuery splicedUnionQuery(SQLStatement stmt, String[] sdTables) {
	    TableVisitor tv = TableVisitor.create();
	    stmt.accept(tv);
	    SQLExpr orgExpr = tv.getTableSources().get(0).getExpr();
	    List<SQLSelectQueryBlock> sdSql = new ArrayList<>();
	    // Only select statements are handled; any other type yields no branches.
	    if(stmt instanceof SQLSelectStatement){
	    	for (String tb : sdTables) {
	    		tv.getTableSources().get(0).setExpr(tb);
	    		SQLSelectQueryBlock selectQueryBlock = 
	    				((SQLSelectStatement) stmt).getSelect().getQueryBlock().clone();
	    		sdSql.add(selectQueryBlock);
	    		tv.getTableSources().get(0).setExpr(orgExpr);
	    	}
	    }
		// The caller passes at least two tables, as doSplicedUnion needs.
		return doSplicedUnion(sdSql);
	}

	/**
	 * Same rename, clone and restore as the union helper, for a single sharding table.
	 */
	private SQLSelectQueryBlock spliceSelectQueryBlock(SQLStatement stmt, String sdTable) {
		TableVisitor tv = TableVisitor.create();
	    stmt.accept(tv);
	    SQLExpr orgExpr = tv.getTableSources().get(0).getExpr();
    	tv.getTableSources().get(0).setExpr(sdTable);
    	SQLSelectQueryBlock selectQueryBlock = ((SQLSelectStatement) stmt).getSelect().getQueryBlock().clone(); 
    	tv.getTableSources().get(0).setExpr(orgExpr);
    	return selectQueryBlock;
	}

	/**
	 * Builds a left-deep UNION ALL chain; [s1, s2, s3] gives (s1 UNION ALL s2) UNION ALL s3. Needs
	 * at least two selects.
	 */
	private SQLUnionQuery doSplicedUnion(List<SQLSelectQueryBlock> sdSelects){
		if(sdSelects.size() == 2){
			SQLUnionQuery unionQuery = new SQLUnionQuery();
			SQLSelectQueryBlock leftSelect = sdSelects.get(0);
			unionQuery.setLeft(leftSelect);
			SQLSelectQueryBlock rightSelect = sdSelects.get(1);
			unionQuery.setRight(rightSelect);
			unionQuery.setOperator(SQLUnionOperator.UNION_ALL);
			return unionQuery;
		}
		SQLUnionQuery unionQuery = new SQLUnionQuery();
		SQLUnionQuery leftQuery = 
				doSplicedUnion(sdSelects.subList(0, sdSelects.size() - 1));
		unionQuery.setLeft(leftQuery);
		SQLSelectQueryBlock rightSelect = sdSelects.get(sdSelects.size() - 1);
		unionQuery.setRight(rightSelect);
		unionQuery.setOperator(SQLUnionOperator.UNION_ALL);
		return unionQuery;
	}
	
	/**
	 * Follows left children down while they are joins, adding each; for (a LEFT JOIN b) LEFT JOIN
	 * c the inner join a LEFT JOIN b is added after the outer one. Nested joins of any type are
	 * added, but only outer ones later contribute a table.
	 */
	private void collectLeftJoinTableSource(SQLJoinTableSource tableSource, List<SQLJoinTableSource> joinTableSources){
		if(tableSource.getLeft() instanceof SQLJoinTableSource){
			SQLJoinTableSource joinTableSource = (SQLJoinTableSource) tableSource.getLeft();
			joinTableSources.add(joinTableSource);
			collectLeftJoinTableSource(joinTableSource, joinTableSources);
		}
	}
	
	/**
	 * Mirror of the left walk along right children, used for right outer joins.
	 */
	private void collectRightJoinTableSource(SQLJoinTableSource tableSource, List<SQLJoinTableSource> joinTableSources){
		if(tableSource.getRight() instanceof SQLJoinTableSource){
			SQLJoinTableSource joinTableSource = (SQLJoinTableSource) tableSource.getRight();
			joinTableSources.add(joinTableSource);
			collectRightJoinTableSource(joinTableSource, joinTableSources);
		}
	}

}
