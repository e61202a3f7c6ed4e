/*
 * withLogin supplies the saved type and login, and the killer for that type runs. Only after it
 * returns is the kill written to the op log with address and pid, so a failing kill is not logged
 * and replies with code -1.
 */
package kd.bos.eye.api.dbmonitor.handler;

import com.sun.net.httpserver.HttpExchange;

import kd.bos.eye.api.dbmonitor.SqlKillerFactory;
import kd.bos.eye.api.dbmonitor.entity.vo.KillSqlParam;
import kd.bos.eye.api.oplog.OpLogManager;
import kd.bos.eye.api.oplog.OpLogger;
import kd.bos.eye.api.oplog.OpType;

/**
 * Stops the statement of process pid on the monitored database at the body's address.
 */
public class SqlKillHandler extends DbMonitorHandler<KillSqlParam> {

    private static final OpLogger opLogger = OpLogManager.getLogger();

    public SqlKillHandler() {
        super(KillSqlParam.class);
    }

    @Override
    protected Object execute(HttpExchange exchange, KillSqlParam param) {
        KillSqlParam db = withLogin(param);
        SqlKillerFactory.getInstance().create(db.getType()).kill(db);
        opLogger.opLog(exchange, OpType.EXECUTE, "数据库监控", "终止SQL: " + db.getAddress() + " pid " + db.getPid());
        return true;
    }
}
