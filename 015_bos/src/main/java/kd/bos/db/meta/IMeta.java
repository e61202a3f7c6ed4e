package kd.bos.db.meta;

import java.util.List;

import kd.bos.db.DBRoute;
import kd.bos.xdb.tablemanager.meta.Column;

/**
 * Reads table metadata of one database type. {@link MetaFactory} gives the instance for a type.
 */
public interface IMeta {
	/**
	 * The columns of a table in the database of the route, in table order; an unknown table gives
	 * an empty list.
	 */
	List<Column> queryColumns(DBRoute dbRoute, String table);
}
