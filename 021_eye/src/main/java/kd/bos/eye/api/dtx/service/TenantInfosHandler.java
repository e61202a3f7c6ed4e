/*
 * Answers the result of AccountUtils.getAllTenantsByCurrentEnv as it is, with no filter and no
 * body read.
 */
package kd.bos.eye.api.dtx.service;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

import kd.bos.dc.utils.AccountUtils;

/**
 * The tenants of the current environment.
 */
public class TenantInfosHandler extends DtxHandler {

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        respond(exchange, AccountUtils::getAllTenantsByCurrentEnv);
    }
}
