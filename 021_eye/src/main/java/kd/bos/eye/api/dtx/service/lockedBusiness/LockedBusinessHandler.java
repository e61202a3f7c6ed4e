/*
 * Answers the locked business list from LockedBusinessDao, filtered by the JSON body, with a new
 * DAO for each request.
 */
package kd.bos.eye.api.dtx.service.lockedBusiness;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

import kd.bos.eye.api.dtx.dao.lockedBusiness.LockedBusinessDao;
import kd.bos.eye.api.dtx.entity.lockedBusiness.LockedBusinessSearchParam;
import kd.bos.eye.api.dtx.service.DtxHandler;
import kd.bos.eye.util.ExchangeVueUtils;

/**
 * The business records locked by transactions (t_cbs_dtx_business), at most size rows in all.
 */
public class LockedBusinessHandler extends DtxHandler {

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        LockedBusinessSearchParam param = ExchangeVueUtils.parseJsonFromPost(exchange, LockedBusinessSearchParam.class);
        // An empty body gives a default filter, so the DAO never receives null; the new name is
        // effectively final, as the lambda needs.
        LockedBusinessSearchParam searchParam = param == null ? new LockedBusinessSearchParam() : param;
        respond(exchange, () -> new LockedBusinessDao().getLockedBusinessInfo(searchParam));
    }
}
