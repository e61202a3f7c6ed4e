/*
 * Answers the account list of one tenant; the tenant id comes from the query string first and from
 * the JSON body otherwise, and each account becomes a small map.
 */
package kd.bos.eye.api.dtx.service;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.eye.util.ExchangeVueUtils;

/**
 * The accounts (id and name) of the tenant given as tenantId (query or JSON body).
 */
public class AccountInfoHandler extends DtxHandler {

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        // A query parameter wins; the body is read only when it is absent, with a null report kind
        // because no report is built.
        String tenantId = ExchangeVueUtils.parseParameters(exchange).get("tenantId");
        if (tenantId == null) {
            tenantId = reporterParam(exchange, null).getTenantId();
        }
        // Copied into an effectively final local because tenantId is reassigned above and the
        // lambda cannot capture it.
        String tenant = tenantId;
        respond(exchange, () -> {
            List<Map<String, String>> accounts = new ArrayList<>();
            for (Account account : AccountUtils.getAllAccounts(tenant)) {
                Map<String, String> map = new HashMap<>(4);
                map.put("accountId", account.getAccountId());
                map.put("accountName", account.getAccountName());
                map.put("tenantId", account.getTenantId());
                accounts.add(map);
            }
            return accounts;
        });
    }
}
