/*
 * Reports the status of the data sources as JSON. It merges two sources into one response: the
 * status dump from DataSourceFactory and the key/value table from the data-source MXBean. In both
 * parts, maps are flattened into lists of KeyValueEntity before serialization, and the shared
 * mapper drops empty values.
 */
package kd.bos.eye.api.datasource;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.management.openmbean.CompositeData;
import javax.management.openmbean.TabularData;

import kd.bos.db.datasource.DataSourceFactory;
import kd.bos.db.datasource.DataSourceMXBeanImpl;
import kd.bos.eye.api.common.entity.KeyValueEntity;
import kd.bos.eye.httpserver.AbstractHttpHandler;

public class DataSourceApiHandler extends AbstractHttpHandler {
    /**
     * NON_EMPTY drops null values as well as empty strings, collections and maps from the output;
     * for example, an MXBean table with no rows produces no dataSourceMXBean key at all.
     */
    private static final ObjectMapper MAPPER= new ObjectMapper();
    static{
        MAPPER.setSerializationInclusion(JsonInclude.Include.NON_EMPTY);
    }

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        Map response = new HashMap<>();
        Map dataMap = new HashMap<>();
        Map<String, Object> dataSourceMap = DataSourceFactory.dumpStatusMap(true);
        // The cast assumes the dump stores appDataSources as a map. The response gets its
        // dataSource key only when this entry is present.
        Map<String, Object> appDataSourceMap = (Map<String, Object>) dataSourceMap.get("appDataSources");
        if(appDataSourceMap != null){
            List<KeyValueEntity> keyValueEntityList = new ArrayList<>(20);
            Iterator<Map.Entry<String, Object>> iterator = appDataSourceMap.entrySet().iterator();
            while(iterator.hasNext()){
                Map.Entry<String, Object> next = iterator.next();
                keyValueEntityList.add(new KeyValueEntity(next.getKey(), next.getValue()));
            }
            // This overwrites the map entry inside the dump itself, so the serialized dataSource
            // holds one KeyValueEntity per app data source instead of a JSON object.
            dataSourceMap.put("appDataSources",keyValueEntityList);
            dataMap.put("dataSource", dataSourceMap);
        }
        TabularData tabularData = DataSourceMXBeanImpl.get().getDataSourceTabularData();
        Map<String, String> dataSourceMxBeanInfoMap = tabularDataToMap(tabularData);
        // tabularDataToMap always returns a map, possibly empty, so this branch is always taken.
        if(dataSourceMxBeanInfoMap != null){
            List<KeyValueEntity> keyValueEntityList = new ArrayList<>(20);
            Iterator<Map.Entry<String, String>> iterator = dataSourceMxBeanInfoMap.entrySet().iterator();
            while(iterator.hasNext()){
                Map.Entry<String, String> next = iterator.next();
                keyValueEntityList.add(new KeyValueEntity(next.getKey(), next.getValue()));
            }
            dataMap.put("dataSourceMXBean", keyValueEntityList);
        }

        response.put("code", 0);
        response.put("data", dataMap);
        response.put("msg", "success");
        String str = MAPPER.writeValueAsString(response);
        writeJson(str, exchange);
    }

    /**
     * Reads each row's "key" and "value" items, which must be Strings or the cast fails. A
     * repeated key keeps its last value, and the HashMap does not keep the row order.
     */
    public Map<String, String> tabularDataToMap(TabularData tabularData) {
        Map<String, String> map = new HashMap<>(16);
        for (Object x : tabularData.values()) {
            CompositeData cd = (CompositeData)x;
            map.put((String)cd.get("key"), (String)cd.get("value"));
        }
        return map;
    }

}
