/*
 * Answers every request to the RabbitMQ management path with a bare 404.
 */
package kd.bos.monitor.mq.rabbit.handler;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.HttpURLConnection;

import kd.bos.monitor.httpserver.AbstractHttpHandler;

/**
 * The RabbitMQ management view. No RabbitMQ implementation is in this tree (only the in-process
 * fake MQ), so it answers 404.
 */
public class RabbitmqMgrHandler extends AbstractHttpHandler {

	@Override
	protected void handle0(HttpExchange exchange) throws IOException {
		// A length of -1 sends the status with no response body.
		exchange.sendResponseHeaders(HttpURLConnection.HTTP_NOT_FOUND, -1);
	}
}
