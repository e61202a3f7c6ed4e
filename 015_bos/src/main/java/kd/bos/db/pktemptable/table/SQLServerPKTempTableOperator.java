package kd.bos.db.pktemptable.table;

/**
 * SQL Server: the standard types.
 */
public class SQLServerPKTempTableOperator extends CommonPKTempTableOperator {
}
