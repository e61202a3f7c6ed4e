/*
 * Column metadata on SQL Server: queryColumns hands a fixed catalogue query and the table name to
 * the shared AbstractMeta routine.
 */
package kd.bos.db.meta.impl;

import java.util.List;

import kd.bos.db.DBRoute;
import kd.bos.db.meta.AbstractMeta;
import kd.bos.xdb.tablemanager.meta.Column;

/**
 * SQL Server: the columns of a user table from sys.columns, with its description (MS_Description)
 * as the comment.
 */
public class SqlServerMetaImpl extends AbstractMeta {
	public static final SqlServerMetaImpl instance = new SqlServerMetaImpl();

	/**
	 * The two left joins keep columns that have no description or no default, which then come back
	 * with a null comment or default; nullability is rewritten to YES or NO, and rows follow
	 * column_id order.
	 */
	private static final String COLUMNS_SQL = "select B.name as column_name, T.name as data_type, B.max_length, B.precision, B.scale,"
			+ " case when B.is_nullable = 1 then 'YES' else 'NO' end as is_nullable, D.text as column_default, B.column_id,"
			+ " cast(C.value as nvarchar(4000)) as column_comment"
			+ " from sys.tables A inner join sys.columns B ON B.object_id = A.object_id INNER JOIN sys.types T on B.user_type_id = T.user_type_id"
			+ " LEFT JOIN sys.extended_properties C ON C.major_id = B.object_id AND C.minor_id = B.column_id AND C.name = 'MS_Description'"
			+ " LEFT JOIN sys.syscomments D ON D.id = B.default_object_id WHERE A.name = ? order by B.column_id";

	@Override
	public List<Column> queryColumns(DBRoute dbRoute, String table) {
		// The name is bound as given, with no case change.
		return queryColumns(dbRoute, COLUMNS_SQL, table);
	}
}
