/*
 * Table storage abstraction whose filters and queries are given as SQL text, as the conditions
 * described above.
 */
package kd.bos.nosql;

import java.util.Iterator;

/**
 * Tables of rows keyed by "_id". Filters and queries are SQL text: "select a,b from t where
 * &lt;condition&gt;", the condition being comparisons, IN, LIKE, IS [NOT] NULL joined by AND/OR.
 */
public interface IndexableTableStorage {

	/**
	 * Inserts new rows.
	 */
	void add(String table, Iterator<Row> rows);

	/**
	 * Sets the given columns of the rows with the same "_id", inserting the rows that are missing.
	 */
	void store(String table, Iterator<Row> rows);

	/**
	 * The where text is the condition alone, without the WHERE keyword.
	 */
	void delete(String table, String where);

	void drop(String table);

	ResultSet query(String sql);
}
