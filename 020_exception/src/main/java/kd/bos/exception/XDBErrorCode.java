/*
 * Defines the xDB ErrorCode constants, each code prefixed with xdb. by one of the two xdbErr
 * factories. Messages are resolved through Resources when the class initializes, except
 * xdbShardingCommon, which hands its resource project and key to ErrorCode.of, and
 * xdbSqlRWTimeOut, whose message is only the caller's argument.
 */
package kd.bos.exception;

import kd.bos.bundle.Resources;

/**
 * xDB通用错误码
 *
 */
public class XDBErrorCode {
    /**
     * 工程名
     */
    public static final String PROJECT_NAME = "bos-exception";
    private static final String XDB_ERROR_CODE_PREFIX = "xdb.";

    /**
     * 构造xdb相关的ErrorCode，全部带上"xdb."前缀
     * 
     * @param errorCode
     *            错误码
     * @param message
     *            错误信息
     */
    private static final ErrorCode xdbErr(String errorCode, String message) {
        // The message is stored as passed, so a Resources lookup done in a field initializer is
        // fixed when the class initializes.
        return new ErrorCode(XDB_ERROR_CODE_PREFIX + errorCode, message);
    }

    /**
     * 构造xdb相关的ErrorCode，全部带上"xdb."前缀
     */
    private static ErrorCode xdbErr(String errorCode, String project, String key, String desc) {
        // Leaves the text lookup to ErrorCode.of; for xdbShardingCommon the description %s。 makes
        // the caller's argument the message with a trailing full stop.
        return ErrorCode.of(XDB_ERROR_CODE_PREFIX + errorCode, project, key, desc);
    }

    private XDBErrorCode() {
    }

    /**
     * 查询时Sql超时
     */
    public static final ErrorCode xdbSqlRWTimeOut = xdbErr("xdbSqlRWTimeOut", "%s");

    /**
     * 不允许修改分片表分片字段
     */
    public static final ErrorCode xdbUpdateShardingColumn = xdbErr("xdbUpdateShardingColumn",
        Resources.get(PROJECT_NAME, "XDBErrorCode_0", "不允许更新分片属性。"));
    /**
     * sharding相关的通用ErrorCode
     */
    public static final ErrorCode xdbShardingCommon = xdbErr("xdbShardingCommon", PROJECT_NAME, "XDBErrorCode_4", "%s。");
    /**
     * 不允许删除分片表分片字段
     */
    public static final ErrorCode xdbDeleteShardingColumn = xdbErr("xdbDeleteShardingColumn",
        Resources.get(PROJECT_NAME, "XDBErrorCode_1", "不允许删除分片属性。"));
    /**
     * 不允许修改分片表表名
     */
    public static final ErrorCode xdbRenameTable = xdbErr("xdbRenameTable",
        Resources.get(PROJECT_NAME, "XDBErrorCode_2", "分片表不允许修改表名。"));
    /**
     * 不允许删除分片表
     */
    public static final ErrorCode xdbDeleteShardingTable = xdbErr("xdbDeleteShardingTable",
        Resources.get(PROJECT_NAME, "XDBErrorCode_3", "不允许删除分片表，请先删除分片配置。"));

    /**
     * 数据库查询范围超限异常
     */
    public static final ErrorCode exceedShardingTableQueryLimit = xdbErr("exceedShardingTableQueryLimit",
        Resources.get(PROJECT_NAME, "XDBErrorCode_5", "查询数据范围过大，请尝试缩小查询范围。"));
}
