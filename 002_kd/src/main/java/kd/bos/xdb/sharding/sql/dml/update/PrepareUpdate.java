/*
 * Does two side tasks for a sharded UPDATE before it runs. The index task rewrites changed index
 * columns in the main table's PK table for the rows the WHERE clause matches. The sharding-field
 * task reads those rows and gives their old and new sharding values to ShardingDataMover. The
 * constructor rejects updates joined to sharded tables outside the target's group and decides
 * which tasks apply. Both tasks turn the UPDATE's WHERE into a SELECT that uses only the
 * parameters after those taken by the SET items.
 */
package kd.bos.xdb.sharding.sql.dml.update;

import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.expr.SQLBinaryOpExpr;
import com.alibaba.druid.sql.ast.statement.SQLUpdateSetItem;
import com.alibaba.druid.sql.ast.statement.SQLUpdateStatement;
import com.alibaba.druid.sql.visitor.SQLASTOutputVisitor;

import java.lang.reflect.Array;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.bundle.BosRes;
import kd.bos.exception.XDBErrorCode;
import kd.bos.xdb.XDB;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.XDBManageContext;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.exception.LimitedSQLException;
import kd.bos.xdb.hint.NoShardingHint;
import kd.bos.xdb.sharding.config.ChildrenTableConfig;
import kd.bos.xdb.sharding.config.MainTableConfig;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.sharding.sql.PropertyInfo;
import kd.bos.xdb.sharding.sql.dml.UpdateShardingSQL;
import kd.bos.xdb.sharding.sql.parser.ConditionInfo;
import kd.bos.xdb.sharding.sql.parser.SQLUtil;
import kd.bos.xdb.sharding.sql.parser.StatementInfo;
import kd.bos.xdb.sharding.sql.parser.TableInfo;
import kd.bos.xdb.sharding.sql.visitor.ConditionVisitor;
import kd.bos.xdb.sharding.strategy.AbstractShardingStrategy;
import kd.bos.xdb.tablemanager.TableName;
import kd.bos.xdb.util.ArrayUtil;
import kd.bos.xdb.xpm.config.XpmConfig;
import kd.bos.xdb.xpm.metrics.action.sharding.index.UpdateIndexSpan;
import kd.bos.xdb.xpm.metrics.collector.MetricsCollector;
import kd.bos.xdb.xpm.metrics.performance.MetricFlagEnum;
import kd.bos.xdb.xpm.metrics.performance.PerformanceMetric;

public final class PrepareUpdate {

	private Object[] updatePatameters;
	private StatementInfo stmtInfo;
	private SQLUpdateStatement stmt;
	private ShardingConfig config;
	private MainTableConfig mainConfig;
	private Map<SQLExpr, PropertyInfo> updateItemPropertyMap;

	private boolean tryPrepareUpdateShardingIndex = false;
	private boolean tryPrepareUpdateShardingField = false;

