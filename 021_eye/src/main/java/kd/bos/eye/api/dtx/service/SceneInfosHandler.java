/*
 * Answers the scene list from SceneInfosDao without any filter; no request body is read, and each
 * request makes a new DAO.
 */
package kd.bos.eye.api.dtx.service;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

import kd.bos.eye.api.dtx.dao.reporter.SceneInfosDao;

/**
 * The transaction scenes of every account.
 */
public class SceneInfosHandler extends DtxHandler {

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        respond(exchange, () -> new SceneInfosDao().getScenesInfos());
    }
}
