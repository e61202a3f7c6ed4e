/*
 * Talks over HTTP to a file server chosen by a dispatcher: checks temp-file support, tests
 * existence, deletes, downloads and uploads files. Each call asks the dispatcher for a URL prefix,
 * opens a client through HttpFileClient, sends a request and closes both client and response in a
 * finally block. When a user name and decoded password are configured, every request first obtains
 * a login ticket, held in a time-based cache shared by all calls, and sends it as a cookie or
 * upload argument. Failures surface as KDException: ones already of that type are rethrown
 * unchanged, others are wrapped with an operation-specific error code.
 */
package kd.bos.fileservice.impl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import kd.bos.encrypt.Encrypters;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.ResolveUtils;
import kd.bos.fileservice.multiserver.Dispatcher;
import kd.bos.fileservice.multiserver.DispatcherFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.bos.util.resource.Resources;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;

/**
 * 实现文件服务的服务类
 */
public class TempfileService {
    private static final Log logger = LogFactory.getLog(TempfileService.class);

    public static final String FILESERVER_CLIENT_READ_TIMEOUT = "fileserver.client.readTimeout";

    public static final String FILESERVER_CLIENT_CONNECT_TIMEOUT = "fileserver.client.connectTimeout";

    public static final String FILESERVER_TICKET_CACHE_TIMEOUT = "fileserver.ticket.cache.timeout";

    private static final String FILESERVER_AUTH_USER = "fileserver.authuser";

    private static final String FILESERVER_AUTH_PASS = "fileserver.authpass";

    private static final String COOKIE = "Cookie";

    private static final String ERROR = "error";

    private static final String STATUS = "status";

    private static final String DESCRIPTION = "description";

    private static final String UTF_8 = "utf-8";

    private static final String USER_AGENT = "USER-AGENT";

    private static final String BOS_FILESERVICE_SDK = "bos-fileservice-sdk";
    
    private static final int DEFAULT_UPLOADTIMEOUT = 60;

    public static final String FILESERVER_HTTP_URL = "attachmentServer.url";
    
    public static final String TEMPFILESERVER_HTTP_URL = "tempfileServer.url";

    /**
     * Ticket cache; only the fixed key "ticket" is stored, so all callers of one instance share
     * one login ticket.
     */
    private TimeCachedMap<String> map;

    /**
     * System property name whose value the dispatcher uses to locate servers; it decides which
     * server group all requests go to.
     */
    private String serverHttpUrlConfigKey;
    
    private Dispatcher fileServerDispatcher;

    // 上传文件超时设置
    private int uploadTimeout;
    
    public TempfileService() {
    	String tempfileUrl = System.getProperty(TEMPFILESERVER_HTTP_URL);
    	// An empty or absent tempfileServer.url falls back to the attachment server key, so the
    	// temp-file service still works on a setup that only configures attachmentServer.url.
    	serverHttpUrlConfigKey = StringUtils.isEmpty(tempfileUrl) ? FILESERVER_HTTP_URL : TEMPFILESERVER_HTTP_URL;
        uploadTimeout = getUploadTimeout();
    	fileServerDispatcher = DispatcherFactory.build(serverHttpUrlConfigKey, BosErrorCode.fileServerNotConfigured);
        // The cache lifetime comes from fileserver.ticket.cache.timeout, default 3000; a
        // non-numeric value makes parseInt throw and the constructor fail.
        map = new TimeCachedMap<String>(Integer.parseInt(System.getProperty(FILESERVER_TICKET_CACHE_TIMEOUT, "3000")));
    }
    
    /**
     * Lets the caller pick the server key and upload timeout directly, skipping the tempfile
     * fallback and the attachmentServer.upload.timeout property.
     */
    public TempfileService(String serverHttpUrlConfigKey, int uploadTimeout) {
    	this.serverHttpUrlConfigKey = serverHttpUrlConfigKey;
        this.uploadTimeout = uploadTimeout;
    	fileServerDispatcher = DispatcherFactory.build(serverHttpUrlConfigKey, BosErrorCode.fileServerNotConfigured);
        map = new TimeCachedMap<String>(Integer.parseInt(System.getProperty(FILESERVER_TICKET_CACHE_TIMEOUT, "3000")));
    }