	public PrepareUpdate(UpdateShardingSQL uss) {
		this.updatePatameters = uss.getSQLInfo().getParams();
		this.stmtInfo = uss.getStatementInfo();
		this.stmt = (SQLUpdateStatement) (stmtInfo.getSQLStatement());
		String updateTable = stmt.getTableName().toString();
		ShardingConfig config = XDBConfig.getShardingConfigProvider().getConfig(updateTable);
		boolean isAllGroupSame = true;
		// For a multi-table update, this checks that every table is enabled for sharding and
		// resolves to the same main table.
		if (config != null && config.isEnabled() && stmtInfo.getTableInfos().size() > 1) {
			String mainTable = getMainConfig(config).getTable();
			for (TableInfo tableInfo : stmtInfo.getTableInfos()) {
				String temp = tableInfo.toString();
				ShardingConfig tempConfig = XDBConfig.getShardingConfigProvider().getConfig(temp);
				if (tempConfig == null || !tempConfig.isEnabled()) {
					isAllGroupSame = false;
					break;
				}
				String tempMainTable = getMainConfig(tempConfig).getTable();
				if (!mainTable.equals(tempMainTable)) {
					isAllGroupSame = false;
					break;
				}
			}
		} else {
			isAllGroupSame = false;
		}
		// Mixed joins are rejected only when another joined table is itself an enabled sharded
		// table. Unsharded tables may still be joined.
		if (!isAllGroupSame && stmtInfo.getTableInfos().size() > 1) {
			for (TableInfo tableInfo : stmtInfo.getTableInfos()) {
				String temp = tableInfo.toString();
				if (updateTable.equals(temp)) {
					continue;
				}
				ShardingConfig tempConfig = XDBConfig.getShardingConfigProvider().getConfig(temp);
				if (tempConfig != null && tempConfig.isEnabled()) {
					throw new LimitedSQLException(XDBErrorCode.xdbShardingCommon,
							BosRes.get("bos-xdb", "UpdateShardingFields_2","分片表不支持关联表更新:{0} ", new Object[] { temp }));
				}
			}
		}
		// A main table config enables both tasks. A child config that is a group table under a
		// main parent enables only the index task. Any other config leaves both flags false, so
		// prepare() does nothing.
		if (config instanceof MainTableConfig) {
			mainConfig = (MainTableConfig) (this.config = config);
			updateItemPropertyMap = new HashMap<>();
			tryPrepareUpdateShardingIndex = true;
			tryPrepareUpdateShardingField = true;
		} else {
			ChildrenTableConfig childrenConfig = (ChildrenTableConfig) config;
			if (childrenConfig.isGroupTableConfig() && childrenConfig.getParent() instanceof MainTableConfig) {
				mainConfig = (MainTableConfig) childrenConfig.getParent();
				this.config = childrenConfig;
				updateItemPropertyMap = new HashMap<>();
				tryPrepareUpdateShardingIndex = true;
			} else {
				mainConfig = null;
				this.config = null;
				updateItemPropertyMap = null;
			}
		}
	}

	/**
	 * The index task runs before the sharding-field task.
	 */
	public void prepare() {
		if (tryPrepareUpdateShardingIndex) {
			prepareUpdateShardingIndex();
		}
		if (tryPrepareUpdateShardingField) {
			prepareUpdateShardingField();
		}
	}

