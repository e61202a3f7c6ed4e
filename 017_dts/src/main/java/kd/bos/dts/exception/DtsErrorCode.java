/*
 * Holds the data sync error codes as shared constants, each built by code(); the messages are
 * format templates taking one %s argument, except noPKSql, which takes none.
 */
package kd.bos.dts.exception;

import kd.bos.exception.ErrorCode;

/**
 * 数据同步错误码
 */
public class DtsErrorCode {

	public static final ErrorCode dtserror = code("dtserror", "dts error: %s");
	public static final ErrorCode unsupport = code("unsupport", "dts unsupported: %s");
	public static final ErrorCode cannotbenull = code("cannotbenull", "%s cannot be null");
	public static final ErrorCode cannotbenullOrOverSize = code("cannotbenullOrOverSize", "cannot be null or over size: %s");
	public static final ErrorCode exectueDBError = code("exectueDBError", "execute db error: %s");
	public static final ErrorCode noPKSql = code("noPKSql", "the insert sql has no primary key column");

	/**
	 * 编码加前缀 "bos.dts."
	 */
	private static ErrorCode code(String code, String message) {
		// For example, "dtserror" becomes the code "bos.dts.dtserror".
		return new ErrorCode("bos.dts." + code, message);
	}
}
