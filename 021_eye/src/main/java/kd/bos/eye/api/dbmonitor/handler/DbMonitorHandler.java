/*
 * Each subclass names its body class. handle0 parses the JSON body into that class, runs execute
 * and wraps the result. Subclasses that reach a database call withLogin first, so the saved type
 * and login replace whatever the body sent.
 */
package kd.bos.eye.api.dbmonitor.handler;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

import kd.bos.eye.api.dbmonitor.commons.MonitorDB;
import kd.bos.eye.api.dbmonitor.commons.MonitorDBDao;
import kd.bos.eye.api.log.KDException;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.eye.util.ExchangeVueUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.JSONUtils;

/**
 * Base of the DB monitor routes: a JSON body in, {code 0, data} or {code -1, msg} out.
 */
public abstract class DbMonitorHandler<P extends MonitorDB> extends AbstractHttpHandler {

    private static final Log log = LogFactory.getLog(DbMonitorHandler.class);

    /**
     * One DAO per handler instance, shared by every request it serves.
     */
    protected final MonitorDBDao dao = new MonitorDBDao();

    private final Class<P> paramClass;

    protected DbMonitorHandler(Class<P> paramClass) {
        this.paramClass = paramClass;
    }

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        ApiResponse<Object> response = new ApiResponse<>();
        // Parse errors and anything thrown by execute, including a KDException from withLogin or
        // an executor, end in the catch, so the client always gets a JSON reply.
        try {
            P param = ExchangeVueUtils.parseJsonFromPost(exchange, paramClass);
            response.setData(execute(exchange, param));
            response.setCode(0);
            response.setMsg("success");
        } catch (Exception e) {
            log.error("db monitor error: ", e);
            response.setCode(-1);
            response.setMsg(e.getMessage());
        }
        // Written outside the try, so a reply goes out on both success and failure.
        writeJson(JSONUtils.toString(response), exchange);
    }

    protected abstract Object execute(HttpExchange exchange, P param) throws Exception;

    /**
     * Fills the type, driver and login of the monitored database at the parameter's address.
     */
    protected P withLogin(P param) {
        // A null body, or an address with no saved record, throws; handle0 turns that into code -1
        // with this message.
        MonitorDB db = param == null ? null : dao.getMonitorDB(param.getAddress());
        if (db == null) {
            throw new KDException("unknown monitored database: " + (param == null ? null : param.getAddress()));
        }
        // These fields are copied from the saved record, so any type, driver, user, password or
        // account sent in the body is ignored. dbName is not copied.
        param.setType(db.getType());
        param.setJdbcDriver(db.getJdbcDriver());
        param.setUser(db.getUser());
        param.setPsd(db.getPsd());
        param.setAccountId(db.getAccountId());
        return param;
    }

}
