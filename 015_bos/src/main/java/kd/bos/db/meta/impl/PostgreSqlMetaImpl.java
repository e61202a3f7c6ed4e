/*
 * Column metadata on PostgreSQL-family databases, reusing the column query from the xdb table
 * manager and only adjusting the table name.
 */
package kd.bos.db.meta.impl;

import java.util.List;
import java.util.Locale;

import kd.bos.db.DBRoute;
import kd.bos.db.meta.AbstractMeta;
import kd.bos.xdb.tablemanager.meta.Column;
import kd.bos.xdb.tablemanager.meta.PgMetaImpl;

/**
 * PostgreSQL and the databases built on it. The catalogue stores unquoted names in lower case, and
 * the query is the one the xdb table manager reads.
 */
public class PostgreSqlMetaImpl extends AbstractMeta {
	public static final PostgreSqlMetaImpl instance = new PostgreSqlMetaImpl();

	protected PostgreSqlMetaImpl() {
	}

	@Override
	public List<Column> queryColumns(DBRoute dbRoute, String table) {
		// Locale.ENGLISH keeps the case change independent of the JVM default locale, so T_BD_ORG
		// is looked up as t_bd_org.
		return queryColumns(dbRoute, PgMetaImpl.COLUMNS_SQL, table.toLowerCase(Locale.ENGLISH));
	}
}