	private void prepareUpdateShardingIndex() {
		// With no configured index names, no index maintenance is needed.
		Set<String> indexSet = mainConfig.getOptions().getIndexNameSet();
		if (indexSet.isEmpty()) {
			return;
		}
		String pkField = ((AbstractShardingStrategy) mainConfig.getShardingStrategy()).getPKField();
		AtomicInteger parameterCounter = new AtomicInteger();
		// Expressions are allowed for index columns. The counter ends at the number of
		// placeholders across all SET items.
		Map<String, UpdateItemValue> updateIndexFieldValueMap = getUpdateFieldValueMap(indexSet, parameterCounter, true);
		if (updateIndexFieldValueMap.isEmpty()) {
			return;
		}

		MetricsCollector mc = MetricsCollector.getCurrent();

		mc.sqlFeature().setWithUpdateIndexField(true);

		// WHERE parameters begin after the SET placeholders. For UPDATE t SET a=?, b=? WHERE id=?
		// with parameters [x, y, 7], this is 2 and the SELECT gets [7].
		int parameterFrom = parameterCounter.get();
		// Selects primary keys from the config's own table, which is the main table or the grouped
		// child table.
		StringBuilder sql = new StringBuilder(256).append("SELECT ").append(pkField).append(" FROM ")
				.append(config.getTable());
		Object[] queryParameters = buildWhereAndQueryParameter(sql, parameterFrom);
		String pkTable = TableName.of(mainConfig.getTable()).getPKTable();
		StringBuilder updateSQL = new StringBuilder(256).append("UPDATE ").append(pkTable).append(" SET ");
		List<Object> updateParams = new ArrayList<>(updateIndexFieldValueMap.size() + 8);
		int k = 0;
		for (Map.Entry<String, UpdateItemValue> entry : updateIndexFieldValueMap.entrySet()) {
			if (k > 0) {
				updateSQL.append(',');
			}
			UpdateItemValue uv = entry.getValue();
			updateSQL.append(entry.getKey()).append('=').append(uv.getExpr());
			// A MULTI value adds each element of its parameter array, in the same order as its
			// placeholders in the expression.
			switch (uv.getValueType()) {
			case SINGLE:
				updateParams.add(uv.getParam());
				break;
			case MULTI:
				for (Object p : ((Object[]) uv.getParam())) {
					updateParams.add(p);
				}
				break;
			default:
				break;
			}
			++k;
		}

		try (XDBManageContext manageContext = XDB.get().withManageContext()) {
			List<Object> pkParams = new ArrayList<>(8);
			
			try(ResultSet rs = XDB.get().query(sql.toString(), queryParameters)){
				while(rs.next()) {
					pkParams.add(rs.getObject(1));
				}
			}
			
			updateSQL.append(" WHERE FPK IN (");
			if (pkParams.size() > 0) {
				List<Object> doUpdateParams = new ArrayList<>(8);
				StringBuilder doUpdateSQL = new StringBuilder();
				// Each batch builds a fresh statement whose parameters follow placeholder order:
				// the SET values, then that batch's keys, then the values for the inequality
				// checks.
				for (Object[] segpks : ArrayUtil.split(pkParams.toArray(), XDBConfig.get().getUpdateIndexBatchSize())) {
					doUpdateParams.clear();
					doUpdateSQL.setLength(0);
					doUpdateSQL.append(updateSQL);
					doUpdateParams.addAll(updateParams);
					int m = segpks.length;
					for (int i = 0; i < m; ++i) {
						if (i > 0) {
							doUpdateSQL.append(',');
						}
						doUpdateSQL.append('?');
						doUpdateParams.add(segpks[i]);
					}
					// The OR-joined inequalities limit the write to rows where at least one index
					// column would actually change.
					doUpdateSQL.append(") AND (");
					int i = 0;
					for (Map.Entry<String, UpdateItemValue> entry : updateIndexFieldValueMap.entrySet()) {
						if (i > 0) {
							doUpdateSQL.append(" OR ");
						}
						UpdateItemValue uv = entry.getValue();
						// 字段为NULL时!=条件不成立，需补充IS NULL条件，否则该记录的索引字段不会被更新
						doUpdateSQL.append(entry.getKey()).append("!=").append(uv.getExpr());
						switch (uv.getValueType()) {
						case SINGLE:
							doUpdateParams.add(uv.getParam());
							// Only a value that is a bare placeholder gets the IS NULL branch.
							// Expressions and multi-parameter values keep only the != test.
							if(uv.isOnlyVarRef()) {
								doUpdateSQL.append(" OR ").append(entry.getKey()).append(" IS NULL");
							}
							break;
						case MULTI:
							for (Object p : ((Object[]) uv.getParam())) {
								doUpdateParams.add(p);
							}
							break;
						default:
							break;
						}
						++i;
					}
					doUpdateSQL.append(')');
					if (mc.isActionMetricEnabled()) {
						mc.actionMetric().stat(
								new UpdateIndexSpan(pkTable, doUpdateSQL.toString(), doUpdateParams));
					}
					mc.sqlFeature().setDoUpdateIndexField(true);
					// The statement is wrapped by NoShardingHint before it runs against the PK
					// table.
					XDB.get().update(NoShardingHint.genNoShardingSQL(doUpdateSQL.toString()),
							doUpdateParams.toArray());
				}
			}
		} catch (SQLException e) {
			// The checked SQLException is rethrown through ExceptionUtil.wrap.
			throw ExceptionUtil.wrap(e);
		}
	}

