/*
 * Adds the dialect marker in front of SQL only when the configuration enables KSQL. isDialect
 * checks for that marker and ignores leading whitespace.
 */
package kd.bos.xdb.ext;

import kd.bos.xdb.XDBConfig;

public class KSQL {
    private static final XDBConfig xconfig = XDBConfig.get();

    public static String dialect(String sql) {
        if (xconfig.isUseKSQL()) {
            return KSQLTransfer.dialect + sql;
        }
        return sql;
    }

    public static boolean isDialect(String sql) {
        return sql.trim().startsWith(KSQLTransfer.dialect);
    }
}
