/*
 * Builds one SQL text and its positional parameter list side by side, so each appended ? keeps the
 * position of its value.
 */
package kd.bos.db;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 拼接 sql 及其参数
 */
public class SqlBuilder implements Serializable {

	private static final long serialVersionUID = 8127061455366210434L;

	private final StringBuilder sql = new StringBuilder();

	private final List<Object> params = new ArrayList<>();

	public SqlBuilder append(String sqlPart, Object... partParams) {
		sql.append(sqlPart);
		if (partParams != null) {
			// A lone null passed as partParams arrives as a null array and adds nothing; to bind a
			// null value pass new Object[] { null }.
			Collections.addAll(params, partParams);
		}
		return this;
	}

	/**
	 * Appends "field IN (?,?,..)" with the values as its parameters.
	 */
	public SqlBuilder appendIn(String field, List<?> values) {
		// For field f and values [1, 2, 3] this appends "f IN (?,?,?)" and three parameters; an
		// empty list gives "f IN ()" and none.
		sql.append(field).append(" IN (");
		for (int i = 0; i < values.size(); i++) {
			sql.append(i == 0 ? "?" : ",?");
		}
		sql.append(')');
		params.addAll(values);
		return this;
	}

	public String getSQL() {
		return sql.toString();
	}

	public Object[] getParams() {
		// Returns a new array on each call, so changing it leaves the builder unchanged.
		return params.toArray();
	}

	@Override
	public String toString() {
		return sql.toString();
	}
}
