package kd.bos.orm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.impl.ORMConfiguration;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in (stubs/orm) for the platform's entity ORM, which is not in this tree: the entity type
 * lookup, from the setting read by {@link ORMConfiguration}, and queries of an entity's plain
 * properties through kd.bos.db on the entity's route. A property lives in the main table, or in
 * main table + '_' + its table group (joined on the primary key); its column and the result
 * column are its name. Filters are "property operator value" (an "in" value is a collection or
 * an array), order-bys are property names.
 */
public final class ORM {

	private final ORMHint hint = new ORMHint();

	private ORM() {
	}

	public static ORM create() {
		return new ORM();
	}

	public DynamicObjectType getDataEntityType(String entityName) {
		return ORMConfiguration.innerGetDataEntityType(entityName, null);
	}

	public ORMHint hint() {
		return hint;
	}

	public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters) {
		return queryDataSet(algoKey, entityName, selectFields, filters, null);
	}

	/**
	 * @param selectFields property names separated by ',', or "*" for every plain property
	 */
	public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
		DynamicObjectType type = getDataEntityType(entityName);
		List<String> columns = new ArrayList<>();
		if (selectFields == null || "*".equals(selectFields.trim())) {
			for (IDataEntityProperty p : type.getProperties()) {
				if (!(p instanceof DynamicCollectionProperty)) {
					columns.add(column(type, p.getName()) + " " + p.getName());
				}
			}
		} else {
			for (String f : selectFields.split(",")) {
				if (f.trim().length() > 0) {
					columns.add(column(type, f.trim()) + " " + f.trim());
				}
			}
		}
		List<Object> params = new ArrayList<>();
		StringBuilder sql = new StringBuilder("SELECT ").append(String.join(", ", columns)).append(from(type))
				.append(where(type, filters, params));
		if (orderBys != null && orderBys.trim().length() > 0) {
			sql.append(" ORDER BY ").append(orderBys);
		}
		return DB.queryDataSet(algoKey, DBRoute.of(type.getDBRouteKey()), sql.toString(), params.toArray());
	}

	public long count(String algoKey, String entityName, QFilter[] filters) {
		DynamicObjectType type = getDataEntityType(entityName);
		List<Object> params = new ArrayList<>();
		String sql = "SELECT COUNT(*)" + from(type) + where(type, filters, params);
		return DB.query(DBRoute.of(type.getDBRouteKey()), sql, params.toArray(), rs -> rs.next() ? rs.getLong(1) : 0L);
	}

	private static String table(DynamicObjectType type, IDataEntityProperty p) {
		String group = p.getTableGroup();
		return group == null || group.isEmpty() ? type.getAlias() : type.getAlias() + "_" + group;
	}

	private static String column(DynamicObjectType type, String name) {
		IDataEntityProperty p = type.getProperties().get(name);
		if (p == null || p instanceof DynamicCollectionProperty) {
			throw new IllegalArgumentException("Entity " + type.getName() + " has no plain property " + name);
		}
		return table(type, p) + "." + p.getAlias();
	}

	/** the main table, left-joined with each table group's table on the primary key */
	private static String from(DynamicObjectType type) {
		StringBuilder from = new StringBuilder(" FROM ").append(type.getAlias());
		String pk = type.getPrimaryKey().getAlias();
		List<String> joined = new ArrayList<>();
		for (IDataEntityProperty p : type.getProperties()) {
			String t = table(type, p);
			if (!(p instanceof DynamicCollectionProperty) && !t.equals(type.getAlias()) && !joined.contains(t)) {
				joined.add(t);
				from.append(" LEFT JOIN ").append(t).append(" ON ").append(t).append('.').append(pk).append(" = ")
						.append(type.getAlias()).append('.').append(pk);
			}
		}
		return from.toString();
	}

	private static String where(DynamicObjectType type, QFilter[] filters, List<Object> params) {
		if (filters == null || filters.length == 0) {
			return "";
		}
		List<String> conditions = new ArrayList<>();
		for (QFilter f : filters) {
			String col = column(type, f.getProperty());
			if ("in".equalsIgnoreCase(f.getCP())) {
				Object v = f.getValue();
				Collection<?> values = v instanceof Collection ? (Collection<?>) v : java.util.Arrays.asList((Object[]) v);
				if (values.isEmpty()) {
					conditions.add("1 = 0");
					continue;
				}
				conditions.add(col + " IN (" + String.join(",", java.util.Collections.nCopies(values.size(), "?")) + ")");
				params.addAll(values);
			} else {
				conditions.add(col + " " + f.getCP() + " ?");
				params.add(f.getValue());
			}
		}
		return " WHERE " + String.join(" AND ", conditions);
	}
}
