/*
 * Talks to a file server over HTTP or HTTPS. It uploads multipart data through sendFile and
 * uploadToFileServer, and streams a GET response through getFileStreamAndHeader. Each call builds
 * a new client with getHttpClient. That client's SSL trust comes from keystore properties, which
 * may be scoped to the URL's host via getConfigKeyRegion and getProperty. Connect and read
 * timeouts come from system properties, with defaults of 5000 and 10000 ms.
 */
package kd.bos.fileservice.impl;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;

import kd.bos.encrypt.Encrypters;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.ResolveUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.bos.util.resource.Resources;

import org.apache.commons.io.FilenameUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.util.EntityUtils;

public class HttpFileClient {
    private static final String FILESERVER_CLIENT_READ_TIMEOUT = "fileserver.client.readTimeout";
    private static final String FILESERVER_CLIENT_CONNECT_TIMEOUT = "fileserver.client.connectTimeout";
    private static final String FILESERVER_SSL_KEYSTORE_KEY = "fileserver.ssl.keystore";
    private static final String FILESERVER_SSL_KEYPASS_KEY = "fileserver.ssl.keypass";
    private static Log log = LogFactory.getLog(HttpFileClient.class);

    /**
     * The header map must be non-null and mutable, because an entry is added to it. The input
     * stream, the response and the client are always closed in the finally block. Any failure,
     * including a non-200 status, reaches the caller as a KDException with error code
     * uploadFailed.
     */
    public static Map<String, String> sendFile(String uploadUrl, int uploadTimeout, InputStream in, Map<String, String> header)
            throws InterruptedException {

        // This parse sits outside the try block, so a non-numeric property throws
        // NumberFormatException unwrapped.
        int connectTimeout = Integer.parseInt(System.getProperty(FILESERVER_CLIENT_CONNECT_TIMEOUT, "5000"));

        // Added before serialising, so the magic entry is carried inside the JSON "header" part.
        header.put("magic", "kdcomicinternal");
        String headerStr = ResolveUtils.resolveJson(header);

        CloseableHttpClient httpClient = null;
        CloseableHttpResponse response = null;
        try {
            httpClient = getHttpClient(uploadUrl);

            // This per-request config overrides the client's default socket timeout with the
            // caller's uploadTimeout.
            RequestConfig requestConfig = RequestConfig.custom().setConnectTimeout(connectTimeout)
                    .setSocketTimeout(uploadTimeout).build();
            HttpPost httpPost = new HttpPost(uploadUrl);
            httpPost.setConfig(requestConfig);

            MultipartEntityBuilder builder = MultipartEntityBuilder.create();

            // The stream is sent as part "file" with a fixed file name "filename1". The real name
            // and path travel in the JSON "header" part.
            builder.addBinaryBody("file", in, ContentType.MULTIPART_FORM_DATA, "filename1");
            builder.addTextBody("header", headerStr, ContentType.APPLICATION_JSON);
            HttpEntity reqEntity = builder.build();

            httpPost.setEntity(reqEntity);

            // A "ticket" entry is sent both inside the JSON header and as a Cookie.
            String ticket = header.get("ticket");
            if (ticket != null) {
                httpPost.addHeader("Cookie", "ticket=" + ticket);
            }


            response = httpClient.execute(httpPost);

            HttpEntity resEntity = response.getEntity();
            // The body is read before the status is checked, so a failure response's text becomes
            // the exception message.
            String respStr = EntityUtils.toString(resEntity, "UTF-8");
            EntityUtils.consume(resEntity);

            // This KDException is caught below and wrapped again with its own message.
            if (response.getStatusLine().getStatusCode() != 200) {
                throw new KDException(BosErrorCode.uploadFailed, new Object[]{respStr});
            }

            // The response body is parsed as a JSON object into string pairs.
            return ResolveUtils.resolveJson(respStr);
        } catch (Exception e) {
            log.error(e);
            throw new KDException(BosErrorCode.uploadFailed, new Object[]{e.getMessage()});
        }
        finally
        {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    log.error(e);
                }
            }
            if (response != null) {
                try {
                    response.close();
                } catch (IOException e) {
                    log.error(e);
                }
            }
            if (httpClient != null) {
                try {
                    httpClient.close();
                } catch (IOException e) {
                    log.error(e);
                }
            }
        }
    }


    /**
     * Builds the upload header from the item's path, name and overwrite flag. Caller headers are
     * applied afterwards with putAll, so they override keys of the same name. Example: "report" is
     * rejected for having no dot, while "report.pdf" is accepted and a null name is not checked.
     */
    public static void uploadToFileServer(FileItem item, Map<String, String> headers, String httpUploadUrlPrefix) {


        Map<String, String> arg = new HashMap();
        arg.put("version", FileServiceVersion.VERSION1.toString());
        arg.put("url", item.getPath());
        arg.put("fileName", item.getFileName());
        // Gives "true" or "false".
        arg.put("createNewFileWhenExists", String.valueOf(Boolean.valueOf(item.isCreateNewFileWhenExists())));
        if (headers != null) {
            arg.putAll(headers);
        }
        try {
            if ((item.getFileName() != null) && (item.getFileName().indexOf(".") == -1)) {
                throw new KDException(BosErrorCode.uploadFailed, new Object[]{"upload file " + item.getPath() + Resources.getString(" failed. description: 文件扩展名不能为空", "AbstractFileService_0", "bos-fileservice-sdk", new Object[0])});
            }
            // The socket timeout is fixed at 10000 ms here rather than read from
            // fileserver.client.readTimeout.
            Map<String, String> result = sendFile(httpUploadUrlPrefix, 10000, item.getInputStream(), arg);

            item.close();
            if (result == null) {
                throw new KDException(BosErrorCode.uploadFailed, new Object[]{"upload timeout within 8 seconds" + item.getPath()});
            }
        } catch (KDException e) {
            // A KDException from the extension check or from sendFile is passed on unchanged.
            // Other exceptions are wrapped with the item path.
            throw e;
        } catch (Exception e) {
            throw new KDException(e, BosErrorCode.uploadFailed, new Object[]{"upload " + item.getPath() + " failed."});
        } finally {
            item.close();
        }
    }

    /**
     * Returns "INPUT_STREAM", the still-open response content, and "header", mapping name to value
     * (a repeated header name keeps its last value). On success neither the stream nor the client
     * is closed here, so the caller must consume and close the stream; a failure closes both.
     */
    public static Map<String, Object> getFileStreamAndHeader(String url, int connectionTimeout, int readTimeout, Map<String, String> header) throws KDException {
        HashMap result = new HashMap();
        CloseableHttpClient client = null;
        CloseableHttpResponse response = null;

        try {
            client = getHttpClient(url);

            HttpGet get = new HttpGet(url);

            RequestConfig requestConfig = RequestConfig.custom().setConnectTimeout(connectionTimeout).setSocketTimeout(readTimeout).build();

            get.setConfig(requestConfig);

            // setHeader replaces any earlier value of the same name, so each map entry gives one
            // request header.
            if (header != null) {
                for (Map.Entry<String, String> entry : header.entrySet()) {
                    get.setHeader(entry.getKey(), entry.getValue());
                }
            }

            response = client.execute(get);

            // On a non-200 status the body is read as the message and thrown, and the catch below
            // closes the client and response.
            if (response.getStatusLine().getStatusCode() != 200) {
                HttpEntity resEntity = response.getEntity();
                String respStr = EntityUtils.toString(resEntity, "utf-8");
                throw new KDException(BosErrorCode.downloadFailed, new Object[]{respStr});
            }

            HashMap headerMap = new HashMap();

            for (Header h : response.getAllHeaders()) {
                headerMap.put(h.getName(), h.getValue());
            }

            result.put("INPUT_STREAM", response.getEntity().getContent());
            result.put("header", headerMap);
            return result;
        } catch (Exception e) {
            closeClientAndResponse(client, response);
            throw new KDException(e, BosErrorCode.downloadFailed, new Object[]{url + "error," + e.getMessage()});
        }
    }

    /**
     * Each call builds a new client that applies JVM system properties such as proxy settings. The
     * connect and connection-request timeouts both use fileserver.client.connectTimeout, and the
     * socket timeout uses fileserver.client.readTimeout.
     */
    public static CloseableHttpClient getHttpClient(String url) {
        int connectTimeout = getConnectTimeout();
        int readTimeout = getReadTimeout();
        SSLConnectionSocketFactory ssf = getSslConnectionSocketFactory(getConfigKeyRegion(url));
        CloseableHttpClient client = HttpClientBuilder.create().useSystemProperties()
                .setDefaultRequestConfig(RequestConfig.custom().setConnectionRequestTimeout(connectTimeout)
                        .setConnectTimeout(connectTimeout).setSocketTimeout(readTimeout).build())
                .setSSLSocketFactory(ssf).build();
        return client;
    }

    private static SSLConnectionSocketFactory getSslConnectionSocketFactory(String keyRegion) {
        SSLConnectionSocketFactory scsf = null;
        String keystorePath = getProperty(FILESERVER_SSL_KEYSTORE_KEY, keyRegion);
        String keystorePass = getProperty(FILESERVER_SSL_KEYPASS_KEY, keyRegion);

        // A keystore is used when either the path or the password is set; only when both are empty
        // does the else branch run.
        boolean notConfigKeySsl = StringUtils.isEmpty(keystorePath) && StringUtils.isEmpty(keystorePass);
        try {
            if (!notConfigKeySsl) {
                KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
                try (FileInputStream ins = new FileInputStream(FilenameUtils.normalize(keystorePath));) {
                    // The configured password is stored encoded and decoded by Encrypters before
                    // it opens the keystore.
                    keystorePass = Encrypters.decode(keystorePass);
                    trustStore.load(ins, keystorePass.toCharArray());
                }
                // A null trust strategy means server certificates are checked against the entries
                // of the loaded store.
                SSLContext sslcontext = SSLContexts.custom().loadTrustMaterial(trustStore, null).build();
                scsf = new SSLConnectionSocketFactory(sslcontext, SSLConnectionSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
            } else {
                // no keystore configured: use the default trust store and hostname verification
                scsf = SSLConnectionSocketFactory.getSocketFactory();
            }

        } catch (Exception e) {
            log.error(e);
            // Keystore or SSL setup failures are logged and reported as a fileserviceException, so
            // no client is built.
            throw new KDException(BosErrorCode.fileserviceException, new Object[]{e});
        }
        return scsf;
    }

    /**
     * The trust that getHttpClient(url) applies to this url, as a context for HttpsURLConnection:
     * the configured keystore, or the default trust store when none is set.
     */
    public static SSLContext getSslContext(String url) throws Exception {
        String keyRegion = getConfigKeyRegion(url);
        String keystorePath = getProperty(FILESERVER_SSL_KEYSTORE_KEY, keyRegion);
        String keystorePass = getProperty(FILESERVER_SSL_KEYPASS_KEY, keyRegion);
        // Uses the same both-empty test as getSslConnectionSocketFactory, so both give the same
        // trust for a URL.
        if (StringUtils.isEmpty(keystorePath) && StringUtils.isEmpty(keystorePass)) {
            return SSLContexts.createDefault();
        }
        KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
        try (FileInputStream ins = new FileInputStream(FilenameUtils.normalize(keystorePath))) {
            trustStore.load(ins, Encrypters.decode(keystorePass).toCharArray());
        }
        return SSLContexts.custom().loadTrustMaterial(trustStore, null).build();
    }

    /**
     * Example: key fileserver.ssl.keystore with region a_b_c reads fileserver.ssl.keystore.a_b_c
     * first. If that is empty it reads fileserver.ssl.keystore.
     */
    private static String getProperty(String key, String region) {
        String value = System.getProperty(key + "." + region);
        if (StringUtils.isEmpty(value)) {
            return System.getProperty(key);
        }
        return value;
    }

    /**
     * Turns the URL's host into a property suffix by replacing dots with underscores, so a.b.c
     * becomes a_b_c. A URL that cannot be parsed gives "", and the lookup then falls back to the
     * global key.
     */
    private static String getConfigKeyRegion(String url) {
        String region;
        try {
            URL u = new URL(url);
            String host = u.getHost();
            region = host.replaceAll("\\.", "_");
        } catch (Exception e) {
            region = "";
        }
        return region;
    }

    public static CloseableHttpClient getHttpClient(int readTimeOut, String url) {
        int connectTimeout = getConnectTimeout();
        // A zero or negative readTimeOut means the fileserver.client.readTimeout property, default
        // 10000 ms, is used.
        if (readTimeOut <= 0) {
            readTimeOut = getReadTimeout();
        }
        SSLConnectionSocketFactory ssf = getSslConnectionSocketFactory(getConfigKeyRegion(url));
        CloseableHttpClient client = HttpClientBuilder.create().useSystemProperties()
                .setDefaultRequestConfig(RequestConfig.custom().setConnectionRequestTimeout(connectTimeout)
                        .setConnectTimeout(connectTimeout).setSocketTimeout(readTimeOut).build())
                .setSSLSocketFactory(ssf).build();
        return client;
    }

    /**
     * The response is closed before the client, and each close is tried on its own. An IOException
     * is only logged, so the second close still runs.
     */
    public static void closeClientAndResponse(CloseableHttpClient client, CloseableHttpResponse response) {
        if (response != null) {
            try {
                response.close();
            } catch (IOException e) {
                log.error(e);
            }
        }
        if (client != null) {
            try {
                client.close();
            } catch (IOException e) {
                log.error(e);
            }
        }
    }

    /**
     * Reads the same property as the connect timeout in sendFile. A non-numeric value throws
     * NumberFormatException.
     */
    public static int getConnectTimeout() {
        return Integer.parseInt(System.getProperty("fileserver.client.connectTimeout", "5000"));
    }

    public static int getReadTimeout() {
        return Integer.parseInt(System.getProperty("fileserver.client.readTimeout", "10000"));
    }
}
