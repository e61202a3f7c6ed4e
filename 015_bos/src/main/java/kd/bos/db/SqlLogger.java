package kd.bos.db;

/**
 * DB 的 sql 日志输出；与 xdb 的 SqlLogger 是同一个接口，BaseDB.setSqlLogger 会把它交给 XDBLog。
 */
public interface SqlLogger extends kd.bos.xdb.log.SqlLogger {
}
