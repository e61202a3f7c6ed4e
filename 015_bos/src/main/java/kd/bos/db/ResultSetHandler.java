/*
 * Callback type for DB.query; handle may throw any Exception, as AbstractMeta's row reader does.
 */
package kd.bos.db;

import java.sql.ResultSet;

/**
 * 查询结果集处理器：在连接关闭前读完结果集并返回结果
 */
@FunctionalInterface
public interface ResultSetHandler<T> {

	T handle(ResultSet rs) throws Exception;
}
