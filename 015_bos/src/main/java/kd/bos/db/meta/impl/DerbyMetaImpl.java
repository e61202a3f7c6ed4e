/*
 * Reads the column metadata of one Derby table through JDBC DatabaseMetaData and turns each row
 * into a Column. The result set and the connection are closed by hand-written try/finally blocks
 * that act like try-with-resources: if an earlier error exists, a failure on close is attached to
 * it as suppressed. Any Exception is rethrown wrapped by ExceptionUtil.wrap, and an empty list
 * means no column matched.
 */
package kd.bos.db.meta.impl;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kd.bos.db.DBRoute;
import kd.bos.db.meta.AbstractMeta;
import kd.bos.db.tx.TX;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.tablemanager.meta.Column;

public class DerbyMetaImpl extends AbstractMeta {
	/**
	 * Shared instance that MetaFactory returns for DBType.Derby.
	 */
	public static final DerbyMetaImpl instance = new DerbyMetaImpl();

	 @Override
	 public List<Column> queryColumns(DBRoute dbRoute, String table)
	  {
	    List<Column> columnList = new ArrayList<>(50);
		try {
			Connection connection = TX.__getConnection(dbRoute.getRouteKey(), false);
			Throwable connectionError = null;
			try {
				// Derby keeps unquoted identifiers in upper case, and Locale.ENGLISH keeps the
				// mapping free of locale rules, so "t_user" becomes "T_USER". Null catalog, schema
				// and column pattern apply no filter, so tables with the same name in several
				// schemas all add their columns.
				ResultSet columns = connection.getMetaData().getColumns(null, null, table.toUpperCase(Locale.ENGLISH),
						null);
				Throwable columnsError = null;
				try {
					while (columns.next()) {
						Column column = new Column();

						String column_name = columns.getString("COLUMN_NAME");
						String dataType = columns.getString("TYPE_NAME");
						// getLong returns 0 for SQL NULL, so a missing size reaches the parser as
						// "0". Precision is read from COLUMN_SIZE as well.
						long data_length = parseLongNullAsZero(String.valueOf(columns.getLong("COLUMN_SIZE")));
						int data_precision = parseIntNullAsZero(String.valueOf(columns.getLong("COLUMN_SIZE")));
						int data_scale = parseIntNullAsZero(String.valueOf(columns.getLong("DECIMAL_DIGITS")));
						// Only the JDBC value columnNullable (1) counts as nullable, so
						// columnNullableUnknown (2) is stored as not nullable.
						boolean nullable = 1 == columns.getInt("NULLABLE");
						int column_id = columns.getInt("ORDINAL_POSITION");
						Object column_default = columns.getObject("COLUMN_DEF");

						column.setColumnId(column_id);
						column.setColumnName(column_name);
						column.setDataType(dataType);
						column.setDataDefault(column_default);
						column.setDataLength(data_length);
						column.setDataPrecision(data_precision);
						column.setDataScale(data_scale);
						column.setNullable(nullable);

						columnList.add(column);
					}
				} catch (Throwable readError) {
					columnsError = readError;
					throw readError;
				} finally {
					if (columns != null)
						if (columnsError != null) {
							try {
								columns.close();
							} catch (Throwable closeError) {
								columnsError.addSuppressed(closeError);
							}
						} else
							columns.close();
				}
			} catch (Throwable queryError) {
				connectionError = queryError;
				throw queryError;
			} finally {
				if (connection != null)
					if (connectionError != null) {
						try {
							connection.close();
						} catch (Throwable closeError) {
							connectionError.addSuppressed(closeError);
						}
					} else
						connection.close();
			}
		} catch (Exception e) {
			throw ExceptionUtil.wrap(e);
		}
		return columnList; 
	  }
}
