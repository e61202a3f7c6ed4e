package kd.bos.db.pktemptable.table;

/**
 * YasDB: as Oracle.
 */
public class YasDBPKTempTableOperator extends OraclePKTempTableOperator {
}
