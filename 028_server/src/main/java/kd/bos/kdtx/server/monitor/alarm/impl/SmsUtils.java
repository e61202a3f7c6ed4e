/*
 * Sends one SMS by posting a UTF-8 URL-encoded form to an HTTP endpoint. The endpoint address,
 * client credentials, template code, signature and country code all come from the supplied config
 * map. The single static method builds the form, routes it through a proxy when one is configured,
 * executes the request, and throws on any status other than 200.
 */
package kd.bos.kdtx.server.monitor.alarm.impl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bundle.Resources;
import kd.bos.util.StringUtils;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;

/**
 * 发送短信工具类
 */

public class SmsUtils {

    /**
     * Connect timeout in milliseconds, set on the client's default request config.
     */
    public static final int CONNECT_TIMEOUT = 3000;
    /**
     * Socket read timeout in milliseconds; a reply slower than this makes the client's execute
     * call fail with an IOException.
     */
    public static final int READ_TIMEOUT = 5000;

    /**
     * Returns silently when the number is empty or shorter than 11 characters, so a 10-character
     * number is dropped without any error. smsConfig must be non-null because it is read
     * unconditionally.
     */
    public static void sendSmsMessage(String phone,String message,Map<String,String> smsConfig) throws IOException{
        if(StringUtils.isEmpty(phone) || phone.length()<11){
            return;
        }
        // A missing config key yields null here; for the form fields built below, a null is later
        // sent as an empty value.
        String smsApiUrl = smsConfig.get("apiUrl");
        String clientID = smsConfig.get("clientID");
        String clientSecret = smsConfig.get("clientPwd");
        String smsCode = smsConfig.get("smsCode");
        String signature = smsConfig.get("signature");
        String countryCode = smsConfig.get("countryCode");

        // The keys are the form field names the endpoint receives; a HashMap gives the encoded
        // fields no fixed order.
        Map<String,String> params = new HashMap<String,String>();
        params.put("client_id", clientID);
        params.put("client_secret", clientSecret);
        params.put("phone", phone);
        params.put("smscode", smsCode);
        params.put("content", message);
        params.put("signature", signature);
        params.put("country_code", countryCode);

        String encoding = "UTF-8";

        RequestConfig config =  RequestConfig.custom().setConnectTimeout(CONNECT_TIMEOUT).
        setSocketTimeout(READ_TIMEOUT).build();
        CloseableHttpClient httpclient = HttpClients.custom().setDefaultRequestConfig(config).build();
        HttpPost httpPost = new HttpPost(smsApiUrl);

        // 创建参数队列
        List<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>(10);
        for (Map.Entry<String, String> entry : params.entrySet()) {
            String name = entry.getKey();
            String value = entry.getValue();
            // Null values become empty strings so every field is still sent as name= with an empty
            // value.
            if (value == null) {
                value = "";
            }

            BasicNameValuePair nameValuePair = new BasicNameValuePair(name, value);
            list.add(nameValuePair);
        }
        UrlEncodedFormEntity entity = new UrlEncodedFormEntity(list, encoding);

        httpPost.setEntity(entity);
        // 设置代理
        String proxyHost = smsConfig.get("proxyHost");
        // A proxy is used only when a host is set and the port string is numeric; otherwise the
        // request goes out directly.
        if (StringUtils.isNotEmpty(proxyHost)) {
            String proxyPort = smsConfig.get("proxyPort");
            if (StringUtils.isNumericString(proxyPort)) {
                String proxyScheme = smsConfig.get("proxyScheme");
                // When proxyScheme is missing, HttpHost falls back to http.
                HttpHost proxyHttpHost = new HttpHost(proxyHost, Integer.parseInt(proxyPort), proxyScheme);
                RequestConfig requestConfig = RequestConfig.custom().setProxy(proxyHttpHost).build();
                httpPost.setConfig(requestConfig);
            }
        }

        HttpResponse response = httpclient.execute(httpPost);
        // Only exactly 200 counts as success, so 201 or 204 also throw. The exception message is
        // the localized send-failure text followed by the response's string form.
        if (response.getStatusLine().getStatusCode() != 200) {
            throw new RuntimeException(Resources.get("bos-util","SmsUtil_0","send sms fail") + "：" + response.toString()); // send sms fail
        }
    }

}
