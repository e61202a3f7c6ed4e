/*
 * Turns governance records into Elasticsearch insert requests and hands them to StorageService,
 * which does the actual writing. The concrete type of each object picks an index prefix. The
 * current day in yyyy-MM-dd form is appended to that prefix, so data rolls into one index per day.
 * The cluster version decides whether a request carries the "doc" mapping type (version 6 or
 * lower) or none. Extension objects name their own prefix, and each such prefix is remembered in a
 * static set that other code can read through getExtendIndexPreSet.
 */
package kd.bos.government.reporter;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.armor.transport.command.vo.NodeVo;
import kd.bos.govern.ExtensionGovernPoJo;
import kd.bos.govern.GovernPoJo;
import kd.bos.govern.StorageReporter;
import kd.bos.government.Constant;
import kd.bos.government.StorageType;
import kd.bos.government.storage.StorageRequest;
import kd.bos.government.storage.StorageService;
import kd.bos.government.storage.impl.elasticsearch.ElasticsearchInsertStorageRequest;
import kd.bos.government.storage.impl.elasticsearch.client.ElasticsearchConfig;
import kd.bos.government.util.ElasticSearchUtil;
import kd.bos.metric.reporter.elasticsearch.MetricsPoJo;
import kd.bos.trace.reporter.apicall.APICallData;
import kd.bos.trace.reporter.sword.SwordSpan;
import kd.bos.trace.reporter.topology.TopologyData;
import kd.bos.trace.reporter.topology.TopologyServiceData;

import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ESReporter implements StorageReporter {
    private static final Logger logger = LoggerFactory.getLogger(ESReporter.class);

    /**
     * Mapping type name sent only to clusters at version 6 or below; version 7 and up gets null
     * instead.
     */
    private static final String TYPE = "doc";

    private static final ElasticsearchConfig elasticsearchConfig = new ElasticsearchConfig();

    /**
     * Holds each distinct extension prefix that has been reported, with duplicates collapsing;
     * nothing in this class removes entries.
     */
    private static final Set<String> extendIndexPreSet = new HashSet<>(2);

    /**
     * The first matching instanceof branch wins, so an object that matches several checks gets the
     * earlier prefix. Unsupported types are logged and dropped without queuing any request.
     */
    @Override
    public void reporter(GovernPoJo object) {
        String index;
        if (object instanceof TopologyServiceData) {
            index = formatIndex(Constant.TOPOLOGY_SERVICE_PRE);
        } else if (object instanceof TopologyData) {
            index = formatIndex(Constant.TOPOLOGY_PRE);
        } else if (object instanceof APICallData) {
            index = formatIndex(Constant.API_CALL_DATA);
        } else if (object instanceof NodeVo) {
            index = formatIndex(Constant.ARMOR_LINK_DATA);
        } else if (object instanceof SwordSpan) {
            // The span prefix is read from the trace.sword.es.index system property on every call,
            // so changing the property switches the target index; without it the built-in constant
            // is used.
            String indexPre = System.getProperty("trace.sword.es.index", Constant.SWORD_SPAN_DATA);
            index = formatIndex(indexPre);
        } else if (object instanceof MetricsPoJo) {
            index = formatIndex(Constant.METRIC_INDEX_PRE);
        } else if (object instanceof ExtensionGovernPoJo) {
            String indexPre = ((ExtensionGovernPoJo) object).getIndexPrefix();
            // The prefix is recorded before the request is queued, so it appears in
            // getExtendIndexPreSet even if the storage step afterwards fails.
            extendIndexPreSet.add(indexPre);
            index = formatIndex(indexPre);
        } else {
            logger.warn("no support bean type");
            return;
        }
        // The version is looked up per object here. For example, version 6 gives type "doc" and
        // version 7 gives null.
        StorageService.addRequest(StorageType.ELASTICSEARCH, Collections.singletonList(new ElasticsearchInsertStorageRequest(index,
                ElasticSearchUtil.getVersion(elasticsearchConfig) <= 6 ? TYPE : null).source(object.data2map())));
    }

    /**
     * The batch form fetches the date and cluster version once and shares them, so every request
     * from one call lands in the same day's index even if the loop crosses midnight. Unsupported
     * objects are skipped with a warning while the rest still go through. An empty array queues an
     * empty list.
     */
    @Override
    public void reporter(GovernPoJo... objects) {
        List<StorageRequest> storageRequestList = new ArrayList<>(objects.length);
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String format = dateFormat.format(new Date());
        int version = ElasticSearchUtil.getVersion(elasticsearchConfig);
        for (GovernPoJo obj : objects) {
            ElasticsearchInsertStorageRequest request;
            if (obj instanceof TopologyServiceData) {
                request = new ElasticsearchInsertStorageRequest(Constant.TOPOLOGY_SERVICE_PRE + format,
                        version <= 6 ? TYPE : null).source(obj.data2map());
            } else if (obj instanceof TopologyData) {
                request = new ElasticsearchInsertStorageRequest(Constant.TOPOLOGY_PRE + format,
                        version <= 6 ? TYPE : null).source(obj.data2map());
            } else if (obj instanceof APICallData) {
                request = new ElasticsearchInsertStorageRequest(Constant.API_CALL_DATA + format,
                        version <= 6 ? TYPE : null).source(obj.data2map());
            } else if (obj instanceof NodeVo) {
                request = new ElasticsearchInsertStorageRequest(Constant.ARMOR_LINK_DATA + format,
                        version <= 6 ? TYPE : null).source(obj.data2map());
            } else if (obj instanceof SwordSpan) {
                String indexPre = System.getProperty("trace.sword.es.index", Constant.SWORD_SPAN_DATA);
                request = new ElasticsearchInsertStorageRequest(indexPre + format,
                        version <= 6 ? TYPE : null).source(obj.data2map());
            } else if (obj instanceof MetricsPoJo) {
               request = new ElasticsearchInsertStorageRequest(Constant.METRIC_INDEX_PRE + format,
                        version <= 6 ? TYPE : null).source(obj.data2map());
            } else if (obj instanceof ExtensionGovernPoJo) {
                String indexPre = ((ExtensionGovernPoJo) obj).getIndexPrefix();
                extendIndexPreSet.add(indexPre);
                request = new ElasticsearchInsertStorageRequest(indexPre + format,
                        version <= 6 ? TYPE : null).source(obj.data2map());
            } else {
                logger.warn("no support bean type");
                continue;
            }
            storageRequestList.add(request);
        }
        StorageService.addRequest(StorageType.ELASTICSEARCH, storageRequestList);
    }

    /**
     * A new formatter is created on each call, which keeps SimpleDateFormat's mutable state from
     * being shared between threads.
     */
    private String formatIndex(String index) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        return index + dateFormat.format(new Date());
    }

    /**
     * Writes each map entry as a field of one JSON object, in the map's iteration order. An empty
     * map yields an empty object, and an IOException from the builder reaches the caller.
     */
    protected XContentBuilder map2builder(Map<String, Object> objectMap) throws IOException {
        XContentBuilder builder = XContentFactory.jsonBuilder().startObject();
        Iterator<Map.Entry<String, Object>> iterator = objectMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Object> next = iterator.next();
            builder.field(next.getKey(), next.getValue());
        }
        builder.endObject();
        return builder;
    }

    /**
     * Returns a read-only view, so callers see prefixes added later but cannot change the set.
     */
    public static Set<String> getExtendIndexPreSet(){
        return Collections.unmodifiableSet(extendIndexPreSet);
    }

}
