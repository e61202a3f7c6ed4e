/*
 * Binds a value's string form with setString, with two config-driven changes. An empty string
 * becomes one space when space-as-empty is on. When the KSQL time pattern setting is on, a string
 * the formatter recognises is converted and bound as a timestamp through DateFiller.
 */
package kd.bos.xdb.parameter.common;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.parameter.ParameterFiller;
import kd.bos.xdb.sharding.KSQLTimePatternFormatter;

public class StringFiller extends ParameterFiller {
    @Override
    public void doFill(PreparedStatement stmt, Object value, int index, int sqlType) throws SQLException {
        String s = value == null ? null : String.valueOf(value);
        if (value != null && s.length() == 0 && XDBConfig.get().isSpaceAsEmptyString()) {
            // 如果开启了空字符串作为空格，则将空字符串替换为空格
            s = " ";
        }
        // The space swap runs first, so the pattern test sees " ". A null value always binds as a
        // null string.
        if (XDBConfig.isParamWithKSQLTimePattern()) {
            if (value != null && s.length() > 0) {
                KSQLTimePatternFormatter ksqlTimePatternFormatter = new KSQLTimePatternFormatter(s);
                if (ksqlTimePatternFormatter.isKSQLTimePattern()) {
                    value = ksqlTimePatternFormatter.getKSQLTimePatternToDate();
                    new DateFiller().doFill(stmt, value, index, sqlType);
                } else {
                    stmt.setString(index, s);
                }
            } else {
                stmt.setString(index, s);
            }
        } else {
            stmt.setString(index, s);
        }
    }
}
