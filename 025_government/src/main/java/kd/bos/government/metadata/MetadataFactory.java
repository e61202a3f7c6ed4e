/*
 * Hands every caller the same DBStatement, which keeps no state and opens a connection per call.
 */
package kd.bos.government.metadata;

import kd.bos.government.metadata.db.DBStatement;

/**
 * 元数据存储的执行器
 */
public class MetadataFactory {

	private static final Statement statement = new DBStatement();

	public static Statement getStatement() {
		return statement;
	}
}
