/*
 * Posts a JSON body over HttpURLConnection to the address built by SendLogConfig.getUrl and sends
 * a token from Auth.getToken as a header. It parses the JSON reply into errcode, description and
 * data, rebuilds that as an ApiResult, and returns the ApiResult serialized back to a JSON string.
 */
package kd.bos.cloudplatformApi;

import com.google.common.base.Charsets;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import kd.bos.util.JSONUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserLog {
    private static final Logger LOGGER = LoggerFactory.getLogger(UserLog.class);

    public String UserBehaviorLog(int client_id,String client_secret ,String Request_body) throws IOException {
        URL url27 = new URL(new SendLogConfig().getUrl(client_id, client_secret));
        HttpURLConnection conn = (HttpURLConnection) url27.openConnection();
        //提交模式
        conn.setDoOutput(true);
        conn.setDoInput(true);
        //POST请求
        conn.setRequestMethod("POST");
//设置请求头信息
        conn.setRequestProperty("Connection", "Keep-Alive");
        conn.setRequestProperty("Charset", "UTF-8");
        //设置 Host
        conn.setRequestProperty("Host", "gateway.vendor.example");
        //设置类型 JSON
        conn.setRequestProperty("content-Type", "application/json");
        conn.setRequestProperty("Cache-Control", "no-cache");
        conn.setRequestProperty("Postman-Token", Auth.getToken());
        //连接
        conn.connect();
        byte[] back_data = null;
        // A failure while writing the body is only logged, so the method still goes on to read the
        // response.
        try (
                OutputStream out = conn.getOutputStream();){
            out.write(Request_body.toString().getBytes(Charsets.UTF_8));
        }catch(IOException e){
            LOGGER.error(e.getMessage());
        }
        // HttpURLConnection.getInputStream throws an IOException for an error status such as 404
        // or 500, and that exception propagates to the caller.
        try(InputStream in = conn.getInputStream();) {
            back_data = in.readAllBytes();
            // The reply bytes are decoded with the platform default charset, not the UTF-8 used
            // for the request.
            String back_datas = new String(back_data);
            Map<String, Object> res = JSONUtils.cast(back_datas, Map.class);
            // errcode must deserialize as an Integer, otherwise the cast throws
            // ClassCastException. A missing key gives null.
            Integer errcode = (Integer) res.get("errcode");
            String description = (String) res.get("description");
            Map<String, Object> data =  (Map) res.get("data");
            ApiResult result = new ApiResult(errcode,description,data);
            String result_json = JSONUtils.toString(result);
            return result_json;
        }finally{
            // The connection is released in finally, whether parsing succeeded or threw.
            conn.disconnect();
        }
    }
}
