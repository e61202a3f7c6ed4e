/*
 * Serves the contents of the classpath resource metrics.json as the data of a success response;
 * handle0 reads and parses the file again on every request, with no caching.
 */
package kd.bos.eye.api.dashboard.metrics;

import com.alibaba.fastjson.JSONArray;
import com.sun.net.httpserver.HttpExchange;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Objects;

import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.JSONUtils;

public class MetricsConfigHandler extends AbstractHttpHandler {

    private static Log logger = LogFactory.getLog(MetricsConfigHandler.class);

    @Override
    protected void handle0( HttpExchange httpExchange) throws IOException {
        ApiResponse<Object> apiResponse = new ApiResponse<>();
        apiResponse.setCode(0);
        apiResponse.setMsg("success");
        apiResponse.setData(parseConfigJson());

        writeJson(JSONUtils.toString(apiResponse), httpExchange);
    }

    /**
     * Joins the file's lines and parses them as a JSON array. An IOException is logged and
     * whatever was read so far is parsed, while a missing resource makes requireNonNull throw a
     * NullPointerException, which the IOException catch does not take, so it propagates out of
     * handle0.
     */
    private JSONArray parseConfigJson() {
        StringBuilder json = new StringBuilder();
        try (InputStream resourceAsStream = Thread.currentThread().getContextClassLoader().getResourceAsStream("metrics.json");
             InputStreamReader inputStreamReader = new InputStreamReader(Objects.requireNonNull(resourceAsStream));
             BufferedReader reader = new BufferedReader(inputStreamReader)) {

            String line;
            while ((line = reader.readLine()) != null) {
                json.append(line);
            }
        } catch (IOException ioe) {
            logger.error(ioe);
        }

        return JSONArray.parseArray(json.toString());
    }
}
