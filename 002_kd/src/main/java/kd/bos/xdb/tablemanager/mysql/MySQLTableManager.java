/*
 * Looks up tables in the current MySQL schema through INFORMATION_SCHEMA and creates the helper
 * tables that sharding needs: map, primary-key, primary-key temp and moving tables. Every lookup
 * passes its SQL through NoShardingHint.genNoShardingSQL and KSQL.dialect, then runs it inside an
 * XDB manage context. Each create method takes a lock on the target table name with
 * LockCreateTableCall, calls existTable, and only when the table is absent runs its DDL on a new
 * XDBExternal connection. Lookups of tables and sharding tables also record a metrics span, but
 * only when action metrics are enabled.
 */
package kd.bos.xdb.tablemanager.mysql;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import kd.bos.xdb.XDB;
import kd.bos.xdb.XDBExternal;
import kd.bos.xdb.XDBManageContext;
import kd.bos.xdb.ext.KSQL;
import kd.bos.xdb.hint.NoShardingHint;
import kd.bos.xdb.sharding.config.DataRowsRange;
import kd.bos.xdb.sharding.config.IndexDefine;
import kd.bos.xdb.tablemanager.AbstractTableManager;
import kd.bos.xdb.tablemanager.LockCreateTableCall;
import kd.bos.xdb.tablemanager.PkTypeEnum;
import kd.bos.xdb.tablemanager.TableName;
import kd.bos.xdb.xpm.metrics.action.sharding.table.ExistsTableSpan;
import kd.bos.xdb.xpm.metrics.action.sharding.table.LoadShardingTableSpan;
import kd.bos.xdb.xpm.metrics.collector.MetricsCollector;

public class MySQLTableManager extends AbstractTableManager {

	@Override
	public boolean existTable(String tableName) throws SQLException {
		// The span stays null unless action metrics are enabled, which is why later code checks it
		// before use.
		ExistsTableSpan span = null;
		MetricsCollector mc = MetricsCollector.getCurrent();
		if (mc.isActionMetricEnabled()) {
			mc.actionMetric().stat(span = new ExistsTableSpan(tableName));
		}

		String sql = "SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = SCHEMA () AND TABLE_TYPE = 'BASE TABLE' AND (TABLE_NAME = ?)";
		sql = NoShardingHint.genNoShardingSQL(sql);
		sql = KSQL.dialect(sql);
		try (XDBManageContext xm = XDB.get().withManageContext()) {
			// The name is bound as a parameter, so one returned row is enough to prove the table
			// exists; the false path leaves the span unmarked.
			ResultSet rs = XDB.get().query(sql, tableName);
			if (!rs.next()) {
				rs.close();
				return false;
			}
			rs.close();

			if (span != null) {
				span.setExists(true);
			}
			return true;
		}
	}

	@Override
	public String[] getShardingTable(String tableName) throws SQLException {
		LoadShardingTableSpan span = null;
		MetricsCollector mc = MetricsCollector.getCurrent();
		if (mc.isActionMetricEnabled()) {
			mc.actionMetric().stat(span = new LoadShardingTableSpan(tableName));
		}

		String sql = "SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = SCHEMA () AND TABLE_TYPE = 'BASE TABLE' AND (TABLE_NAME LIKE ?)";
		sql = NoShardingHint.genNoShardingSQL(sql);
		sql = KSQL.dialect(sql);

		TableName tn = TableName.of(tableName);
		// For alias "t_a" the pattern becomes "t_a$%"; LIKE treats "_" as any single character, so
		// each match is re-checked with TableName.isDataTable before it is kept.
		String p = tn.getAliasName() + "$" + "%";// 查找sharding表
		List<String> ret = new ArrayList<>();
		try (XDBManageContext xm = XDB.get().withManageContext()) {
			ResultSet rs = XDB.get().query(sql, p);
			while (rs.next()) {
				String t = rs.getString(1);
				if (TableName.of(t).isDataTable()) {
					ret.add(t);
				}
			}
			rs.close();
		}
		if (span != null) {
			span.setShardingTables(ret);
		}
		return ret.toArray(new String[ret.size()]);
	}

	@Override
	public String[] getMovingTable(String tableName) throws SQLException {
		String sql = "SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = SCHEMA () AND TABLE_TYPE = 'BASE TABLE' AND (TABLE_NAME LIKE ?)";
		sql = NoShardingHint.genNoShardingSQL(sql);
		sql = KSQL.dialect(sql);

		TableName tn = TableName.of(tableName);
		// Same lookup as getShardingTable, but the "$M" prefix narrows it to moving tables, and
		// isMovingTable filters out loose LIKE matches.
		String p = tn.getAliasName() + "$M" + "%";// 查找moving表
		List<String> ret = new ArrayList<>();
		try (XDBManageContext xm = XDB.get().withManageContext()) {
			ResultSet rs = XDB.get().query(sql, p);
			while (rs.next()) {
				String t = rs.getString(1);
				if (TableName.of(t).isMovingTable()) {
					ret.add(t);
				}
			}
			rs.close();
		}
		return ret.toArray(new String[ret.size()]);
	}

