/*
 * Applies a SQL update to MongoDB. It queries the rows matching the where clause and stores, for
 * each one, a row that holds that row's _id and the SET values.
 */
package kd.bos.dts.impl.mongodb.sql;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dts.impl.Pair;
import kd.bos.dts.ksql.DataSqlUpdateSyncValue;
import kd.bos.nosql.IndexableTableStorage;
import kd.bos.nosql.ResultSet;
import kd.bos.nosql.Row;
import kd.bos.orm.datasync.DataSyncValue;
import kd.bos.orm.datasync.DestinationTransRule;

public class SqlUpdateOperater extends AbstractSqlOperater {

	public SqlUpdateOperater(DestinationTransRule destinationRule) {
		super(destinationRule);
	}

	@Override
	public void operate(DataSyncValue value, IndexableTableStorage storage) {
		DataSqlUpdateSyncValue update = (DataSqlUpdateSyncValue) value;
		String tableName = update.getTableName();
		String where = update.getWhere();
		List<Pair> pairs = update.getSetPairs();
		// An update with no SET pairs returns before any query is run.
		if (pairs.size() == 0) {
			return;
		}
		StringBuilder selectSql = new StringBuilder("select ");
		pairs.forEach(v -> {
			selectSql.append(v.getField()).append(",");
		});
		// Removes the trailing comma; with SET fields a and b on table t, the query reads select
		// a,b from t where followed by the clause.
		selectSql.setLength(selectSql.length() - 1);
		selectSql.append(" from ").append(tableName).append(" where ").append(where);
		ResultSet rs = storage.query(selectSql.toString());
		List<Row> ls = new ArrayList<Row>(2);
		while (rs.next()) {
			Row r = new Row();
			// Only _id is read back from each result; the new field values come from the SET
			// pairs, not from the query.
			r.add("_id", rs.getValue("_id"));
			pairs.forEach(v -> {
				r.add(v.getField(), v.getValue());
			});
			ls.add(r);
		}
		// store is skipped when no row matched.
		if (ls.size() > 0) {
			storage.store(tableName, ls.iterator());
		}
	}

}
