/*
 * Keeps the column names of the two alarm tables in table order. They serve both as select lists
 * and as the placeholder count for inserts that name no columns, and callers only ever receive
 * copies.
 */
package kd.bos.eye.api.alarm.db;

import java.util.Arrays;
import java.util.List;

/**
 * 告警表的列, 按表中的顺序(插入时不写列名)
 */
public final class DBFields {

    private DBFields() {
    }

    public static final class AlarmConfig {
        private static final String[] FIELDS = {"fid", "fname", "fdes", "fenableaction", "fisaddmetrics", "fmetrics",
                "factions", "fupdateuser", "fupdatetime", "fextjson"};

        public static String[] getAllFields() {
            // Cloned so callers cannot alter the shared array.
            return FIELDS.clone();
        }

        /**
         * Returns the columns minus the excluded names, in table order. Example: excluding "fid"
         * gives the nine columns from fname to fextjson.
         */
        public static String[] getUpdateFields(String... excluded) {
            return without(FIELDS, excluded);
        }
    }

    public static final class AlarmRecord {
        private static final String[] FIELDS = {"fid", "fappname", "fip", "falarmid", "falarmname", "flevel", "fmetricname",
                "fstate", "falarmmsg", "fstarttime", "flasttime", "ftotalnumber", "fduration", "frestoretime", "fextjson"};

        public static String[] getAllFields() {
            return FIELDS.clone();
        }

        public static String[] getUpdateFields(String... excluded) {
            return without(FIELDS, excluded);
        }
    }

    /**
     * Excluded names that are not in the table are ignored. With nothing excluded, a full copy is
     * returned.
     */
    private static String[] without(String[] fields, String[] excluded) {
        List<String> excludedList = Arrays.asList(excluded);
        return Arrays.stream(fields).filter(f -> !excludedList.contains(f)).toArray(String[]::new);
    }
}
