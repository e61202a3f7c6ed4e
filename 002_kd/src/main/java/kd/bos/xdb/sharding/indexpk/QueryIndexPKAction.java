/*
 * Looks up shard index values (findex) in a table's PK mapping table, named by
 * TableName.getPKTable(), by running no-sharding SQL inside an XDB manage context. The single-key
 * lookups return one value or null. The batch lookups split the keys into chunks of batchSize,
 * build a '?' IN list per chunk through getParamInSQLByDBType, and merge the rows from every
 * chunk. Each SQLException is rethrown through ExceptionUtil.wrap. When action metrics are enabled
 * on the current MetricsCollector, the index lookups record a span describing the keys and the
 * indexes found.
 */
package kd.bos.xdb.sharding.indexpk;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.xdb.XDB;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.XDBManageContext;
import kd.bos.xdb.datasource.ConnectionProvider;
import kd.bos.xdb.datasource.DBType;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.ext.KSQL;
import kd.bos.xdb.hint.NoShardingHint;
import kd.bos.xdb.tablemanager.TableName;
import kd.bos.xdb.util.ArrayUtil;
import kd.bos.xdb.xpm.metrics.action.sharding.index.QueryByIndexSpan;
import kd.bos.xdb.xpm.metrics.action.sharding.pk.QueryByPKBlockSpan;
import kd.bos.xdb.xpm.metrics.action.sharding.pk.QueryByPKSpan;
import kd.bos.xdb.xpm.metrics.collector.MetricsCollector;

public class QueryIndexPKAction {

	/**
	 * 每批查询的最大参数个数.
	 */
	private static final int batchSize = XDBConfig.get().getQueryIndexBatchSize();

	/**
	 * Returns the fpk of the first row whose findex equals index, or null when no row matches;
	 * unlike the lookups below, this SQL is not passed through KSQL.dialect.
	 */
	public static Object _queryPk(String tableName, long index) {
		TableName tn = TableName.of(tableName);
		StringBuilder sb = new StringBuilder(
				NoShardingHint.genNoShardingSQL("select top 1 fpk from " + tn.getPKTable() + " where findex = ? "));
		try (XDBManageContext cc = XDB.get().withManageContext();
				ResultSet rs = XDB.get().query(sb.toString(), index);) {
			if (rs.next()) {
				return rs.getObject(1);
			}
		} catch (SQLException e) {
			throw ExceptionUtil.wrap(e);
		}
		return null;
	}

	/**
	 * cp is spliced verbatim between fpk and the placeholder, so it must be a comparison operator
	 * such as ">" or "<="; returns each distinct matching index, or an empty array when nothing
	 * matches.
	 */
	public static long[] _queryShardingIndexWithCompare(String tableName, String cp, Object pk) {
		List<Long> ret = new ArrayList<>();
		TableName tn = TableName.of(tableName);
		StringBuilder sb = new StringBuilder(NoShardingHint
				.genNoShardingSQL("select distinct findex from " + tn.getPKTable() + " where fpk " + cp + "?"));
		try (XDBManageContext cc = XDB.get().withManageContext();
				ResultSet rs = XDB.get().query(sb.toString(), pk);) {
			while (rs.next()) {
				ret.add(rs.getLong(1));
			}
		} catch (SQLException e) {
			throw ExceptionUtil.wrap(e);
		}
		return ArrayUtil.toArray(ret);
	}

	/**
	 * Returns null when pk has no mapping row.
	 */
	public static Long _getShardingIndexWithoutCache(String tableName, Object pk) {
		TableName tn = TableName.of(tableName);
		String sql = NoShardingHint.genNoShardingSQL("select findex from " + tn.getPKTable() + " where fpk=?");
		sql = KSQL.dialect(sql);
		MetricsCollector mc = MetricsCollector.getCurrent();
		try (XDBManageContext cc = XDB.get().withManageContext();
				ResultSet rs = XDB.get().query(sql, pk);) {
			if (rs.next()) {
				// The value is read once for the span and again for the return, so the span is
				// built only while metrics are on.
				if (mc.isActionMetricEnabled()) {
					long ret = rs.getLong(1);
					mc.actionMetric().stat(new QueryByPKSpan(tableName, pk, ret));
				}
				return rs.getLong(1);
			}
		} catch (SQLException e) {
			throw ExceptionUtil.wrap(e);
		}
		return null;
	}

