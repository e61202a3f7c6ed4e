/*
 * Holds one type-name table per dialect, built once in the static block from "KSQL=native" strings
 * and shared by every database code that uses the same names. getDataType looks up a table by
 * code, and nativeType rewrites a type spelling, keeping or dropping its size suffix. Names
 * missing from a table are upper-cased and kept.
 */
package kd.bos.ksql.datatype;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The native type names of one database for the KSQL type names (used by NATIVE_TYPE('name')).
 */
public class DataType {
	/**
	 * Codes map to shared instances: 5, 12, 14, 15, 16 and 18 all use the postgres table. A code
	 * absent here, such as 6, makes getDataType throw IllegalArgumentException.
	 */
	private static final Map<Integer, DataType> TYPES = new HashMap<>();

	static {
		// KSQL name -> native name; names not listed stay as written.
		DataType oracle = new DataType("VARCHAR=VARCHAR2", "NVARCHAR=NVARCHAR2", "INT=NUMBER(10)",
				"INTEGER=NUMBER(10)", "SMALLINT=NUMBER(5)", "BIGINT=NUMBER(19)", "DECIMAL=NUMBER", "NUMERIC=NUMBER",
				"DATETIME=DATE", "TIMESTAMP=TIMESTAMP", "IMAGE=BLOB", "BLOB=BLOB", "TEXT=CLOB", "NTEXT=NCLOB",
				"CLOB=CLOB", "FLOAT=FLOAT", "BINARY=RAW", "VARBINARY=BLOB()");
		DataType postgres = new DataType("NVARCHAR=VARCHAR", "NCHAR=CHAR", "INT=INTEGER", "DATETIME=TIMESTAMP",
				"IMAGE=BYTEA", "BLOB=BYTEA", "VARBINARY=BYTEA()", "BINARY=BYTEA()", "NTEXT=TEXT", "CLOB=TEXT",
				"FLOAT=DOUBLE PRECISION", "DOUBLE=DOUBLE PRECISION", "NUMBER=NUMERIC");
		DataType sqlServer = new DataType("VARCHAR2=VARCHAR", "NVARCHAR2=NVARCHAR", "NUMBER=DECIMAL", "BLOB=IMAGE",
				"CLOB=TEXT", "NCLOB=NTEXT", "TIMESTAMP=DATETIME", "DATE=DATETIME", "DOUBLE=FLOAT");
		DataType db2 = new DataType("NVARCHAR=VARGRAPHIC", "NCHAR=GRAPHIC", "DATETIME=TIMESTAMP", "IMAGE=BLOB",
				"NTEXT=DBCLOB", "TEXT=CLOB", "NUMBER=DECIMAL", "FLOAT=DOUBLE", "VARBINARY=BLOB");
		DataType derby = new DataType("NVARCHAR=VARCHAR", "NCHAR=CHAR", "DATETIME=TIMESTAMP", "IMAGE=BLOB",
				"NTEXT=CLOB", "TEXT=CLOB", "NUMBER=DECIMAL", "FLOAT=DOUBLE", "VARBINARY=BLOB");
		TYPES.put(1, db2);
		TYPES.put(9, db2);
		TYPES.put(2, oracle);
		TYPES.put(11, oracle);
		TYPES.put(20, oracle);
		TYPES.put(21, oracle);
		TYPES.put(101, oracle);
		TYPES.put(3, sqlServer);
		TYPES.put(5, postgres);
		TYPES.put(12, postgres);
		TYPES.put(14, postgres);
		TYPES.put(15, postgres);
		TYPES.put(16, postgres);
		TYPES.put(18, postgres);
		TYPES.put(10, derby);
	}

	private final Map<String, String> names = new HashMap<>();

	private DataType(String... pairs) {
		for (String pair : pairs) {
			int eq = pair.indexOf('=');
			// Each pair is split at the first '='. The right side may carry "()" as a marker that
			// the native type takes no size. If a key repeats, the last pair wins.
			names.put(pair.substring(0, eq), pair.substring(eq + 1));
		}
	}

	public static DataType getDataType(int dbType) {
		DataType type = TYPES.get(dbType);
		if (type == null) {
			throw new IllegalArgumentException("no native type names for database type " + dbType);
		}
		return type;
	}

	/** The native name of a KSQL type, e.g. VARCHAR(50) -> VARCHAR2(50) for Oracle. */
	public String nativeType(String ksqlType) {
		// A null type gives null rather than throwing.
		if (ksqlType == null) {
			return null;
		}
		String trimmed = ksqlType.trim();
		int paren = trimmed.indexOf('(');
		// The lookup key is the part before '(', trimmed and upper-cased in the English locale.
		// For example, "varchar (50)" gives the key VARCHAR and the suffix "(50)", which is
		// "VARCHAR2(50)" for Oracle.
		String base = (paren < 0 ? trimmed : trimmed.substring(0, paren)).trim().toUpperCase(Locale.ENGLISH);
		String rest = paren < 0 ? "" : trimmed.substring(paren);
		String mapped = names.get(base);
		if (mapped == null) {
			// An unmapped name keeps its suffix but is upper-cased, so postgres "text(10)" gives
			// "TEXT(10)".
			return base + rest;
		}
		// A mapping that contains '(' drops the caller's suffix. "()" is stripped, so Oracle
		// VARBINARY(100) gives BLOB, and a fixed size stays, so Oracle INT(5) gives NUMBER(10).
		// Otherwise the suffix is appended, so SQL Server NUMBER(18,2) gives DECIMAL(18,2).
		return mapped.contains("(") ? mapped.replace("()", "") : mapped + rest;
	}
}
