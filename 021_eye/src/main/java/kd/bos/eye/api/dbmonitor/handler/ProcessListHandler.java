/*
 * withLogin runs first because the executor is chosen by the saved type and connects with the
 * saved login. The result is the list of rows the executor returns.
 */
package kd.bos.eye.api.dbmonitor.handler;

import com.sun.net.httpserver.HttpExchange;

import kd.bos.eye.api.dbmonitor.ProcessListExecutorFactory;
import kd.bos.eye.api.dbmonitor.entity.vo.ProcessExecParam;

/**
 * The running statements of the monitored database at the body's address.
 */
public class ProcessListHandler extends DbMonitorHandler<ProcessExecParam> {

    public ProcessListHandler() {
        super(ProcessExecParam.class);
    }

    @Override
    protected Object execute(HttpExchange exchange, ProcessExecParam param) {
        ProcessExecParam db = withLogin(param);
        return ProcessListExecutorFactory.getInstance().create(db.getType()).querySQLSnapshot(db);
    }
}
