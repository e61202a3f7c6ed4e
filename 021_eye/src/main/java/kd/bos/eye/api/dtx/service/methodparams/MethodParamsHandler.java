/*
 * Answers MethodParamsDao's result for the filter parsed from the JSON body.
 */
package kd.bos.eye.api.dtx.service.methodparams;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

import kd.bos.eye.api.dtx.dao.methodparams.MethodParamsDao;
import kd.bos.eye.api.dtx.entity.methodparams.SearchParam;
import kd.bos.eye.api.dtx.service.DtxHandler;
import kd.bos.eye.util.ExchangeVueUtils;

/**
 * The branches with the largest method parameters.
 */
public class MethodParamsHandler extends DtxHandler {

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        SearchParam param = ExchangeVueUtils.parseJsonFromPost(exchange, SearchParam.class);
        // Unlike the locked-business route, the parsed filter gets no default here, so an empty
        // body reaches the DAO as null.
        respond(exchange, () -> new MethodParamsDao().getMethodParams(param));
    }
}
