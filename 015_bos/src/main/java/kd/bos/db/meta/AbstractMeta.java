/*
 * Subclasses supply only a catalogue query and the form of the table name. queryColumns here runs
 * that query through DB.query with the table as its only parameter and maps each row by column
 * position into a Column.
 */
package kd.bos.db.meta;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.xdb.tablemanager.meta.Column;

/**
 * Base of the {@link IMeta} implementations: runs a catalogue query through {@link DB} and reads
 * its rows into {@link Column}s.
 */
public abstract class AbstractMeta implements IMeta {

	/**
	 * A null from a metadata column means there is no value, so it becomes 0.
	 */
	protected int parseIntNullAsZero(String str) {
		// A non-numeric string still throws NumberFormatException.
		return str == null ? 0 : Integer.parseInt(str);
	}

	protected long parseLongNullAsZero(String str) {
		return str == null ? 0 : Long.parseLong(str);
	}

	/**
	 * Runs a catalogue query that takes the table name as its one parameter and selects, in this
	 * order: name, data type, length, precision, scale, nullable (YES or Y), default, position and
	 * comment.
	 */
	protected List<Column> queryColumns(DBRoute dbRoute, String columnsSql, String table) {
		return DB.query(dbRoute, "/*dialect*/" + columnsSql, new Object[] { table }, rs -> readColumns(rs));
	}

	private List<Column> readColumns(ResultSet rs) throws Exception {
		// 50 is only the starting capacity; the list grows as rows arrive, and a table with no
		// rows gives an empty list.
		List<Column> columnList = new ArrayList<>(50);
		while (rs.next()) {
			Column column = new Column();
			column.setColumnName(rs.getString(1));
			column.setDataType(rs.getString(2));
			column.setDataLength(parseLongNullAsZero(rs.getString(3)));
			column.setDataPrecision(parseIntNullAsZero(rs.getString(4)));
			column.setDataScale(parseIntNullAsZero(rs.getString(5)));
			String nullable = rs.getString(6);
			// Only the exact strings YES and Y mark a nullable column; null, lower case or any
			// other text gives not nullable.
			column.setNullable("YES".equals(nullable) || "Y".equals(nullable));
			column.setDataDefault(rs.getString(7));
			// getInt returns 0 when the position is SQL NULL.
			column.setColumnId(rs.getInt(8));
			column.setColumnComment(rs.getString(9));
			columnList.add(column);
		}
		return columnList;
	}
}
