/*
 * Upper-cases the table name, then runs the xdb table manager's Oracle column query; the DM and
 * GS100 readers inherit this.
 */
package kd.bos.db.meta.impl;

import java.util.List;
import java.util.Locale;

import kd.bos.db.DBRoute;
import kd.bos.db.meta.AbstractMeta;
import kd.bos.xdb.tablemanager.meta.Column;

/**
 * Oracle and the databases with its USER_TAB_COLUMNS view. The catalogue stores unquoted names in
 * upper case, and the query is the one the xdb table manager reads.
 */
public class OracleMetaImpl extends AbstractMeta {
	public static final OracleMetaImpl instance = new OracleMetaImpl();

	/**
	 * Protected so the DM and GS100 subclasses can create their own shared instances.
	 */
	protected OracleMetaImpl() {
	}

	@Override
	public List<Column> queryColumns(DBRoute dbRoute, String table) {
		// Locale.ENGLISH keeps the result independent of the default locale, so "t_order" always
		// becomes "T_ORDER".
		return queryColumns(dbRoute, kd.bos.xdb.tablemanager.meta.OracleMetaImpl.COLUMNS_SQL,
				table.toUpperCase(Locale.ENGLISH));
	}
}
