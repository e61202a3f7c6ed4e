package kd.bos.db.pktemptable.table;

/**
 * TDSQL: as MySQL.
 */
public class TDSQLPKTempTableOperator extends MySQLPKTempTableOperator {
}
