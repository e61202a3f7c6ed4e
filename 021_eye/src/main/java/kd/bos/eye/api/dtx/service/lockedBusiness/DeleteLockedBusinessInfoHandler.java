/*
 * Deletes locked business records through LockedBusinessDao, using the JSON body, and then writes
 * an operation log that names the fids.
 */
package kd.bos.eye.api.dtx.service.lockedBusiness;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

import java.util.Arrays;
import kd.bos.eye.api.dtx.dao.lockedBusiness.LockedBusinessDao;
import kd.bos.eye.api.dtx.entity.lockedBusiness.LockedBusinessSearchParam;
import kd.bos.eye.api.dtx.service.DtxHandler;
import kd.bos.eye.api.oplog.OpLogManager;
import kd.bos.eye.api.oplog.OpLogger;
import kd.bos.eye.api.oplog.OpType;
import kd.bos.eye.util.ExchangeVueUtils;

/**
 * Deletes the locked business records given by fids; data is true when every account was done.
 */
public class DeleteLockedBusinessInfoHandler extends DtxHandler {

    private static final OpLogger opLogger = OpLogManager.getLogger();

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        LockedBusinessSearchParam param = ExchangeVueUtils.parseJsonFromPost(exchange, LockedBusinessSearchParam.class);
        // The parsed filter goes to the DAO unchanged, so an empty body reaches it as null.
        respond(exchange, () -> new LockedBusinessDao().deleteLockedBusinessInfo(param));
        // Logged after respond returns, so the entry is written whatever the delete answered; with
        // no body the text ends without any ids.
        opLogger.opLog(exchange, OpType.DELETE, "分布式事务", "删除业务锁: " + (param == null ? "" : Arrays.toString(param.getFids())));
    }
}
