/*
 * Base for the dialect implementations. Its helpers read null metadata numbers as 0, and its
 * shared dropColumn runs "alter table t drop column c" through its own XDBExternal after
 * no-sharding and KSQL.dialect wrapping.
 */
package kd.bos.xdb.tablemanager.meta;

import kd.bos.xdb.XDBExternal;
import kd.bos.xdb.XDBLogable;
import kd.bos.xdb.ext.KSQL;
import kd.bos.xdb.hint.NoShardingHint;

public abstract class MetaAbs implements Imeta, XDBLogable {

    protected int parseIntNullAsZero(String str) {
        return str == null ? 0 : Integer.parseInt(str);
    }

    protected long parseLongNullAsZero(String str) {
        return str == null ? 0 : Long.parseLong(str);
    }

    @Override
    public void dropColumn(String table, String columnName) {
        try (XDBExternal xdbe = XDBExternal.requiresNew("dropColumn")) {
            String sql = "alter table " + table + " drop column " + columnName;
            sql = KSQL.dialect(NoShardingHint.genNoShardingSQL(sql));
            xdbe.execute(sql);
        }
    }
}
