package kd.bos.db.pktemptable.table;

/**
 * TiDB: as MySQL.
 */
public class TiDBPKTempTableOperator extends MySQLPKTempTableOperator {
}
