package kd.bos.db.pktemptable.table;

/**
 * DM (Dameng): as Oracle.
 */
public class DMPKTempTableOperator extends OraclePKTempTableOperator {
}
