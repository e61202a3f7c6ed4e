/*
 * Builds parameterized SQL text for the alarm tables from a table name and column-name arrays,
 * with one ? placeholder per value, so callers bind arguments in the same order as the names they
 * passed. The static builders are protected and used by subclasses, which pair the SQL with an
 * argument list and run it. needContainEscape tells them whether a LIKE needs an explicit escape
 * clause on the current database, and parseStrToLDT turns stored timestamp strings back into
 * LocalDateTime.
 */
package kd.bos.eye.api.alarm.db;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import kd.bos.db.DBType;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.government.metadata.db.DBConfig;
import kd.bos.government.metadata.db.DBHelper;

/**
 * 基础的数据库帮助类
 *
 */
public class AlarmBaseDbHelper {

    /**
     * 创建插入的sql
     *
     * @param tableName
     * @param filedSize
     * @return
     */
    protected static String buildInsertSql(String tableName, int filedSize) {
        // No column list is written, so the bound values must follow the table's own column order;
        // for example ("T", 3) gives "insert into T values( ?,?,?)".
        StringBuilder insertSql = new StringBuilder();
        insertSql.append("insert into ").append(tableName).append(" values( ");
        for (int i = 0; i < filedSize; i++) {
            // The last placeholder also closes the parenthesis opened after values.
            if (i == filedSize - 1) {
                insertSql.append("?)");
            } else {
                insertSql.append("?,");
            }
        }
        return insertSql.toString();
    }

    /**
     * 构造更新的SQl
     *
     * @param tableName
     * @param updateFields
     * @param filterFields
     * @return
     */
    protected static String buildUpdateSql(String tableName, String[] updateFields, String[] filterFields) {
        StringBuilder updateSql = new StringBuilder();
        updateSql.append("update ").append(tableName).append(" ");
        // Each update field becomes "name= ?" joined by commas, then filter fields are joined with
        // " and "; ("T", {"a","b"}, {"fid"}) gives "update T set a= ?,b= ? where fid = ?", so set
        // values are bound before filter values.
        int updateSize = updateFields.length;
        for (int i = 0; i < updateSize; i++) {
            if (i == 0) {
                updateSql.append("set ");
            }
            updateSql.append(updateFields[i]).append("= ?");
            if (i != updateSize - 1) {
                updateSql.append(",");
            }
        }
        updateSql.append(" where ");
        int fileterSize = filterFields.length;
        for (int i = 0; i < fileterSize; i++) {
            updateSql.append(filterFields[i]).append(" = ?");
            if (i != fileterSize - 1) {
                updateSql.append(" and ");
            }
        }
        return updateSql.toString();
    }

    /**
     * 构造总数的SQl
     *
     * @param tableName
     * @param filterFields
     * @return
     */
    protected static String buildTotalSql(String tableName, String[] filterFields) {
        StringBuilder querySql = new StringBuilder();
        querySql.append("select count(1) total from ").append(tableName);
        // A null or empty filter array yields a count over the whole table; the count is aliased
        // total so callers read it by that column name.
        if (filterFields != null && filterFields.length > 0) {
            int fileterSize = filterFields.length;
            querySql.append(" where ");
            for (int i = 0; i < fileterSize; i++) {
                querySql.append(filterFields[i]).append(" = ?");
                if (i != fileterSize - 1) {
                    querySql.append(" and ");
                }
            }
        }
        return querySql.toString();
    }

    /**
     * 构造分页查询的SQl
     *
     * @param tableName
     * @param queryFields
     * @param filterFields
     * @param page
     * @param size
     * @return
     */
    protected static String buildTopQuerySql(String tableName, String[] queryFields, String[] filterFields, int page, int size) {

        // Pages are 1-based: page 3 with size 10 gives offset 20 and "select top 10,20 ...", while
        // page 1 gives offset 0.
        int offset = (page - 1) * size;

        StringBuilder querySql = new StringBuilder();
        querySql.append("select top ").append(size).append(',').append(offset).append(" ");
        int querySize = queryFields.length;
        for (int i = 0; i < querySize; i++) {
            querySql.append(queryFields[i]);
            if (i != querySize - 1) {
                querySql.append(",");
            }
        }
        querySql.append(" from ").append(tableName);
        // With null or empty filters no where clause is added, which lets callers append their own
        // where text afterwards.
        if (filterFields != null && filterFields.length > 0) {
            int fileterSize = filterFields.length;
            querySql.append(" where ");
            for (int i = 0; i < fileterSize; i++) {
                querySql.append(filterFields[i]).append(" = ?");
                if (i != fileterSize - 1) {
                    querySql.append(" and ");
                }
            }
        }
        return querySql.toString();
    }

    /**
     * 构造查询的SQl
     *
     * @param tableName
     * @param queryFields
     * @param filterFields
     * @return
     */
    protected static String buildQuerySql(String tableName, String[] queryFields, String[] filterFields) {
        StringBuilder querySql = new StringBuilder();
        querySql.append("select ");
        int querySize = queryFields.length;
        for (int i = 0; i < querySize; i++) {
            querySql.append(queryFields[i]);
            if (i != querySize - 1) {
                querySql.append(",");
            }
        }
        querySql.append(" from ").append(tableName);
        // Only equality filters joined with and are produced; an empty array leaves the select
        // unfiltered so it reads every row.
        if (filterFields != null && filterFields.length > 0) {
            int fileterSize = filterFields.length;
            querySql.append(" where ");
            for (int i = 0; i < fileterSize; i++) {
                querySql.append(filterFields[i]).append(" = ?");
                if (i != fileterSize - 1) {
                    querySql.append(" and ");
                }
            }
        }
        return querySql.toString();
    }

    /**
     * 构造删除的SQl
     *
     * @param tableName
     * @param filterFields
     * @return
     */
    protected static String buildDeleteSql(String tableName, String[] filterFields) {
        StringBuilder deleteSql = new StringBuilder();
        // Filters are combined with and, e.g. {"fid"} gives "delete from T where fid = ?", with
        // one bound value per filter name.
        deleteSql.append("delete from ").append(tableName).append(" where ");
        int fileterSize = filterFields.length;
        for (int i = 0; i < fileterSize; i++) {
            deleteSql.append(filterFields[i]).append(" = ?");
            if (i != fileterSize - 1) {
                deleteSql.append(" and ");
            }
        }
        return deleteSql.toString();
    }

    /**
     * 判断是否是包含转义字符
     *
     * @return
     */
    protected static boolean needContainEscape() {
        DBConfig dbConfig = null;
        // If the database configuration cannot be read, the method answers false and no escape
        // clause is requested.
        try {
            dbConfig = DBHelper.getDbConfig();
        } catch (Exception e) {
            return false;
        }
        Integer dbType = dbConfig.getDbType();
        // Only DM and Oracle answer true; callers then append escape '\' after their LIKE
        // condition.
        return dbType == DBType.DM.getValue() || dbType == DBType.Oracle.getValue();
    }

    /**
     * Only the first 19 characters, the length of the yyyy-MM-dd HH:mm:ss pattern, are parsed, so
     * any trailing fractional seconds are dropped; a shorter string raises a KDException and a
     * null string fails on length().
     */
    protected static LocalDateTime parseStrToLDT(String str) {
        DateTimeFormatter sysDateFmt = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        if (str.length() >= 19) {
            return LocalDateTime.parse(str.substring(0, 19), sysDateFmt);
        }
        throw new KDException(BosErrorCode.bOS, "illegal str!");
    }
}
