/*
 * Sends HTTP GET and POST requests through Apache HttpClient and returns the response body as a
 * string. doGet and doPost set the headers and, for POST, build the body in one of three modes:
 * URL-encoded form, multipart, or raw string/JSON. They then call sendRequest, which builds a new
 * client with the given timeout for each call, executes the request, unwraps a gzip body and
 * always closes the client. No state is shared between calls apart from the logger.
 */
package kd.bos.fileservice.utils;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.GzipDecompressingEntity;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class HttpClientUtil {
    private static Log logger = LogFactory.getLog(HttpClientUtil.class);

    /**
     * @description https请求
     */
    public static CloseableHttpClient getCloseableHttpsClients(String timeouts){
        // The timeout is in milliseconds and defaults to 60000 when the string is empty. parseInt
        // runs outside the try, so a non-numeric string throws NumberFormatException straight to
        // the caller. One value serves as the connect, socket-read and connection-request timeout.
        int timeout=60000;
        if (StringUtils.isNotEmpty(timeouts)){
            timeout=Integer.parseInt(timeouts);
        }
        try{
            // Uses HttpClient's standard SSL socket factory, built from the JVM's default SSL
            // context.
            SSLConnectionSocketFactory scsf= SSLConnectionSocketFactory.getSocketFactory();
            CloseableHttpClient client= HttpClients.custom()
                    .setDefaultRequestConfig(RequestConfig.custom().setConnectTimeout(timeout).setSocketTimeout(timeout)
                            .setConnectionRequestTimeout(timeout).build())
                    .setSSLSocketFactory(scsf).build();
            return client;
        }catch (Exception e){
            logger.error(e);
            // Any failure while building the client is logged and rethrown wrapped in a
            // KDException with the fileservice error code.
            throw new KDException(BosErrorCode.fileserviceException, new Object[]{e});

        }
    }



    /**
     * @description get 用于封装头部信息get请求
     *
     */
    public static String doGet(HttpGet get, Map<String, String> header,String timeout) throws IOException, ParseException {
        assemblyHeaders(get, header);
        return sendRequest(get,timeout);
    }

    /**
     * @description post 用于封装头部及参数post请求
     *
     */
    public static String doPost(String url, Map<String, String> header, Map<String, Object> postParam, String postBody, boolean isUrlEncodeParam, boolean isMultilData,String timeout) throws IOException, ParseException {
        // isUrlEncodeParam is passed on as isFormParam. True selects a form body (URL-encoded, or
        // multipart when isMultilData is set); false selects a string body.
        HttpPost post = new HttpPost(url);
        assemblyHeadersParams(post, header, postParam, postBody, isUrlEncodeParam, isMultilData);
        return sendRequest(post,null,timeout);
    }



    /**
     * @description 消息请求
     *
     */
    public static String sendRequest(HttpRequestBase method,String timeOut) throws IOException, ParseException {
        return sendRequest(method, null,timeOut);
    }

    /**
     * @description 消息请求
     *
     */
    public static String sendRequest(HttpRequestBase method, HttpContext httpContext,String timeout) throws IOException, ParseException {
        // The elapsed time is logged only after a successful call, because exceptions are rethrown
        // before the log line.
        long starTime = System.currentTimeMillis();
        String ret = null;
        // A client is created for each call and closed in the finally block, so connections are
        // not reused between requests.
        CloseableHttpClient httpClient = getCloseableHttpsClients(timeout);
        try {
            HttpResponse httpResponse;
            if (null == httpContext) {
                httpResponse = httpClient.execute(method);
            } else {
                httpResponse = httpClient.execute(method, httpContext);
            }
            HttpEntity entity = httpResponse.getEntity();
            // The gzip unwrap happens only on status 200, and only when the Content-Encoding
            // header's toString equals "Content-Encoding: gzip", ignoring case.
            if (200 == httpResponse.getStatusLine().getStatusCode()) {
                if (entity.getContentEncoding() != null
                        && "Content-Encoding: gzip".equalsIgnoreCase(entity.getContentEncoding().toString())) {
                    httpResponse.setEntity(new GzipDecompressingEntity(httpResponse.getEntity()));
                    entity = httpResponse.getEntity();
                }
            } else {
                // A non-200 status is only logged and not thrown; the body is still read and
                // returned to the caller.
                logger.error("HttpClient sendRequest 请求失败，状态码："
                        + httpResponse.getStatusLine().getStatusCode());
            }
            ret = EntityUtils.toString(entity);
        } catch (Exception e) {
            logger.error("HttpClient Request Exception:", e);
            // Java's precise rethrow lets this compile under the declared IOException and
            // ParseException, since the try body throws only those checked types.
            throw e;
        } finally {
            httpClient.close();
        }

        logger.info("HttpClient 本次访问耗时："
                + (System.currentTimeMillis() - starTime));
        return ret;
    }

    /**
     * @description Get请求组装头信息
     *
     */
    public static void assemblyHeaders(HttpGet get, Map<String, String> header) {
        // A null map simply means no extra headers are set.
        if (header == null) {
            return;
        }

        for (Map.Entry<String, String> entry : header.entrySet()) {
            // setHeader replaces any earlier header of the same name.
            get.setHeader(entry.getKey(), entry.getValue());
        }
    }

    /**
     * @description 组装头信息和param参数
     *
     */
    public static void assemblyHeadersParams(HttpPost post, Map<String, String> header, Map<String, Object> postParam, String postBody, boolean isFormParam, boolean isMultilData) {
        // 装配头参数
        if (header != null) {
            for (Map.Entry<String, String> entry : header.entrySet()) {
                post.setHeader(entry.getKey(), entry.getValue());
            }
        }
        // 装配body
        try {
            if (isFormParam) {
                if (!isMultilData) {

                    List<NameValuePair> nvps = new ArrayList<NameValuePair>();
                    if (postParam != null) {
                        for (Map.Entry<String, Object> entry : postParam.entrySet()) {
                            // Each value is cast to String. A non-String value raises
                            // ClassCastException, which the catch below logs, leaving the request
                            // with no entity. A null postParam gives an empty form body.
                            nvps.add(new BasicNameValuePair(entry.getKey(), (String) entry.getValue()));
                        }
                    }
                    post.setEntity(new UrlEncodedFormEntity(nvps, "utf-8"));
                } else {
                    // In multipart mode a null postParam sets no entity at all.
                    if (postParam != null) {
                        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
                        builder.setCharset(Charset.forName("UTF-8"));//设置请求的编码格式
                        builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);//设置浏览器兼容模式
                        for (Map.Entry<String, Object> entry : postParam.entrySet()) {
                            if (entry.getValue() instanceof InputStream) {
                                String key = entry.getKey();
                                // A stream's file name is read from a companion entry named key +
                                // "FileName&", e.g. "fileFileName&" for the stream "file".
                                // "FileName" is used when that entry is absent.
                                String fileName = (String) postParam.get(key + "FileName&");
                                builder.addBinaryBody(key, (InputStream) entry.getValue(), ContentType.DEFAULT_BINARY, fileName != null ? fileName : "FileName");
                            } else {
                                // Companion file-name entries are skipped so they are not also
                                // sent as text parts. Other values are cast to String.
                                if (!entry.getKey().endsWith("FileName&")) {
                                    builder.addTextBody(entry.getKey(), (String) entry.getValue(), ContentType.TEXT_PLAIN);
                                }
                            }
                        }
                        HttpEntity multipart = builder.build();
                        post.setEntity(multipart);
                    }
                }

            } else {
                StringEntity paramEntity = null;
                // An empty body string sends postParam serialized as JSON. The entity is encoded
                // as UTF-8 with a text/plain type, so callers set the Content-Type header
                // themselves.
                if (StringUtils.isEmpty(postBody)) {
                    paramEntity = new StringEntity(JSON.toJSONString(postParam), "UTF-8");
                } else {
                    paramEntity = new StringEntity(postBody, "UTF-8");
                }
                post.setEntity(paramEntity);
            }
        } catch (Exception e) {
            // Errors are logged and swallowed, so the caller still sends the request with whatever
            // entity was set, or none.
            logger.error("post set entity error,exp:", e);
        }
    }
}
