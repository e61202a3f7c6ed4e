/*
 * Finds which bound parameters an undecided WHERE condition depends on. For each parameter on a
 * chosen field, the condition is evaluated with that parameter's own predicate forced false and
 * every other predicate judged by the bound values. If the whole condition then turns false, the
 * parameter is required and reported as effective. A parameter owned by a table other than the
 * sharding source counts only when that table is a joined group child table with an index on the
 * field.
 */
package kd.bos.xdb.sharding.sql.condition;

import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.SQLObject;
import com.alibaba.druid.sql.ast.expr.SQLInSubQueryExpr;
import com.alibaba.druid.sql.ast.expr.SQLMethodInvokeExpr;
import com.alibaba.druid.sql.ast.statement.SQLExprTableSource;
import com.alibaba.druid.sql.ast.statement.SQLJoinTableSource;
import com.alibaba.druid.sql.ast.statement.SQLTableSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.sharding.config.ChildrenTableConfig;
import kd.bos.xdb.sharding.config.MainTableConfig;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.sharding.sql.ParamsGroup;
import kd.bos.xdb.sharding.sql.ParamsGroup.ParameterKey;
import kd.bos.xdb.sharding.sql.condition.eval.Evalor;
import kd.bos.xdb.sharding.sql.condition.eval.SQLExprEvalorGenner;
import kd.bos.xdb.sharding.sql.parser.TableInfo;

public class EffectiveConditionTester {

	/**
	 * where条件执行过滤器，对应的where条件必须与测试时的一致
	 */
	private Evalor executor;

	/**
	 * 构造函数
	 *
	 * @param conditionExpr where条件表达式
	 */
	public EffectiveConditionTester(SQLExpr conditionExpr){
		// The condition is compiled once here, so a tester only ever evaluates the expression it
		// was built for.
		SQLExprEvalorGenner conditionEval = new SQLExprEvalorGenner(conditionExpr);
		executor = conditionEval.gen();
	}

	// 判断是否拥有组表索引字段
	private boolean isOwnGroupTableIndexField(ParameterKey key, TableInfo shardingSourceTable, Map<SQLObject, Optional<MainTableConfig>> groupTableMainTableConfigMap){
		SQLObject owner = key.getOwner();
		Optional<MainTableConfig> option = groupTableMainTableConfigMap.get(owner);
		if(option == null) {
			ShardingConfig mainConfig = null;
			boolean groupTable = false;
			SQLExprTableSource sqlTableSource = shardingSourceTable.getSQLTableSource();
			if(sqlTableSource.getParent() instanceof SQLJoinTableSource && owner == ((SQLJoinTableSource)sqlTableSource.getParent()).getRight()) {
				SQLTableSource ss = (SQLTableSource)owner;
				String tableName = null;
				if(ss instanceof SQLExprTableSource)
					tableName = ((SQLExprTableSource) ss).getTableName();
				else
					tableName = ss.toString();

				ShardingConfig config = XDBConfig.getShardingConfigProvider().getConfig(tableName);
				if(config instanceof ChildrenTableConfig) {
					ChildrenTableConfig childrenConfig = (ChildrenTableConfig)config;
					mainConfig = childrenConfig.getParent();
					if(mainConfig instanceof MainTableConfig)
						groupTable = childrenConfig.isGroupTableConfig();
				}
			}
			option = groupTable ? Optional.of((MainTableConfig)mainConfig) : Optional.empty();
			groupTableMainTableConfigMap.put(owner, option);
		}
		return option.isPresent() && option.get().getOptions().hasIndexDefine(owner.toString(), key.field); // 只有组表结构且定义了该字段索引才成立
	} 

	/**
	 * 找出在给定字段中对当前条件有效的参数
	 */
	public List<ParameterKey> testEffectiveParameters(ParamsGroup pg, TableInfo shardingSourceTable, String... fields){
		List<ParameterKey> ret = new ArrayList<ParameterKey>();
		Set<String> fieldSet = new HashSet<String>(Arrays.asList(fields));
		Function<Integer, Object> varRefValueProvider = pg.asVarRefValueProvider();
		SQLExprTableSource sqlTableSource = shardingSourceTable.getSQLTableSource();
		Map<SQLObject, Optional<MainTableConfig>> groupTableMainTableConfigMap = null;
		for(ParameterKey key : pg.keys()) {
			if(!fieldSet.contains(key.field)) {
				continue;
			}
			if(key.getOwner() != sqlTableSource) {
				if(groupTableMainTableConfigMap == null)
					groupTableMainTableConfigMap = new HashMap<>();
				if(!isOwnGroupTableIndexField(key, shardingSourceTable, groupTableMainTableConfigMap))
					continue;
			}
			// Example: for a = ? AND b = ? and the key of a, a is forced false, so the AND is
			// false and a is effective. For a = ? OR b = ? with b not always false, the result is
			// true and a is dropped. An IN-subquery node also counts as the key's own predicate
			// when the key expression is a TABLE(...) call.
			boolean b = executor.eval(expr->{
				SQLExpr keySQLExpr = key.getSQLExpr();
				/*
				 * IN子查询的条件,SQLInSubQueryExpr代表整个表达式,与IN左节点不是同一个对象
				 */
				if(expr == keySQLExpr  ||
						(expr instanceof SQLInSubQueryExpr && keySQLExpr instanceof SQLMethodInvokeExpr
						&& ((SQLMethodInvokeExpr) keySQLExpr).getMethodName().toUpperCase().equals("TABLE"))){
					return false;
				}else{
					return AlwaysValue.testAlways(expr.clone(), varRefValueProvider) != AlwaysValue.always_false;
				}
			});
			if(!b)
				ret.add(key);
		}
		return ret;
	}
}