	private void prepareUpdateShardingField() {
		// The config is a MainTableConfig here, because only that constructor branch sets this
		// task's flag.
		String[] fields = config.getShardingFields();
		Set<String> fieldSet = new HashSet<>(Arrays.asList(fields));
		List<SQLUpdateSetItem> items = stmt.getItems();
		Set<SQLUpdateSetItem> updateShardingFieldSet = new HashSet<>();
		// Only SET items whose column is a sharding field matter. If none exist, no row can change
		// shard.
		for (SQLUpdateSetItem updateItem : items) {
			PropertyInfo pi = parsePropertyInfo(updateItem.getColumn());
			if (fieldSet.contains(pi.getField())) {
				updateShardingFieldSet.add(updateItem);
			}
		}
		if (updateShardingFieldSet.isEmpty()) {
			return;
		}
		MetricsCollector mc = MetricsCollector.getCurrent();
		mc.sqlFeature().setWithUpdateShardingField(true);
		if (mc.isPerformanceMetricEnabled()) {
			PerformanceMetric pm = mc.performanceMetric();
			pm.setUpdateShardingField(true);
			// The alarm logs the call stack with the sorted field names and the SQL indented under
			// them.
			if (XpmConfig.isAlarmupdateShardingField()) {
				Set<String> udpateFields = new TreeSet<>();
				for (SQLUpdateSetItem updateItem : updateShardingFieldSet) {
					udpateFields.add(parsePropertyInfo(updateItem.getColumn()).getField());
				}
				pm.logCallStack("Update sharding field: "+udpateFields+"\n\tSQL:\n\t"+stmtInfo.toString().replaceAll("\n", "\n\t"));
				pm.setMetricFlag(MetricFlagEnum.updateSharingField);
			}
		}
		String pkField = ((AbstractShardingStrategy) config.getShardingStrategy()).getPKField();
		AtomicInteger parameterCounter = new AtomicInteger();
		// Expressions are not allowed here: a binary expression assigned to a sharding field
		// throws LimitedSQLException.
		Map<String, UpdateItemValue> updateShardingFieldValueMap = getUpdateFieldValueMap(fieldSet, parameterCounter, false);
		int parameterFrom = parameterCounter.get();

		// Selects every sharding field in config order, then the PK unless the PK is itself a
		// sharding field. With fields [forgid, fdate] and PK fid, this gives SELECT
		// forgid,fdate,fid, and the key is read from column 3. With fields [fid, forgid], the key
		// is oldValues[0].
		StringBuilder sql = new StringBuilder(256).append("SELECT ");
		int k = 0;
		for (String field : fields) {
			if (k > 0) {
				sql.append(',');
			}
			sql.append(field);
			++k;
		}
		boolean shardingFieldWithPK = fieldSet.contains(pkField);
		int shardingFieldIndex = -1;
		if (shardingFieldWithPK) {
			for (int i = 0; i < fields.length; ++i) {
				if (pkField.equals(fields[i])) {
					shardingFieldIndex = i;
					break;
				}
			}
		} else {
			sql.append(',').append(pkField);
			shardingFieldIndex = fields.length;
		}
		sql.append(" FROM ").append(stmt.getTableName());
		Object[] queryParameters = buildWhereAndQueryParameter(sql, parameterFrom);
		ShardingDataMover mover = new ShardingDataMover((MainTableConfig) config);
		int fieldCount = fields.length;
		try (XDBManageContext manageContext = XDB.get().withManageContext()) {
			try (ResultSet rs = XDB.get().query(sql.toString(), queryParameters)) {
				// The same two arrays are reused for every row, and every entry is overwritten on
				// each row.
				Object[] oldValues = new Object[fieldCount];
				Object[] newValues = new Object[fieldCount];
				boolean hasMoveData = false;
				boolean doUpdate = false;
				while (rs.next()) {
					if(!doUpdate) {
						mc.sqlFeature().setDoUpdateShardingField(true);
						doUpdate = true;
					}
					for (int i = 0; i < fieldCount; ++i) {
						oldValues[i] = rs.getObject(i + 1);
						if (updateShardingFieldValueMap.containsKey(fields[i])) {
							// A field set by the UPDATE takes the SET item's parameter value.
							// Fields the UPDATE leaves alone keep their current value.
							newValues[i] = updateShardingFieldValueMap.get(fields[i]).getParam();
						} else {
							newValues[i] = oldValues[i];
						}
					}
					// When the key is a sharding field, its existing value is passed.
					Object pk = shardingFieldWithPK ? oldValues[shardingFieldIndex] : rs.getObject(fieldCount + 1);
					// onShardingDataMoved runs once after all rows, and only if moveRow returned
					// true for at least one row.
					if (mover.moveRow(pk, oldValues, newValues) && !hasMoveData) {
						mc.sqlFeature().setDoUpdateShardingFieldMoveData(true);
						hasMoveData = true;
					}
				}
				if (hasMoveData) {
					mover.onShardingDataMoved();
				}
			}
		} catch (SQLException e) {
			throw ExceptionUtil.wrap(e);
		}
	}

