/*
 * Posts a JSON body to the URL and headers that SendLogConfig builds from the client id and
 * secret, and returns the raw response text from HttpClientUtils.postjson.
 */
package kd.bos.cloudplatformApi;

import java.io.IOException;
import java.util.Map;

import kd.bos.bundle.Resources;
import kd.bos.util.HttpClientUtils;

public class UserLogUtils {
    public static String sendLog(Integer client_id,String client_secret,String request_body){
        SendLogConfig config = new SendLogConfig();
        String url = config.getUrl(client_id,client_secret);
        Map<String, String> header = config.getHeader();
        String back_datas = null;
        try {
            back_datas = HttpClientUtils.postjson(url, header, request_body);
        } catch (IOException e) {
            // The IOException is replaced by a RuntimeException carrying only a localized message,
            // and the original cause is not attached.
            throw new RuntimeException(Resources.getString("bos-util", "UserLogUtils_0"));
        }
        return back_datas;
    }
}
