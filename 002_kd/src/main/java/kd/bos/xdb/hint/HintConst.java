/*
 * String constants for the comment hints that may lead a SQL statement.
 */
package kd.bos.xdb.hint;

public final class HintConst {

    public static final String DIALECT = "/*dialect*/";
    public static final String XDB_NO_SHARDING = "/*XDB:NO_SHARDING*/";
    /**
     * Only the opening of a sharding hint, with no closing comment marker; the hint continues
     * after this prefix.
     */
    public static final String XDB_SHARDING = "/*XDB:SHARDING:";
    public static final String XDB_PERFORMANCE_METRICS = "/*XDB:PERFORMANCE_METRICS*/";
    public static final String XDB_ACTION_METRICS = "/*XDB:ACTION_METRICS*/";
}