	@Override
	public String createMapTable(String tableName) throws SQLException {
		String mapTable = TableName.of(tableName).getMapTable();
		// The existTable check inside the lock skips DDL for a table that already exists, while
		// "if not exists" still covers one created outside this lock between the check and the
		// create.
		LockCreateTableCall.lockAndCall(mapTable, () -> {
			if (!existTable(mapTable)) {
				String sql = "create table if not exists " + mapTable + "(fkey varchar(255) primary key, findex bigint, fdesc varchar(255))";
				sql = NoShardingHint.genNoShardingSQL(sql);
				sql = KSQL.dialect(sql);
				try (XDBExternal xdbe = XDBExternal.requiresNew("xdb.createMapTable")) {
					xdbe.execute(sql);
					// The index name is "ix_" plus the map table name, so it is unique per map
					// table; it covers the (fkey, findex) lookup pair.
					sql = "create index ix_" + mapTable + " on " + mapTable + "(fkey, findex)";
					sql = NoShardingHint.genNoShardingSQL(sql);
					sql = KSQL.dialect(sql);
					xdbe.execute(sql);
				}
			}
		});
		return mapTable;
	}

	@Override
	public String createPKTable(String tableName, PkTypeEnum type, DataRowsRange drr, IndexDefine[] indexDefines)
			throws SQLException {
		// createPKTable and createPKTempTable differ only in the table name that TableName
		// derives; both share createTable.
		String pkTable = TableName.of(tableName).getPKTable();
		createTable(pkTable, type, drr, indexDefines);
		return pkTable;
	}

	@Override
	public String createPKTempTable(String tableName, PkTypeEnum type, DataRowsRange drr, IndexDefine[] indexDefines)
			throws SQLException {
		String pkTempTable = TableName.of(tableName).getPKTempTable();
		createTable(pkTempTable, type, drr, indexDefines);
		return pkTempTable;
	}

	private void createTable(String pkTable, PkTypeEnum type, DataRowsRange drr, IndexDefine[] indexDefines) {
		LockCreateTableCall.lockAndCall(pkTable, () -> {
			if (!existTable(pkTable)) {
				// Only this opening fragment passes through the hint and dialect; the columns,
				// keys and partition clause appended later are raw MySQL.
				StringBuilder sql = new StringBuilder(256)
						.append(KSQL.dialect(NoShardingHint
								.genNoShardingSQL("create table if not exists " + pkTable + "(fpk " + type.getValue() + ", findex bigint")));// 起始位
				StringBuilder indexSQL = new StringBuilder(256);
				// Keys are gathered in a separate builder so that they follow every column. For
				// example, one DATE field "fdate" yields "..., findex bigint, fdate datetime, key
				// ix_pkindex(fpk, findex), key ix_fdate(fdate))".
				indexSQL.append(", key ix_pkindex(fpk, findex)");
				if (indexDefines != null && indexDefines.length > 0) {
					for (IndexDefine def : indexDefines) {
						sql.append(", ").append(def.getField()).append(' ');
						indexSQL.append(", key ix_").append(def.getField()).append('(').append(def.getField());
						switch (def.getType()) {
						case DATE:
							sql.append("datetime");
							break;
						case INTEGER:
							sql.append("int default 0");
							break;
						case LONG:
							sql.append("bigint default 0");
							break;
						case STRING:
							sql.append("varchar(255) default ' '");
							break;
						default:
							// An unsupported field type aborts before any DDL runs, so no partial
							// table is left behind.
							throw new UnsupportedOperationException("XDB unsupported index field type: " + def.getType());
						}
						indexSQL.append(')');
					}
				}
				sql.append(indexSQL);
				sql.append(')');

				// Hash partitioning applies only to pk_long keys with a positive count; for p = 4
				// it appends " partition by hash(fpk) partitions 4".
				int p = drr.getPartitions();
				if (p > 0 && type == PkTypeEnum.pk_long) {
					sql.append(" partition by hash(fpk) partitions ").append(p);
				}

				try (XDBExternal xdbe = XDBExternal.requiresNew("xdb.createPKTable")) {
					xdbe.execute(sql.toString());
				}
			}
		});
	}

	@Override
	public String createMovingTable(String tableName, long shardingIndex, PkTypeEnum type) throws SQLException {
		String movingTable = TableName.of(tableName).getMovingTable(shardingIndex);
		LockCreateTableCall.lockAndCall(movingTable, () -> {
			if (!existTable(movingTable)) {
				// A moving table has a single fid column typed like the primary key, plus an index
				// named "ix_" plus the table name.
				String sql = "create table if not exists " + movingTable + "(fid " + type.getValue() + ")";
				sql = NoShardingHint.genNoShardingSQL(sql);
				sql = KSQL.dialect(sql);
				try (XDBExternal xdbe = XDBExternal.requiresNew("xdb.createMovingTable")) {
					xdbe.execute(sql);
					sql = "create index ix_" + movingTable + " on " + movingTable + "(fid)";
					sql = NoShardingHint.genNoShardingSQL(sql);
					sql = KSQL.dialect(sql);
					xdbe.execute(sql);
				}
			}
		});
		return movingTable;
	}
}
