package kd.bos.db.pktemptable.table;

/**
 * MySQL: the standard types.
 */
public class MySQLPKTempTableOperator extends CommonPKTempTableOperator {
}