	/**
	 * 批量查询PK对应的索引字段
	 * 
	 * @param tableName
	 * @param noCachePKs
	 */
	public static Map<Object, Long> _queryShardingIndexWithoutCache(String tableName, List<Object> noCachePKs) {
		// Rows from every chunk are merged into this one map, keyed by the fpk value.
		Map<Object, Long> ret = new HashMap<>();
		// The database type decides how the IN list is written; see getParamInSQLByDBType.
		DBType dbType = ConnectionProvider.get().getConnectionHolder().getDBType();
		for (Object[] segpks : ArrayUtil.split(noCachePKs.toArray(), batchSize)) {
			StringBuilder sb = new StringBuilder();
			TableName tn = TableName.of(tableName);
			sb.append(NoShardingHint
					.genNoShardingSQL("select fpk,findex from " + tn.getPKTable() + " where fpk "));
			String sql = getParamInSQLByDBType(sb, "fpk", segpks.length, dbType);

			try (XDBManageContext cc = XDB.get().withManageContext();
					ResultSet rs = XDB.get().query(sql, segpks);) {
				// The first row of each chunk decides the key type for the rest of that chunk.
				// Numeric fpk values are stored as Long through getLong, so a driver's BigDecimal
				// 42 becomes key 42L and matches a Long lookup. Other types keep the driver's
				// object.
				boolean longType = false;
				if (rs.next()) {
					Object key = rs.getObject(1);
					if (key instanceof Number) {
						ret.put(rs.getLong(1), rs.getLong(2));
						longType = true;
					} else {
						ret.put(rs.getObject(1), rs.getLong(2));
					}
				}

				if (longType) {
					while (rs.next()) {
						ret.put(rs.getLong(1), rs.getLong(2));
					}
				} else {
					while (rs.next()) {
						ret.put(rs.getObject(1), rs.getLong(2));
					}
				}

			} catch (SQLException e) {
				throw ExceptionUtil.wrap(e);
			}
		}
		// One span is recorded for the whole merged map, after all chunks.
		MetricsCollector mc = MetricsCollector.getCurrent();
		if (mc.isActionMetricEnabled()) {
			mc.actionMetric().stat(new QueryByPKSpan(tableName, ret));
		}
		return ret;
	}

	/**
	 * 批量查询字段值对应的索引
	 * 
	 * @param tableName
	 * @param field
	 * @param noCachePKs
	 */
	public static Map<Object, Set<Long>> _queryShardingIndexWithoutCache(String tableName, String field,
			List<Object> noCachePKs) {
		// A field value may map to several indexes, so each key holds a set.
		Map<Object, Set<Long>> ret = new HashMap<>();
		// Gathers every index found across all values; it is used only for the metric span.
		Set<Long> indexies = new HashSet<>(8);
		DBType dbType = ConnectionProvider.get().getConnectionHolder().getDBType();
		for (Object[] segpks : ArrayUtil.split(noCachePKs.toArray(), batchSize)) {
			StringBuilder sb = new StringBuilder();
			TableName tn = TableName.of(tableName);
			sb.append(NoShardingHint.genNoShardingSQL(
					"select " + field + ",findex from " + tn.getPKTable() + " where " + field + " "));
			String sql = getParamInSQLByDBType(sb, field, segpks.length, dbType);

			try (XDBManageContext cc = XDB.get().withManageContext();
					ResultSet rs = XDB.get().query(sql, segpks);) {
				while (rs.next()) {
					// The set for a value is created the first time that value appears in any
					// chunk.
					Set<Long> longs = ret.computeIfAbsent(rs.getObject(1), key -> new HashSet<>());
					long index = rs.getLong(2);
					longs.add(index);
					indexies.add(index);
				}
			} catch (SQLException e) {
				throw ExceptionUtil.wrap(e);
			}
		}
		MetricsCollector mc = MetricsCollector.getCurrent();
		if (mc.isActionMetricEnabled()) {
			mc.actionMetric().stat(new QueryByIndexSpan(TableName.of(tableName).getPKTable(), field,
					noCachePKs.toArray(), ArrayUtil.toArray(indexies)));
		}
		return ret;
	}

