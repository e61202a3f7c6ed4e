/*
 * Constants and the row-id rule shared by the MongoDB outputs.
 */
package kd.bos.dts.impl.mongodb;

import kd.bos.nosql.Row;

public class MongoUtils {

	protected static final String MONGOKEY = "_id";
	/**
	 * Regex form of the {{ids}} placeholder in FILTERCONDITION, with the braces escaped for
	 * replaceAll.
	 */
	protected static final String EXP = "\\{\\{ids\\}\\}";
	
	protected static final String FILTERCONDITION = "_id in ({{ids}})";
	
	public static String getRowKey(String table, String key, Row row) {
	    if (table.endsWith("_l")) {
	        // 多语言表
            return key + row.getValue("flocaleid");
	    }
	    return key;
	}
	
}
