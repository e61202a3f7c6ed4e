/*
 * Dispatches on the HTTP method, and a missing body sends any method to the list branch.
 */
package kd.bos.eye.api.dbmonitor.handler;

import com.sun.net.httpserver.HttpExchange;

import java.util.List;

import kd.bos.eye.api.dbmonitor.commons.MonitorDB;
import kd.bos.eye.api.oplog.OpLogManager;
import kd.bos.eye.api.oplog.OpLogger;
import kd.bos.eye.api.oplog.OpType;

/**
 * The monitored databases: GET lists them (without passwords); POST with a body saves one
 * (its password encrypted with the "DBConfig" public key); DELETE with a body removes one.
 */
public class DataBaseManageHandler extends DbMonitorHandler<MonitorDB> {

    private static final OpLogger opLogger = OpLogManager.getLogger();

    public DataBaseManageHandler() {
        super(MonitorDB.class);
    }

    @Override
    protected Object execute(HttpExchange exchange, MonitorDB param) {
        String method = exchange.getRequestMethod();
        // The body must parse to a non-null object; a DELETE or POST without one falls through and
        // returns the list.
        if (param != null && "DELETE".equalsIgnoreCase(method)) {
            dao.delete(param);
            // The op log is written only after the DAO call returns, so a failed delete or save is
            // not logged and the reply carries code -1.
            opLogger.opLog(exchange, OpType.DELETE, "数据库监控", "删除监控数据库: " + param.getAddress());
            return true;
        }
        if (param != null && "POST".equalsIgnoreCase(method)) {
            dao.saveAndUpdateMonitorDB(param);
            opLogger.opLog(exchange, OpType.EDIT, "数据库监控", "保存监控数据库: " + param.getAddress());
            return true;
        }
        List<MonitorDB> list = dao.getDBList();
        for (MonitorDB db : list) {
            // Passwords are blanked on the returned entries so they do not appear in the JSON
            // reply.
            db.setPsd(null);
        }
        return list;
    }
}
