/*
 * Tests HttpUtils.request against a local JDK HttpServer that imitates Elasticsearch. A 200 answer
 * comes back as a success with status, body and host. A 404, which RestClient raises as a
 * ResponseException, comes back as a failed result holding that exception. A 201 comes back as a
 * failure although the call went through, since only 200 counts. The server and client are built
 * once for the class and closed after all tests.
 */
package kd.bos.logorm.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.apache.http.HttpHost;
import org.elasticsearch.client.Request;
import org.elasticsearch.client.ResponseException;
import org.elasticsearch.client.RestClient;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Sends the calls to a local listener on 127.0.0.1 that answers the way Elasticsearch does:
 * "GET /" gives the node info, "PUT /{index}/_doc/{id}" indexes with 201 and any other call
 * names an index that does not exist (404).
 */
class HttpUtilsTest {

    private static HttpServer server;
    private static RestClient client;

    @BeforeAll
    static void start() throws IOException {
        // Port 0 takes any free port, which is read back for the client and the host assertion;
        // backlog 0 leaves the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Contexts match by prefix, so "/" receives every path.
        server.createContext("/", HttpUtilsTest::answer);
        server.start();
        client = RestClient.builder(new HttpHost("127.0.0.1", server.getAddress().getPort(), "http")).build();
    }

    @AfterAll
    static void stop() throws IOException {
        client.close();
        server.stop(0);
    }

    private static void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        // For "/nolog/_search" the split gives "", "nolog", "_search" and the index is "nolog";
        // for "/" split returns an empty array, so the index is "".
        String index = path.split("/").length > 1 ? path.split("/")[1] : "";
        int status;
        String body;
        if ("/".equals(path)) {
            status = 200;
            body = "{\"name\":\"node-1\",\"cluster_name\":\"logs\",\"version\":{\"number\":\"7.17.15\"}}";
        } else if ("PUT".equals(exchange.getRequestMethod()) && path.matches("/[^/]+/_doc/[^/]+")) {
            status = 201;
            body = "{\"_index\":\"" + index + "\",\"result\":\"created\"}";
        } else {
            status = 404;
            body = "{\"error\":{\"type\":\"index_not_found_exception\",\"reason\":\"no such index [" + index
                    + "]\"},\"status\":404}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
        // The exact byte length is announced, so the client reads the whole body.
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Test
    void okCallWrapsStatusBodyAndHost() {
        HttpResponse response = HttpUtils.request(new HttpRequest(client, new Request("GET", "/")));
        assertTrue(response.isSuccess());
        assertEquals("success", response.getMessage());
        assertNull(response.getException());
        assertEquals(200, response.getStatusLine().getStatusCode());
        assertTrue(response.getBody().contains("\"cluster_name\":\"logs\""), response.getBody());
        assertEquals(server.getAddress().getPort(), response.getHost().getPort());
    }

    @Test
    void failuresAreWrappedNotThrown() {
        HttpResponse missing = HttpUtils.request(new HttpRequest(client, new Request("GET", "/nolog/_search")));
        assertFalse(missing.isSuccess());
        // The failed result holds the 404 from RestClient, and its message has to carry the error
        // body's type.
        ResponseException error = assertInstanceOf(ResponseException.class, missing.getException());
        assertEquals(404, error.getResponse().getStatusLine().getStatusCode());
        assertTrue(missing.getMessage().contains("index_not_found_exception"), missing.getMessage());
        assertNull(missing.getBody());
        assertNull(missing.getStatusLine());

        Request put = new Request("PUT", "/logs/_doc/1");
        put.setJsonEntity("{\"msg\":\"a\"}");
        HttpResponse created = HttpUtils.request(new HttpRequest(client, put));
        // The index call is created (201) but reported as failed; the body is still kept.
        assertFalse(created.isSuccess(), "only 200 succeeds");
        assertEquals("fail,status code: 201", created.getMessage());
        assertTrue(created.getBody().contains("\"result\":\"created\""), created.getBody());
    }
}
