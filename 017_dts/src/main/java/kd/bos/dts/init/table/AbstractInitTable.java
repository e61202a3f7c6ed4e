/*
 * Creates a database table once per account on the basedata route: initTable runs the subclass's
 * create statement, then any ALTER statements it returns, and remembers the account id in
 * accountCreateMap so later calls skip the SQL.
 */
package kd.bos.dts.init.table;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public abstract class AbstractInitTable {

	private Map<String, Boolean> accountCreateMap = new ConcurrentHashMap<>();

	public void initTable() {
		String accoutId = RequestContext.get().getAccountId();
		// computeIfAbsent stores true only if every statement succeeds; an exception stores
		// nothing, so the next call for that account runs all the SQL again.
		accountCreateMap.computeIfAbsent(accoutId, k -> {
			DB.execute(DBRoute.basedata, getCreateTableSql());
			List<String> alterLs = getAlterTableSql();
			if (alterLs != null)
				alterLs.forEach(alterSql -> {
					DB.execute(DBRoute.basedata, alterSql);
				});
			return true;
		});

	}

	public abstract String getCreateTableSql();

	/**
	 * Null means no ALTER statements; subclasses override it to add columns.
	 */
	public List<String> getAlterTableSql() {
		return null;
	}

	public abstract String getTableName();
}
