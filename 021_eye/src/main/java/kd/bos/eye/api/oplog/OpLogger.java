/*
 * Contract for writing op logs, either from a request and its operation details or from an entity
 * that is already filled.
 */
package kd.bos.eye.api.oplog;

import com.sun.net.httpserver.HttpExchange;

/**
 * 操作日志记录器
 */
public interface OpLogger {

    /**
     * 记录当前会话用户对 opObject 的一次操作
     */
    void opLog(HttpExchange exchange, OpType opType, String opObject, String description);

    void opLog(OpLogEntity entity);
}
