/*
 * Stand-in for the product's HTTP file server (settings attachmentServer.url, tempfileServer.url,
 * imageServer.url ...), which no registry serves. It answers only the calls the project's client
 * (022_fileservice TempfileService, HttpFileClient, AbstractFileService) makes, storing the files
 * in a local folder:
 *   POST /file/upload.do            multipart "file" + JSON "header" {url, fileName, ...} -> {"status","url"}
 *   GET  /file/exists.do?path=      -> {"status","data":"true"|"false"}
 *   GET  /file/remove.do?path=      deletes the file
 *   GET  /tempfile/supportTempfile.do -> {"data":"true"}
 *   GET  /login/getTicket.do        Cookie userName=, passWord= -> {"status","data":ticket}
 *   GET  /<path>                    the file's bytes
 * With a user name set, every call but getTicket needs Cookie ticket=<issued ticket>.
 * Run: java stubs.fileserver.HttpFileServerStub <port> <folder> [user password]
 */
package stubs.fileserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class HttpFileServerStub {
    private static final Pattern JSON_FIELD = Pattern.compile("\"(\\w+)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

    private final HttpServer server;
    private final Path root;
    private final String user;
    private final String password;
    private final Set<String> tickets = ConcurrentHashMap.newKeySet();

    /**
     * @param port 0 picks a free port
     * @param user null for a server without login
     */
    public HttpFileServerStub(int port, Path root, String user, String password) throws IOException {
        this.root = root.toAbsolutePath().normalize();
        this.user = user;
        this.password = password;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        HttpFileServerStub stub = new HttpFileServerStub(Integer.parseInt(args[0]), Paths.get(args[1]),
                args.length > 3 ? args[2] : null, args.length > 3 ? args[3] : null);
        stub.start();
        System.out.println("file server on " + stub.getUrl());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            // the client form-encodes the whole file path, '/' included
            String path = URLDecoder.decode(ex.getRequestURI().getRawPath(), StandardCharsets.UTF_8);
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            Map<String, String> cookies = cookies(ex);
            if ("/login/getTicket.do".equals(path)) {
                if (user != null && user.equals(cookies.get("userName")) && password.equals(cookies.get("passWord"))) {
                    String ticket = UUID.randomUUID().toString();
                    tickets.add(ticket);
                    reply(ex, 200, "{\"status\":\"success\",\"data\":\"" + ticket + "\"}");
                } else {
                    reply(ex, 200, "{\"status\":\"error\",\"description\":\"wrong user or password\"}");
                }
                return;
            }
            if (user != null && !tickets.contains(cookies.get("ticket"))) {
                reply(ex, 403, "{\"status\":\"error\",\"description\":\"no valid ticket\"}");
                return;
            }
            switch (path) {
                case "/tempfile/supportTempfile.do":
                    reply(ex, 200, "{\"status\":\"success\",\"data\":\"true\"}");
                    break;
                case "/file/exists.do":
                    reply(ex, 200, "{\"status\":\"success\",\"data\":\"" + Files.isRegularFile(file(query.get("path"))) + "\"}");
                    break;
                case "/file/remove.do":
                    Files.deleteIfExists(file(query.get("path")));
                    reply(ex, 200, "{\"status\":\"success\"}");
                    break;
                case "/file/upload.do":
                    upload(ex);
                    break;
                default:
                    Path file = file(path);
                    if (!Files.isRegularFile(file)) {
                        reply(ex, 404, "{\"status\":\"error\",\"description\":\"file not found: " + escape(path) + "\"}");
                        return;
                    }
                    ex.sendResponseHeaders(200, Files.size(file));
                    try (OutputStream out = ex.getResponseBody()) {
                        Files.copy(file, out);
                    }
            }
        } catch (IllegalArgumentException e) {
            reply(ex, 400, "{\"status\":\"error\",\"description\":\"" + escape(e.getMessage()) + "\"}");
        }
    }

    private void upload(HttpExchange ex) throws IOException {
        String contentType = ex.getRequestHeaders().getFirst("Content-Type");
        String boundary = contentType.substring(contentType.indexOf("boundary=") + 9).split(";")[0].replace("\"", "");
        Map<String, byte[]> parts = multipart(readAll(ex.getRequestBody()), ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1));
        Map<String, String> header = new HashMap<>();
        Matcher m = JSON_FIELD.matcher(new String(parts.get("header"), StandardCharsets.UTF_8));
        while (m.find()) {
            header.put(m.group(1), m.group(2).replace("\\\"", "\"").replace("\\\\", "\\"));
        }
        Path file = file(header.get("url"));
        if ("true".equals(header.get("createNewFileWhenExists"))) {
            String name = file.getFileName().toString();
            int dot = name.lastIndexOf('.');
            for (int i = 1; Files.exists(file); i++) {
                file = file.resolveSibling(dot > 0 ? name.substring(0, dot) + "(" + i + ")" + name.substring(dot) : name + "(" + i + ")");
            }
        }
        Files.createDirectories(file.getParent());
        Files.write(file, parts.get("file"));
        reply(ex, 200, "{\"status\":\"success\",\"url\":\"/" + escape(root.relativize(file).toString().replace('\\', '/')) + "\"}");
    }

    /**
     * Part name to body, from a multipart/form-data request.
     */
    private static Map<String, byte[]> multipart(byte[] body, byte[] delimiter) {
        Map<String, byte[]> parts = new HashMap<>();
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headStart = start + delimiter.length + 2;
            int next = indexOf(body, delimiter, headStart);
            if (next < 0) {
                break;
            }
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headStart);
            String head = new String(body, headStart, headEnd - headStart, StandardCharsets.UTF_8);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(head);
            if (name.find()) {
                parts.put(name.group(1), Arrays.copyOfRange(body, headEnd + 4, next - 2));
            }
            start = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private Path file(String path) {
        if (path == null || path.isEmpty()) {
            throw new IllegalArgumentException("path is required");
        }
        Path file = root.resolve(path.replaceFirst("^[/\\\\]+", "")).normalize();
        if (!file.startsWith(root) || file.equals(root)) {
            throw new IllegalArgumentException("invalid path: " + path);
        }
        return file;
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> map = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return map;
    }

    private static Map<String, String> cookies(HttpExchange ex) {
        Map<String, String> map = new HashMap<>();
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", java.util.Collections.emptyList())) {
            for (String pair : header.split(";")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    map.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
                }
            }
        }
        return map;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    private static String escape(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static void reply(HttpExchange ex, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