	/**
	 * 查询PK对应的索引字段.
	 * 
	 * @param tableName
	 * @param indexField
	 * @param pks
	 */
	public static long[] _queryShardingIndexWithoutCache(String tableName, String indexField, Object... pks) {
		// A single array argument is unwrapped, so a caller may pass an Object[] as one varargs
		// element.
		if (pks.length == 1 && pks[0] != null) {
			if (pks[0].getClass().isArray()) {
				pks = (Object[]) pks[0];
			}
		}

		// A lone key on fpk reuses the single-row query; a missing row becomes an empty array
		// rather than null.
		if (pks.length == 1 && indexField.equalsIgnoreCase("fpk")) {
			Long v = _getShardingIndexWithoutCache(tableName, pks[0]);
			return v == null ? ArrayUtil.EMPTY_INDEXIES : new long[] { v };
		}

		// The initial capacity is capped at 1000, however many keys arrive.
		Set<Long> ret = new HashSet<>(Math.min(1000, pks.length));
		DBType dbType = ConnectionProvider.get().getConnectionHolder().getDBType();
		// DISTINCT removes duplicates within a chunk, and the set removes duplicates across
		// chunks.
		for (Object[] segpks : ArrayUtil.split(pks, batchSize)) {
			TableName tn = TableName.of(tableName);
			StringBuilder sb = new StringBuilder(NoShardingHint
					.genNoShardingSQL("select distinct findex from " + tn.getPKTable() + " where " + indexField + " "));
			String sql = getParamInSQLByDBType(sb, indexField, segpks.length, dbType);
			try (XDBManageContext cc = XDB.get().withManageContext();
					ResultSet rs = XDB.get().query(sql, segpks);) {
				while (rs.next()) {
					ret.add(rs.getLong(1));
				}
			} catch (SQLException e) {
				throw ExceptionUtil.wrap(e);
			}
		}

		MetricsCollector mc = MetricsCollector.getCurrent();
		if (mc.isActionMetricEnabled()) {
			long[] indexies = ArrayUtil.toArray(ret);
			// The array is built once and serves both the span and the return value. Lookups on
			// fpk are recorded as a PK block span; any other field is recorded as an index span.
			mc.actionMetric().stat(indexField.equalsIgnoreCase("fpk")
					? new QueryByPKBlockSpan(tableName, pks, indexies)
					: new QueryByIndexSpan(tableName, indexField, pks, indexies));
			return indexies;
		}
		return ArrayUtil.toArray(ret);
	}

	/**
	 * sb must already end with the column name. This method appends an IN clause with pksLen
	 * placeholders and returns the dialect-converted SQL.
	 */
	private static String getParamInSQLByDBType(StringBuilder sb, String indexField, int pksLen, DBType dbType) {
		switch (dbType) {
		case oracle:
		case dm: {
			// oracle 单个in的参数个数限制是1000
			int paramLen = pksLen;
			// record counts the IN groups, that is ceil(pksLen/1000). For example, 2500 keys give
			// 3 groups of 1000, 1000 and 500: "fpk in(…) or fpk in(…) or fpk  in(…)".
			int record = paramLen % 1000 == 0 ? paramLen / 1000 : (paramLen / 1000) + 1;
			while (paramLen > 0) {
				StringBuilder inParam = new StringBuilder(2 * paramLen);
				if (record == 1) {
					// 最后一条
					toParamArray(inParam, paramLen);
					sb.append(" in(").append(inParam).append(')');
					return KSQL.dialect(sb.toString());
				}
				toParamArray(inParam, 1000);
				// Each full group ends with " or <field> ", so the next group has its column in
				// front of it.
				sb.append("in(").append(inParam).append(") or ").append(indexField).append(" ");
				inParam.delete(0, inParam.length());
				paramLen -= 1000;
				record--;
			}
			// Only reached when pksLen is 0, because the last group returns from inside the loop.
			return KSQL.dialect(sb.toString());
		}
		case mysql:
		case gs:
		case gs100:
		case postgresql:
		case sqlserver: {
			// These databases take the whole chunk in one IN list, so its size is bounded only by
			// batchSize.
			StringBuilder inParam = new StringBuilder(2 * pksLen);
			toParamArray(inParam, pksLen);
			sb.append(" in(").append(inParam).append(')');
		}
			break;
		// Any other database type is rejected before a query is run.
		default: {
			throw new UnsupportedOperationException("Unsupport dbType: " + dbType);
		}
		}
		return KSQL.dialect(sb.toString());
	}

	/**
	 * Writes paramLen comma-separated '?' marks, for example 3 gives "?,?,?"; a value of 0 writes
	 * nothing.
	 */
	private static void toParamArray(StringBuilder inParam, int paramLen) {
		for (int i = 0; i < paramLen; i++) {
			if (i > 0) {
				inParam.append(',');
			}
			inParam.append('?');
		}
	}

}
