/*
 * Changes only the column type; the create, insert and drop statements and their timing come from
 * CommonPKTempTableOperator.
 */
package kd.bos.db.pktemptable.table;

import kd.bos.db.temptable.pk.table.PKTempTableType;

/**
 * Oracle and the databases with its types: NUMBER(19) and VARCHAR2.
 */
public class OraclePKTempTableOperator extends CommonPKTempTableOperator {
	@Override
	protected String getColumnType(PKTempTableType type) {
		return type == PKTempTableType.PK_LONG ? "NUMBER(19)" : "VARCHAR2(255)";
	}
}
