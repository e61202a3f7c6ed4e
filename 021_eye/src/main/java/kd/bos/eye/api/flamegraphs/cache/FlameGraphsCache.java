/*
 * Keeps each flame-graph run's progress and result in a distributed cache for one hour, under the
 * run's id. Status and message are stored as a two-field map under the id. The rendered HTML goes
 * to a temp-file cache, and its URL is stored as another field of the same id entry.
 * getInputStream reads that URL and opens the file, and remove clears the file and the entry
 * together.
 */
package kd.bos.eye.api.flamegraphs.cache;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.cache.TempFileCache;
import kd.bos.eye.api.flamegraphs.FlameGraphsMsg;
import kd.bos.eye.api.flamegraphs.Status;
import kd.bos.util.StringUtils;

/**
 * 火焰图结果缓存
 */
public class FlameGraphsCache {

    private static final String STATUS_KEY = "status";

    private static final String MSG_KEY = "msg";

    private static final String FILE_URL_KEY = "tmpFileUrl";

    /**
     * 60 * 60 = 3600 seconds, one hour, used both for the status entry and for the temp HTML file.
     */
    private static final int TIMEOUT_SECONDS = 60 * 60;

    private static DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();
    private static TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();

    /**
     * 缓存火焰图状态信息
     */
    public static void cacheMsg(String id, FlameGraphsMsg flameGraphsMsg) {
        Map<String, String> map = new HashMap<String, String>(2);
        // The status is stored as the enum's toString text and read back through
        // Status.getValueOf, so those two must stay consistent.
        map.put(STATUS_KEY, flameGraphsMsg.getStatus()
                                          .toString());
        map.put(MSG_KEY, flameGraphsMsg.getMsg());
        cache.put(id, map, TIMEOUT_SECONDS);
    }

    /**
     * 获取火焰图状态
     */
    public static FlameGraphsMsg getMsg(String id) {
        Map<String, String> map = cache.getAll(id);
        // Returns null when nothing is cached under the id.
        if (map == null) {
            return null;
        }
        return new FlameGraphsMsg(Status.getValueOf(map.get(STATUS_KEY)), map.get(MSG_KEY));
    }

    /**
     * 缓存火焰图inputStream
     */
    public static String cacheInputStream(String id, InputStream inputStream) {
        // The file is named id + ".html" and gets the same one-hour timeout as the status entry.
        String tmpFileUrl = tempFileCache.saveAsUrl(id + ".html", inputStream, TIMEOUT_SECONDS);
        // The URL is written as a field of the same id entry that holds status and msg, so
        // remove(id) clears it along with the status.
        cache.put(id, FILE_URL_KEY, tmpFileUrl);
        return tmpFileUrl;
    }

    /**
     * 获取火焰图inputStream
     */
    public static InputStream getInputStream(String id) {
        String tmpFileUrl = cache.get(id, FILE_URL_KEY);
        if (StringUtils.isEmpty(tmpFileUrl)) {
            return null;
        }
        return tempFileCache.getInputStream(tmpFileUrl);
    }

    /**
     * 删除火焰图结果
     */
    public static void remove(String id) {
        String tmpFileUrl = cache.get(id, FILE_URL_KEY);
        // The temp file is removed first because its URL is only reachable through the id entry,
        // which the next line deletes.
        if (StringUtils.isNotEmpty(tmpFileUrl)) {
            tempFileCache.remove(tmpFileUrl);
        }

        cache.remove(id);
    }
}
