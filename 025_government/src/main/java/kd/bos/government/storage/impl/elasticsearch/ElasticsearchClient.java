/*
 * Declares the operations an Elasticsearch-backed store needs: writing storage requests
 * synchronously or asynchronously, deleting old data, and the topology, API, trace and metric
 * queries. Its static helper getIndices turns a date range into one index name per calendar day,
 * which lets queries search only the daily indices that cover the range.
 */
package kd.bos.government.storage.impl.elasticsearch;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.government.Constant;
import kd.bos.government.storage.StorageRequest;

public interface ElasticsearchClient {
    void execute(List<StorageRequest> storageRequests);

    void asyncExecute(List<StorageRequest> storageRequests);

    List<Map<String, Object>> queryTopology(Date fromDate, Date toDate, String nodeType);

    List<Map<String, Object>> queryServiceInstTopology(Date fromDate, Date toDate, String nodeType);

    void clearHistoryData(int days);

    Map<String, Map<String, Object>> apiCallStats(Date fromDate, Date toDate, String apiName, String apiType);

    List<Map<String, Object>> apiCallDetail(Date fromDate, Date toDate, String apiName);

    Map<String, Map<String, Object>> queryArmorLinkData(Map<String, Object> param);

    Map<String, Object> traceList(Date fromDate, Date toDate, Map<String, String> param);

    JSONObject queryMetrics(Map<String, Object> params);

    JSONObject queryTopo(Date fromDate,Date toDate, String type, String name, String ip);

    JSONObject queryTopoServiceInstances(Date fromDate,Date toDate, String type, String name, String ip);

    JSONObject queryInvokeDetail(Date fromDate,Date toDate, String apiName, String type,String consumer,int page,int size,String sort);

    JSONObject queryApiInvoker(Date fromDate, Date toDate, String apiName, String type,String method);

    JSONObject queryComponentTopo(Date fromDate, Date toDate, String componentName, String componentType,String consumer);

    JSONObject queryComponentInvoker(Date fromDate, Date toDate, String componentName, String componentType, String method,String consumer);

    /**
     * Builds prefix plus yyyy-MM-dd for each day from the start date's day through the end date's
     * day. Example: a start at 10:00 on day D and an end at 08:00 on day D+2 give the prefix plus
     * D, D+1 and D+2. If the start is after the end, only the end day's name is returned.
     */
    static String[] getIndices(Date sdate, Date edate, String indexPre) {
        Set<String> indexs = new TreeSet<>();
        try {
            // SimpleDateFormat is not thread-safe, so a new one is made on each call instead of a
            // shared one.
            SimpleDateFormat outformat = new SimpleDateFormat("yyyy-MM-dd");
            Calendar sCalendar = Calendar.getInstance();
            sCalendar.setTime(sdate);
            int year = sCalendar.get(Calendar.YEAR);
            int month = sCalendar.get(Calendar.MONTH);
            int day = sCalendar.get(Calendar.DATE);
            // Keeps the date but sets hour, minute and second to zero, so the loop steps whole
            // days regardless of the time of day in the arguments.
            sCalendar.set(year, month, day, 0, 0, 0);
            Calendar eCalendar = Calendar.getInstance();
            eCalendar.setTime(edate);
            year = eCalendar.get(Calendar.YEAR);
            month = eCalendar.get(Calendar.MONTH);
            day = eCalendar.get(Calendar.DATE);
            eCalendar.set(year, month, day, 0, 0, 0);
            // Adds every day before the end day; the end day itself is added after the loop.
            while (sCalendar.before(eCalendar)) {
                indexs.add(indexPre + outformat.format(sCalendar.getTime()));
                sCalendar.add(Calendar.DAY_OF_YEAR, 1);
            }
            // If the loop already added the end day, the TreeSet drops the duplicate.
            indexs.add(indexPre + outformat.format(eCalendar.getTime()));
            // The TreeSet orders names alphabetically, which is chronological for one prefix. The
            // cap therefore keeps the latest SEARCH_RANGE_MAX days and drops the earliest.
            if (indexs.size() > Constant.SEARCH_RANGE_MAX) {
                indexs = ImmutableSet.copyOf(Iterables.skip(indexs, indexs.size() - Constant.SEARCH_RANGE_MAX));
            }
        } catch (Exception e) {
        }
        // If any step throws, the names gathered before the exception are returned, and the array
        // may be empty.
        return indexs.toArray(new String[]{});
    }
}
