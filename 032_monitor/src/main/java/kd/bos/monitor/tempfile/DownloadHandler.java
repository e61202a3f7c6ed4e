/*
 * Sends a bare 404 for every request.
 */
package kd.bos.monitor.tempfile;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.HttpURLConnection;

import kd.bos.monitor.httpserver.AbstractHttpHandler;

/**
 * Download of the monitor's exported files. Nothing in this tree exports a file for it, so every
 * request answers 404.
 */
public class DownloadHandler extends AbstractHttpHandler {

	@Override
	protected void handle0(HttpExchange exchange) throws IOException {
		// A length of -1 tells HttpExchange that no body follows, so nothing is written.
		exchange.sendResponseHeaders(HttpURLConnection.HTTP_NOT_FOUND, -1);
	}
}
