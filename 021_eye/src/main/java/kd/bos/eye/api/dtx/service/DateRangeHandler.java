/*
 * Builds the range from the server's clock and default time zone at each request; nothing is
 * cached.
 */
package kd.bos.eye.api.dtx.service;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

import java.time.LocalDate;

/**
 * The default report range: today and tomorrow (yyyy-MM-dd), the range the reports take as
 * [start, end).
 */
public class DateRangeHandler extends DtxHandler {

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        respond(exchange, () -> {
            LocalDate today = LocalDate.now();
            // The end is the next day because reports exclude the end, so the pair covers exactly
            // today from midnight.
            return new String[]{today.toString(), today.plusDays(1).toString()};
        });
    }
}
