/*
 * Turns SQLExceptions into KDExceptions that either keep or hide the database's message, depending
 * on the sql.exception.showflag system property. When showing is on, the original exception
 * becomes the cause and its message is kept; when off, only the error code and the fixed text "sql
 * exception" remain and the SQLException is dropped.
 */
package kd.bos.exception;

import java.sql.SQLException;

/****
 * SQL异常处理
 *
 * 对于错误提示不应该暴露给用户的场景使用这添加了安全特性的方法
 *
 *
 */
public class SecureExceptionUtil {

	/**
	 * 抛出SQL异常
	 */
	public static void rethrowSQLException(SQLException e) throws SQLException {
		// Always throws, either the original SQLException or an unchecked KDException that does
		// not carry it as cause.
		if (isShowSqlError())
            throw e;
		throw new KDException(BosErrorCode.sQL, "sql exception");
    }

    /**
     * 包装SQL异常
     */
    public static KDException wrapSQLException(SQLException e) {
    	if(isShowSqlError())
    		return new KDException(e,BosErrorCode.sQL,e.getMessage());
    	return new KDException(BosErrorCode.sQL, "sql exception");
    }
    /**
     * 包装SQL异常
     */
    public static KDException wrapSQLException(ErrorCode errorCode,SQLException e) {
    	if(isShowSqlError())
    		return new KDException(e,errorCode,e.getMessage());
    	return new KDException(errorCode, "sql exception");
    }
    /**
     * 包装SQL超时异常
     */
    public static KDException wrapSQLTimeoutException(SQLException e) {
		if (isShowSqlError())
			return new KDException(e, BosErrorCode.sQLRWTimeOut, e.getMessage());
		return new KDException(BosErrorCode.sQLRWTimeOut, "sql exception");
	}
    
    /**
     * 查询数据范围超限异常
     */
    public static KDException wrapExceedShardingTbQueryLimitException(SQLException e) {
    	if(isShowSqlError())
    		return new KDException(e, XDBErrorCode.exceedShardingTableQueryLimit, e.getMessage());
    	return new KDException(XDBErrorCode.exceedShardingTableQueryLimit, "sql exception");
    }

	/**
	 * 包装SQL唯一性约束异常
	 */
	public static KDException wrapDuplicateKeyException(SQLException e) {
    	if(isShowSqlError())
    		return new KDException(e, BosErrorCode.sQLDuplicateKey, e.getMessage());
    	return new KDException(BosErrorCode.sQLDuplicateKey, "sql exception");
	}

	/**
	 * 是否显示SQL错误内容
	 */
	public static boolean isShowSqlError() {
		// Read on every call, so changing the property at runtime takes effect at once; any value
		// other than true, ignoring case, hides the details, and a missing property shows them.
		return Boolean.parseBoolean(System.getProperty("sql.exception.showflag", "true"));
	}
}