	private PropertyInfo parsePropertyInfo(SQLExpr updateItemExpr) {
		// Parsed property info is cached per SET column expression, so both tasks reuse the same
		// parse.
		return updateItemPropertyMap.computeIfAbsent(updateItemExpr, k -> PropertyInfo.of(k, true));
	}

	/**
	 * Placeholders are counted for every SET item, not just those in fieldSet, because WHERE
	 * parameters follow all of them. If a field is set twice, the later item wins.
	 */
	private Map<String, UpdateItemValue> getUpdateFieldValueMap(Set<String> fieldSet, AtomicInteger parameterFrom, boolean allowExpress) {
		Map<String, UpdateItemValue> updateValueMap = new HashMap<>(2);
		UpdateItemRefVisitor visitor = new UpdateItemRefVisitor(updatePatameters);
		for (SQLUpdateSetItem selectItem : stmt.getItems()) {
			PropertyInfo pp = parsePropertyInfo(selectItem.getColumn());
			UpdateItemValue uv = visitor.visitUpdateItemValue(selectItem.getValue());
			int varRefCount = uv.getVarRefCount();
			if (varRefCount > 0) {
				parameterFrom.set(parameterFrom.get() + varRefCount);
			}
			if (fieldSet.contains(pp.getField())) {
				if(!allowExpress && selectItem.getValue() instanceof SQLBinaryOpExpr) {
					throw new LimitedSQLException(XDBErrorCode.xdbShardingCommon,
							BosRes.get("bos-xdb", "UpdateShardingFields_1","更新分片属性不支持表达式{0}:{1}。 ", new Object[] { selectItem.getColumn(),
									selectItem }));
				}
				updateValueMap.put(pp.getField(), uv);
			}
		}
		return updateValueMap;
	}

	private Object[] buildWhereAndQueryParameter(StringBuilder sql, int parameterFrom) {
		// Without a WHERE clause, the SELECT covers the whole table and runs with null parameters.
		if (stmt.getWhere() == null) {
			return null;
		}
		// The clause is cloned so that expanding IN and LIKE conditions does not change the
		// statement that will still run.
		SQLExpr where = stmt.getWhere().clone();
		ConditionVisitor cv = new ConditionVisitor();
		where.accept(cv);
		List<Object> queryParameters = new ArrayList<>(updatePatameters.length - parameterFrom);
		for (int i = parameterFrom; i < updatePatameters.length; ++i) {
			queryParameters.add(updatePatameters[i]);
		}
		for (ConditionInfo condition : cv.getConditionInfos()) {
			SQLExpr conditionExp = condition.getSQLExpr();
			// posIndex is relative to the WHERE clause, so it is offset by parameterFrom to reach
			// the full parameter array.
			SQLUtil.expandInOrLike(conditionExp, updatePatameters[parameterFrom + condition.getPosIndex()]);
		}
		StringBuilder wsql = new StringBuilder(64);
		SQLASTOutputVisitor visitor = new SQLASTOutputVisitor(wsql);
		where.accept(visitor);
		sql.append(" WHERE ").append(wsql.toString());
		List<Object> ret = new ArrayList<>(queryParameters.size());
		for (Object param : queryParameters) {
			// Array parameters are flattened into separate values, so {1, 2, 3} becomes three
			// query parameters.
			if (param != null && param.getClass().isArray()) {
				for (int n = Array.getLength(param), i = 0; i < n; ++i) {
					ret.add(Array.get(param, i));
				}
			} else {
				ret.add(param);
			}
		}
		return ret.toArray();
	}

	private MainTableConfig getMainConfig(ShardingConfig config) {
		// Climbs the child config parents until it reaches the main table config.
		if (config instanceof MainTableConfig) {
			return (MainTableConfig) config;
		}
		return getMainConfig(((ChildrenTableConfig) config).getParent());
	}
}
