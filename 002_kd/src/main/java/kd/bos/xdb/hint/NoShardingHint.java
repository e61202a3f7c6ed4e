/*
 * Tests, adds and strips the no-sharding hint at the very start of SQL text, matching exact
 * prefixes with nothing before them.
 */
package kd.bos.xdb.hint;

public final class NoShardingHint {

    private static final String prefix = "/*XDB:NO_SHARDING*/";
    private static final String prefix2 = "/*dialect*//*XDB:NO_SHARDING*/";
    private static final String prefix3 = "/*dialect*/";

    /**
     * Any SQL that starts with the dialect hint counts as no-sharding, even without the
     * no-sharding hint itself.
     */
    public static boolean isNoShardingSQL(String sql){
        return sql.startsWith(prefix) || sql.startsWith(prefix2) || sql.startsWith(prefix3);
    }

    /**
     * Adds the hint only when none of the prefixes is present, so repeated calls do not stack
     * hints.
     */
    public static String genNoShardingSQL(String sql){
        if (!isNoShardingSQL(sql)){
            return prefix + sql;
        }
        return sql;
    }

    public static String removeNoShardingSQL(String sql){
        while (sql.startsWith(prefix)){
            sql = sql.substring(prefix.length());
        }
        while (sql.startsWith(prefix2)){
            sql = prefix3 + sql.substring(prefix2.length());
        }
        return sql;
    }

}
