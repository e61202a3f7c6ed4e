/*
 * Answers metric queries posted as JSON: handle0 parses the body into a BaseQueryParameter, picks
 * the IMetricsData extension named by the requested metric and returns its chart data. Loading the
 * class starts the online session collector once, through the static block.
 */
package kd.bos.eye.api.dashboard.metrics;

import com.alibaba.dubbo.common.extension.ExtensionLoader;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

import kd.bos.eye.api.dashboard.metrics.query.sessions.OnlineSessionCollector;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.spi.BaseChartData;
import kd.bos.eye.spi.BaseQueryParameter;
import kd.bos.eye.spi.IMetricsData;
import kd.bos.eye.util.ApiResponse;
import kd.bos.eye.util.ExchangeVueUtils;
import kd.bos.util.JSONUtils;

public class QueryMetricsHandler extends AbstractHttpHandler {

    private IMetricsData iMetricsData;

    static {
        OnlineSessionCollector.start();
    }

    @Override
    protected void handle0( HttpExchange httpExchange) throws IOException {
        BaseQueryParameter parameter = ExchangeVueUtils.parseJsonFromPost(httpExchange, BaseQueryParameter.class);
        ApiResponse<Object> apiResponse = new ApiResponse<>();
        try {
            // The metric name selects a Dubbo SPI extension. A bad name, a null parameter or a
            // query failure lands in the catch, which still answers with code 0, an empty chart
            // and the error text in msg.
            this.iMetricsData = ExtensionLoader.getExtensionLoader(IMetricsData.class).getExtension(parameter.getMetrics());
            BaseChartData chartData = this.iMetricsData.query(parameter);
            apiResponse.setCode(0);
            apiResponse.setMsg("success");
            apiResponse.setData(chartData);
        } catch (Exception e) {
            apiResponse.setCode(0);
            apiResponse.setData(new BaseChartData());
            apiResponse.setMsg("query error:" + e.getMessage());
        }

        writeJson(JSONUtils.toString(apiResponse), httpExchange);
    }
}
