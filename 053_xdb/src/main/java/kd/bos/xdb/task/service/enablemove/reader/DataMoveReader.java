/*
 * Reads a sub task's source table in pages. Each read() fetches the next PAGE_SIZE rows after
 * lastPk, in key order, and remembers the last key, so calling read() again walks the whole table.
 * DataMoveWriter uses the static helpers columns and pkField to build the matching insert and to
 * find the key in each row.
 */
package kd.bos.xdb.task.service.enablemove.reader;

import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.xdb.XDBManagerConstant;
import kd.bos.xdb.entity.ShardProgressEntity;
import kd.bos.xdb.service.ActionUtil;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.sharding.strategy.AbstractShardingStrategy;
import kd.bos.xdb.task.config.Configuration;
import kd.bos.xdb.taskgroup.Reader;

/**
 * Reads the rows of a data move's source table (the sub task's table) in pages that follow the
 * main table's key, from after prePk on.
 */
public class DataMoveReader implements Reader {

	private final ShardProgressEntity progressEntity;
	private final Configuration configuration;
	private Object lastPk;

	public DataMoveReader(ShardProgressEntity progressEntity, Configuration configuration, Object prePk) {
		this.progressEntity = progressEntity;
		this.configuration = configuration;
		// A null prePk starts at the first row, while a stored key resumes after it.
		this.lastPk = prePk;
	}

	/**
	 * The columns of a table, in table order.
	 */
	public static List<String> columns(DBRoute route, String table) {
		// The condition "where 1 = 0" returns no rows but still carries the metadata. Column names
		// are lowercased so that the key can be found with indexOf.
		return DB.query(route, ActionUtil.wrapSQL("select * from " + table + " where 1 = 0", false, true), rs -> {
			ResultSetMetaData md = rs.getMetaData();
			List<String> list = new ArrayList<>(md.getColumnCount());
			for (int i = 1; i <= md.getColumnCount(); i++) {
				list.add(md.getColumnName(i).toLowerCase());
			}
			return list;
		});
	}

	public static String pkField(Configuration configuration) {
		ShardingConfig sc = configuration.getMainShardingConfig();
		// The main config's strategy must be an AbstractShardingStrategy, or this cast throws
		// ClassCastException.
		return ((AbstractShardingStrategy) sc.getShardingStrategy()).getPKField();
	}

	@Override
	public List<Object[]> read() {
		DBRoute route = configuration.getRoute();
		String table = progressEntity.getShardTable();
		// The columns are fetched again on every read, so each page follows the table's current
		// layout.
		List<String> cols = columns(route, table);
		String pk = pkField(configuration);
		// Keyset paging: when a page ends at key 500, the next page reads keys above 500 in key
		// order. No row is read twice and none is skipped, as long as keys are unique.
		String sql = "select top " + XDBManagerConstant.PAGE_SIZE + " " + String.join(",", cols) + " from " + table
				+ (lastPk == null ? "" : " where " + pk + " > ?") + " order by " + pk;
		// If the key column is not among the columns, pkPos is -1, and the first non-empty page
		// fails at 1029.
		int pkPos = cols.indexOf(pk.toLowerCase());
		List<Object[]> rows = DB.query(route, ActionUtil.wrapSQL(sql, false, true), lastPk == null ? new Object[0] : new Object[] { lastPk }, rs -> {
			List<Object[]> list = new ArrayList<>();
			while (rs.next()) {
				Object[] row = new Object[cols.size()];
				for (int i = 0; i < row.length; i++) {
					row[i] = rs.getObject(i + 1);
				}
				list.add(row);
			}
			return list;
		});
		// An empty page leaves lastPk unchanged, so a further read runs the same query again.
		if (!rows.isEmpty()) {
			lastPk = rows.get(rows.size() - 1)[pkPos];
		}
		return rows;
	}
}
