/*
 * Passes the table name unchanged to the xdb table manager's MySQL column query, unlike
 * OracleMetaImpl, which upper-cases it first.
 */
package kd.bos.db.meta.impl;

import java.util.List;

import kd.bos.db.DBRoute;
import kd.bos.db.meta.AbstractMeta;
import kd.bos.xdb.tablemanager.meta.Column;

/**
 * MySQL, TDSQL and TiDB: the columns of the current schema, with the name as given, by the query
 * the xdb table manager reads.
 */
public class MysqlMetaImpl extends AbstractMeta {
	/**
	 * One shared instance; the class keeps no state.
	 */
	public static final MysqlMetaImpl instance = new MysqlMetaImpl();

	@Override
	public List<Column> queryColumns(DBRoute dbRoute, String table) {
		return queryColumns(dbRoute, kd.bos.xdb.tablemanager.meta.MysqlMetaImpl.COLUMNS_SQL, table);
	}
}
