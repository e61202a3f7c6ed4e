/*
 * Builds a MySQL ALTER TABLE ... MODIFY COLUMN statement that changes only a column's comment.
 * MODIFY COLUMN restates the whole column definition, so the code first reads the column's type,
 * nullability, default and extra attributes from INFORMATION_SCHEMA.COLUMNS and writes them back
 * unchanged. The caller supplies and keeps the Statement and gets back the SQL text, not an
 * executed change.
 */
package kd.bos.ksql.procedures.mysql;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Locale;

import kd.bos.util.StringUtils;

public class CommentProcedure {
	
	/**
	 * 构建ALTER语句
	 * @param statement 当前连接
	 * @param schema 模式名
	 * @param tableName 表名
	 * @param columnName 字段名
	 * @param comment 注释
	 * @return
	 * @throws SQLException
	 */
	public static String buildAlterCommentSql(Statement statement, String schema,String tableName,String columnName,String comment) throws SQLException{

		String tmpTableName = tableName.toUpperCase(Locale.ENGLISH);
		String tmpColumnName = columnName.toUpperCase(Locale.ENGLISH);
		
		if(StringUtils.isNotEmpty(schema)){
			schema = schema.toUpperCase(Locale.ENGLISH);	
		}
		
		String querySql = buildQueryColumnsSql(schema, tmpTableName, tmpColumnName);

		String isNull = null,columnType = null,extra = null;
		Object columnDefault = null;
		try(ResultSet rs = statement.executeQuery(querySql)){
			if(!rs.next()) {
				// No matching row means the column does not exist, so the code refuses to build a
				// definition from nothing.
				throw new SQLException("Unknown column'" + tmpColumnName + "' in '" + tmpTableName + "'");
			}
			columnType = rs.getString(1);
			// An IS_NULLABLE value of YES becomes NULL, and any other value becomes NOT NULL.
			isNull = "YES".equalsIgnoreCase(rs.getString(2))?"NULL":"NOT NULL";
			columnDefault = rs.getObject(3);
			extra = rs.getString(4);
		}

		StringBuilder alterCommentSql = new StringBuilder();
		alterCommentSql.append("ALTER TABLE ");
		//带上schema
		if(StringUtils.isNotEmpty(schema)) {
			alterCommentSql.append(schema).append(".");
		}
		alterCommentSql.append(tmpTableName).append(" MODIFY COLUMN ");
		alterCommentSql.append(tmpColumnName).append(" ");
		alterCommentSql.append(columnType).append(" ");
		alterCommentSql.append(isNull).append(" ");
		//默认值
		if(null != columnDefault) {			
			alterCommentSql.append("DEFAULT ");
	        String defaultText = String.valueOf(columnDefault);
	        String lowerType = String.valueOf(columnType).toLowerCase(Locale.ENGLISH);
	        // CURRENT_TIMESTAMP defaults on time columns stay unquoted keywords. A
	        // DEFAULT_GENERATED flag marks an expression default, which is written in parentheses.
	        // Other strings are quoted, so abc becomes 'abc', and any other default type is
	        // written raw.
	        if ((lowerType.startsWith("timestamp") || lowerType.startsWith("datetime"))
	        		&& defaultText.toUpperCase(Locale.ENGLISH).startsWith("CURRENT_TIMESTAMP")) {
	        	alterCommentSql.append(defaultText);
	        } else if (extra != null && extra.toUpperCase(Locale.ENGLISH).contains("DEFAULT_GENERATED")) {
	        	alterCommentSql.append("(").append(defaultText).append(")");
	        } else if (columnDefault instanceof String) {
	        	alterCommentSql.append("'").append(columnDefault).append("'");
			}else{
				alterCommentSql.append(columnDefault);
			}
			alterCommentSql.append(" ");
		}
		// Removing DEFAULT_GENERATED keeps the remaining flags, so "DEFAULT_GENERATED on update
		// CURRENT_TIMESTAMP" yields "on update CURRENT_TIMESTAMP". Values ending in GENERATED, as
		// on generated columns, are left out.
		String extraAttrs = extra == null ? "" : extra.replace("DEFAULT_GENERATED", "").trim();
		if (!extraAttrs.isEmpty() && !extraAttrs.toUpperCase(Locale.ENGLISH).endsWith("GENERATED")) {
			alterCommentSql.append(extraAttrs).append(" ");
		}
		alterCommentSql.append("COMMENT ").append("'").append(escapeLiteral(comment)).append("'");
		
		return alterCommentSql.toString();
	}
	
	/**
	 * Doubles backslashes and single quotes so the comment stays one string literal; for example,
	 * it's becomes it''s.
	 */
	private static String escapeLiteral(String value) {
		return value == null ? null : value.replace("\\", "\\\\").replace("'", "''");
	}
	
	/**
	 * Adds the schema condition only when a schema is given; otherwise the match is on the table
	 * and column names alone.
	 */
	private static String buildQueryColumnsSql(String schema,String tableName,String columnName) {
		StringBuilder sql = new StringBuilder();
		
		sql.append("SELECT COLUMN_TYPE,IS_NULLABLE,COLUMN_DEFAULT,EXTRA FROM INFORMATION_SCHEMA.COLUMNS WHERE ");
		//带上schema
		if(StringUtils.isNotEmpty(schema)) {
			sql.append("TABLE_SCHEMA='").append(schema).append("' AND ");
		}
		sql.append("TABLE_NAME='").append(tableName).append("' AND ");
		sql.append("COLUMN_NAME='").append(columnName).append("'");

		return sql.toString();
	}
}
