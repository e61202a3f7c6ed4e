/*
 * Reads the Elasticsearch major version from the server's root endpoint and keeps each successful
 * answer per scheme, host and port, so later calls for the same server skip the request. A
 * short-lived RestClient is built from the same config as the high-level client, used for one GET
 * and closed by try-with-resources.
 */
package kd.bos.government.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.util.EntityUtils;
import org.elasticsearch.client.Request;
import org.elasticsearch.client.Response;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestClientBuilder;

import com.alibaba.fastjson.JSON;

import kd.bos.government.storage.impl.elasticsearch.client.ElasticsearchConfig;
import kd.bos.government.storage.impl.elasticsearch.client.HighLevelAccessClient;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * es服务端信息
 */
public class ElasticSearchUtil {

    private static final Log logger = LogFactory.getLog(ElasticSearchUtil.class);

    /**
     * 大版本号, 按地址缓存; 读取失败不缓存
     */
    private static final Map<String, Integer> versions = new ConcurrentHashMap<>(2);

    /**
     * es的大版本号(GET / 的 version.number), 读取失败时按当前客户端的版本7
     */
    public static int getVersion(ElasticsearchConfig config) {
        String key = config.getSchema() + "://" + config.getIp() + ":" + config.getPort();
        Integer version = versions.get(key);
        if (version != null) {
            return version;
        }
        RestClientBuilder builder = HighLevelAccessClient.restClientBuilder(config);
        try (RestClient client = builder.build()) {
            Response response = client.performRequest(new Request("GET", "/"));
            String number = JSON.parseObject(EntityUtils.toString(response.getEntity()))
                    .getJSONObject("version").getString("number");
            // A number such as "7.10.2" gives 7; a number without a dot makes indexOf return -1,
            // so substring throws and the catch below returns the fallback without caching
            // anything.
            version = Integer.parseInt(number.substring(0, number.indexOf('.')));
            versions.put(key, version);
            return version;
        } catch (Exception e) {
            logger.warn("get elasticsearch version error: " + key, e);
            return 7;
        }
    }
}
