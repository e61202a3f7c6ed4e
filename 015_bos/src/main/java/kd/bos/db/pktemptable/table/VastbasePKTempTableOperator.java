package kd.bos.db.pktemptable.table;

/**
 * Vastbase: as PostgreSQL.
 */
public class VastbasePKTempTableOperator extends PostgreSqlPKTempTableOperator {
}