    public String upload(FileItem item) {
        // Public entry sends no extra headers, so only the built-in upload arguments and, when
        // auth is on, the ticket go to the server.
        return upload(item, null);
    }

    /**
     * Returns true only when the server answers 200 with a JSON "data" field equal to "true"; any
     * other status is logged and yields false instead of an exception.
     */
    public boolean supportTempfile(){
        String httpUrlPrefix = getHttpUrlPrefix();
        CloseableHttpClient client = null;
        CloseableHttpResponse response = null;
        try {
            client = HttpFileClient.getHttpClient(httpUrlPrefix);
            HttpGet get = new HttpGet();
            setCookie(get);
            // The slash is always inserted here, unlike exists and delete, so a prefix ending in
            // "/" yields a double slash.
            String uri = httpUrlPrefix + "/tempfile/supportTempfile.do";
            get.setURI(new URI(uri));
            response = client.execute(get);
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                String respStr = EntityUtils.toString(response.getEntity(), UTF_8);
                Map<String, String> responseMap = ResolveUtils.resolveJson(respStr);
                String data = responseMap.get("data");
                return data != null && data.equals("true");
            } else {
                HttpEntity httpEntity = response.getEntity();
                String respStr = EntityUtils.toString(httpEntity, UTF_8);
                logger.error(respStr);
                return false;
            }
        } catch (KDException e) {
            logger.error(e);
            throw e;
        } catch (Exception e) {
            logger.error(e);
            throw new KDException(e, BosErrorCode.downloadFailed, "call AbstractFileService#enableUploadTempfile is failed.");
        } finally {
            closeClientAndResponse(client, response);
        }
    }

    public boolean exists(String path) {
        String httpUrlPrefix = getHttpUrlPrefix();
        CloseableHttpClient client = null;
        CloseableHttpResponse response = null;
        try {
            client = HttpFileClient.getHttpClient(httpUrlPrefix);
            HttpGet get = new HttpGet();
            setCookie(get);
            // Encoding makes the path a single query value: "a/b c.txt" becomes "a%2Fb+c.txt", so
            // slashes and spaces cannot break the query string.
            path = URLEncoder.encode(path, UTF_8);
            String uri;
            if (!httpUrlPrefix.endsWith("/")) {
                uri = httpUrlPrefix + "/file/exists.do?path=" + path;
            } else {
                uri = httpUrlPrefix + "file/exists.do?path=" + path;
            }
            get.setURI(new URI(uri));
            logger.info("AbstractFileService#exists.fileserver url:" + uri);
            response = client.execute(get);
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                String respStr = EntityUtils.toString(response.getEntity(), UTF_8);
                Map<String, String> responseMap = ResolveUtils.resolveJson(respStr);
                String data = responseMap.get("data");
                return data != null && data.equals("true");
            } else {
                HttpEntity httpEntity = response.getEntity();
                String respStr = EntityUtils.toString(httpEntity, UTF_8);
                // Unlike supportTempfile, a non-200 answer here is an error, reported with the
                // server's body text as the message.
                throw new KDException(BosErrorCode.downloadFailed, respStr);
            }
        } catch (KDException e) {
            logger.error(e);
            throw e;
        } catch (Exception e) {
            logger.error(e);
            throw new KDException(e, BosErrorCode.downloadFailed, String.format("call AbstractFileService#exist err found, path: %s", path));
        } finally {
            closeClientAndResponse(client, response);
        }
    }

    /**
     * Success is only the 200 status; the response body is not read, so any status the server puts
     * inside a 200 body is ignored.
     */
    public void delete(String path) {
        String httpUrlPrefix = getHttpUrlPrefix();
        CloseableHttpClient client = null;
        CloseableHttpResponse response = null;
        try {
            client = HttpFileClient.getHttpClient(httpUrlPrefix);
            HttpGet get = new HttpGet();
            setCookie(get);
            path = java.net.URLEncoder.encode(path, UTF_8);
            String uri;
            if (!httpUrlPrefix.endsWith("/")) {
                uri = httpUrlPrefix + "/file/remove.do?path=" + path;
            } else {
                uri = httpUrlPrefix + "file/remove.do?path=" + path;
            }
            logger.info("AbstractFileService#delete.fileserver url:" + uri);
            get.setURI(new URI(uri));
            response = client.execute(get);
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                HttpEntity resEntity = response.getEntity();
                String respStr = EntityUtils.toString(resEntity, UTF_8);
                throw new KDException(BosErrorCode.downloadFailed, respStr);
            }
        } catch (KDException e) {
            throw e;
        } catch (Exception e) {
            // The wrapped message uses the already-encoded path, since path was reassigned above.
            throw new KDException(e, BosErrorCode.deleteFailed,
                    path + ERROR);
        } finally {
            closeClientAndResponse(client, response);
        }
    }

    /**
     * The caller owns out: bytes are written to it but it is never flushed or closed here, while
     * the HTTP response and client are closed in finally.
     */
    public void download(String path, OutputStream out, String userAgent) {
        CloseableHttpResponse response = null;
        CloseableHttpClient client = null;
        try {
            Map<String, String> headerMap = new HashMap<>();
            if (userAgent != null) {
                headerMap.put(USER_AGENT, userAgent);
            }

            String httpUrlPrefix = getHttpUrlPrefix();
            client = HttpFileClient.getHttpClient(httpUrlPrefix);
            response = excuteDownLoadRequest(httpUrlPrefix, client, path, headerMap);
            InputStream in = response.getEntity().getContent();
            byte[] buffer = new byte[8192];
            int len = 0;
            // Copies in 8192-byte chunks until read returns -1 at end of stream; the body must be
            // consumed before finally closes the response.
            while ((len = in.read(buffer)) > 0) {
                out.write(buffer, 0, len);
            }
        } catch (KDException e) {
            throw e;
        } catch (Exception e) {
            throw new KDException(e, BosErrorCode.downloadFailed,
                    path + ERROR);
        } finally {
            closeClientAndResponse(client, response);
        }
    }

    /**
     * Returns an open response only on status 200; on any other status the body is read into the
     * exception message and the caller's finally closes client and response.
     */
    private CloseableHttpResponse excuteDownLoadRequest(String httpUrlPrefix, CloseableHttpClient httpClient, String url, Map<String, String> headerMap) throws IOException, URISyntaxException {
        HttpGet get = new HttpGet();
        setCookie(get);
        // The whole path is encoded, so "/a.txt" becomes "%2Fa.txt" and is appended to the prefix
        // as one segment.
        url = java.net.URLEncoder.encode(url, UTF_8);
        String uri;
        if (!httpUrlPrefix.endsWith("/") && !url.startsWith("/")) {
            uri = httpUrlPrefix + "/" + url;
        } else {
            uri = httpUrlPrefix + url;
        }
        logger.info("AbstractFileService#excuteDownLoadRequest().fileserver url:" + uri);

        get.setURI(new URI(uri));
        // Caller headers such as USER-AGENT are applied with setHeader, replacing any header of
        // the same name, after the ticket cookie is added.
        for (Map.Entry<String, String> entry : headerMap.entrySet()) {
            get.setHeader(entry.getKey(), entry.getValue());
        }
        CloseableHttpResponse response = httpClient.execute(get);
        if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
            HttpEntity resEntity = response.getEntity();
            String respStr = EntityUtils.toString(resEntity, UTF_8);
            throw new KDException(BosErrorCode.downloadFailed, respStr);
        }
        return response;
    }

    private String upload(FileItem item,
                          Map<String, String> headers) {
        String httpUrlPrefix = getHttpUrlPrefix();
        String httpUploadUrlPrefix;
        if (httpUrlPrefix.endsWith("/")) {
            httpUploadUrlPrefix = httpUrlPrefix + "file/upload.do";
        } else {
            httpUploadUrlPrefix = httpUrlPrefix + "/file/upload.do";
        }
        logger.info("AbstractFileService#upload().fileserver url:" + httpUploadUrlPrefix);
        boolean createNewFileWhenExists = item.isCreateNewFileWhenExists();
        Map<String, String> arg = new HashMap<String, String>();
        arg.put("version", FileServiceVersion.VERSION1.toString());
        // 将路径和文件名中的特殊字符替换为下划线
        arg.put("url", item.getPath().replaceAll("[=+%?&#]", "_"));
        arg.put("fileName", item.getFileName().replaceAll("[=+%?&#]", "_"));
        arg.put("createNewFileWhenExists", String.valueOf(createNewFileWhenExists));

        if (headers != null) {
            // Caller headers go in last, so they can overwrite version, url, fileName or
            // createNewFileWhenExists.
            arg.putAll(headers);
        }
        try {
            // lastIndexOf(".") <= 0 rejects names with no dot ("readme" gives -1) and names that
            // only begin with one (".txt" gives 0); "a.txt" gives 1 and passes.
            if (item.getFileName() != null && item.getFileName().lastIndexOf(".") <= 0) {
                throw new KDException(BosErrorCode.uploadFailed, "upload file " + item.getPath()
                        + Resources.getString(" failed. description: 文件扩展名不能为空", "AbstractFileService_0", BOS_FILESERVICE_SDK, new Object[0]));
            }
            if (needAuth()) {// NO_I18N
                arg.put("ticket", getTicket());// NO_I18N
            }
            // With the default timeout of 60 seconds sendFile receives 60000; an empty result map
            // is treated as a timeout just below.
            Map<String, String> result = HttpFileClient.sendFile(httpUploadUrlPrefix, uploadTimeout * 1000, item.getInputStream(), arg);
            item.close();
            if (result.isEmpty()) {
                throw new KDException(BosErrorCode.uploadFailed, "upload timeout within " + uploadTimeout + " seconds" + item.getPath());
            }
            String url = result.get("url");// NO_I18N
            // Only a missing url together with a non-blank description is an error; if both are
            // blank the null or blank url is returned to the caller as is.
            if (isEmpty(url)) {
                String description = result.get(DESCRIPTION);
                if (!isEmpty(description)) {
                    throw new KDException(BosErrorCode.uploadFailed, "upload " + item.getPath() + " failed." + " description:" + description);
                }
            }
            return url;
        } catch (KDException e) {
            throw e;
        } catch (Exception e) {
            throw new KDException(e, BosErrorCode.uploadFailed, "upload " + item.getPath() + " failed.");
        } finally {
            // Runs on every path, including exceptions thrown before the close after sendFile.
            item.close();
        }
    }

    private void closeClientAndResponse(
            CloseableHttpClient client,
            CloseableHttpResponse response) {
        // Response is closed before the client; close errors are logged rather than thrown so they
        // cannot replace an exception already leaving the try block.
        if (response != null) {
            try {
                response.close();
            } catch (IOException e) {
                logger.error(e);
            }
        }
        if (client != null) {
            try {
                client.close();
            } catch (IOException e) {
                logger.error(e);
            }
        }
    }

    /**
     * Each call asks the dispatcher again, so successive requests, and the ticket request inside
     * one operation, may go to different servers.
     */
    public String getHttpUrlPrefix() {
    	return fileServerDispatcher.select();
    }

    private CloseableHttpClient getHttpClient(){
        // Connect and read timeouts come from fileserver.client.* properties, defaulting to 5000
        // and 10000; the connect value also bounds waiting for a pooled connection.
        int connectTimeout = Integer.parseInt(System.getProperty(FILESERVER_CLIENT_CONNECT_TIMEOUT, "5000"));
        int readTimeout = Integer.parseInt(System.getProperty(FILESERVER_CLIENT_READ_TIMEOUT, "10000"));
        return HttpClientBuilder.create()
                .useSystemProperties()
                .setDefaultRequestConfig(RequestConfig.custom()
                        .setConnectionRequestTimeout(connectTimeout)
                        .setConnectTimeout(connectTimeout)
                        .setSocketTimeout(readTimeout)
                        .build()).build();
    }

    private void setCookie(HttpGet get) {
        // May trigger a network login through getTicket on a cache miss, so even a simple exists
        // call can make two HTTP requests.
        if (needAuth()) {
            String ticket = getTicket();
            get.addHeader(COOKIE, "ticket=" + ticket);
        }
    }

    public String authUserName() {
        return System.getProperty(FILESERVER_AUTH_USER, "");
    }

    public String authPassWord() {
        // The stored value is passed through Encrypters.decode only when present; an absent
        // property yields an empty string without decoding.
        String authPass = System.getProperty(FILESERVER_AUTH_PASS, "");
        if (StringUtils.isNotEmpty(authPass)) {
            authPass = Encrypters.decode(authPass);
        }
        return authPass;
    }

    public boolean needAuth() {
        // Auth is active only when both the user name and the decoded password are non-empty;
        // either one missing sends requests without a ticket.
        return StringUtils.isNotEmpty(authUserName()) && StringUtils.isNotEmpty(authPassWord());
    }

    /**
     * 获取 ticket
     */
    public String getTicket() {
        String httpUrlPrefix = getHttpUrlPrefix();
        String ticketStr = "ticket";
        // A cached ticket is returned without contacting the server; a login is only made after
        // the cache lookup gives null.
        String ticket = map.get(ticketStr);
        if (ticket != null)
            return ticket;
        CloseableHttpClient client = HttpFileClient.getHttpClient(httpUrlPrefix);
        HttpGet get = new HttpGet();
        try {
            String uri = httpUrlPrefix + "/login/getTicket.do";
            get.setURI(new URI(uri));
        } catch (Exception e) {
            throw new KDException(e, BosErrorCode.getTicketFailed, "get ticket failed for url illegal");
        }
        InputStream in = null;
        try {
            String passWord = authPassWord();
            // User name and password travel as two separate Cookie headers on the login request.
            get.addHeader(COOKIE, "userName=" + authUserName());
            get.addHeader(COOKIE, "passWord=" + passWord);
            HttpResponse response = client.execute(get);
            in = response.getEntity().getContent();
            byte[] b = new byte[1024];
            // Parses one read of at most 1024 bytes as the whole JSON reply.
            int length = in.read(b);
            String rpStr = new String(b, 0, length, StandardCharsets.UTF_8);
            Map<String, String> rpMap = ResolveUtils.resolveJson(rpStr);
            String status = rpMap.get(STATUS);
            // A status of "error" becomes a getTicketFailed exception carrying the server's
            // description; any other status, even a missing one, is taken as success and "data" is
            // cached as the ticket.
            if (ERROR.equals(status)) {//NO_I18N
                throw new KDException(BosErrorCode.getTicketFailed, rpMap.get(DESCRIPTION));//NO_I18N
            } else {
                ticket = rpMap.get("data");
                map.put(ticketStr, ticket);
                return ticket;
            }

        } catch (KDException e) {
            throw e;
        } catch (Exception e) {
            // Wraps I/O and parse failures under the same getTicketFailed code as an illegal URL.
            throw new KDException(e, BosErrorCode.getTicketFailed, "get ticket failed for url illegal:");
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    logger.error(e);
                }
            }
            // The client is closed unconditionally here because it was created before the try
            // block, so it is never null at this point.
            try {
                client.close();
            } catch (IOException e) {
                logger.error(e);
            }
        }

    }

    /**
     * Treats whitespace-only strings as empty, unlike StringUtils.isEmpty used elsewhere in this
     * class.
     */
    private boolean isEmpty(String str) {
        return str == null || str.trim().length() == 0;
    }

    /**
     * Reads the value in seconds from attachmentServer.upload.timeout, falling back to 60; a
     * non-numeric value makes parseInt throw.
     */
    public static int getUploadTimeout() {
        String s = System.getProperty("attachmentServer.upload.timeout");
        if (s != null) {
            return Integer.parseInt(s);
        }
        return DEFAULT_UPLOADTIMEOUT;
    }
}
