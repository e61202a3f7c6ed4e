/*
 * create looks up the route's source and takes a fresh name from the shared counter. It then runs
 * CREATE TABLE on a newly opened connection and returns the name as the handle, which
 * getTempTableName casts back to a String. register must run for a route before any create on it.
 */
package kd.bos.ksql.temptable;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Makes the tables that hold the values of a large XIN list: one table with a primary key column FID per list, created in the database of the route (routeKey) through the connection source registered for it.
 */
public class KsqlTempTable {
	/**
	 * Starts at the current milliseconds modulo 100000000, so each process starts at a different
	 * number; incrementAndGet keeps names unique within one process.
	 */
	private static final AtomicLong SEQ = new AtomicLong(System.currentTimeMillis() % 100000000L);

	/** Opens a connection to the database of one route. */
	public interface ConnectionSource {
		Connection open() throws SQLException;
	}

	/**
	 * A second register for the same routeKey replaces the earlier source.
	 */
	private final Map<String, ConnectionSource> sources = new ConcurrentHashMap<>();

	public void register(String routeKey, ConnectionSource source) {
		sources.put(routeKey, source);
	}

	public Object createPKString(String routeKey) {
		return create(routeKey, "VARCHAR(36)");
	}

	public Object createPKBigString(String routeKey) {
		return create(routeKey, "VARCHAR(255)");
	}

	public Object createPKLong(String routeKey) {
		return create(routeKey, "BIGINT");
	}

	/**
	 * The handle is the table-name String itself, so passing any other object throws
	 * ClassCastException.
	 */
	public String getTempTableName(Object pkTempTable) {
		return (String) pkTempTable;
	}

	private String create(String routeKey, String columnType) {
		// The null check is needed because ConcurrentHashMap.get(null) throws
		// NullPointerException.
		ConnectionSource source = routeKey == null ? null : sources.get(routeKey);
		if (source == null) {
			throw new IllegalStateException("no connection source registered for route '" + routeKey + "'");
		}
		// For example, a counter at 12345678 gives KSQL_TEMP_TABLE_12345679. A failed create still
		// uses up its number, so the next call gets a new name.
		String name = "KSQL_TEMP_TABLE_" + SEQ.incrementAndGet();
		try (Connection con = source.open(); Statement stmt = con.createStatement()) {
			stmt.execute("CREATE TABLE " + name + " (FID " + columnType + " NOT NULL PRIMARY KEY)");
			// The commit keeps the CREATE from being left in an open transaction when
			// try-with-resources closes the connection.
			if (!con.getAutoCommit()) {
				con.commit();
			}
		} catch (SQLException e) {
			throw new IllegalStateException("create temp table " + name + " failed: " + e.getMessage(), e);
		}
		return name;
	}
}
