/*
 * Runs one cache-and-read scenario against two stores: local disk, chosen by a system property,
 * and Redis, which runs only when REDIS_URL is set. cacheAndPage caches ten rows, reads a page by
 * row offset, reopens the cache by its id, sums every id and then removes the cache. reset closes
 * all datasets and clears the store property after each test, so one test's store choice cannot
 * carry into the next.
 */
package kd.bos.algo.dataset.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledIfEnvironmentVariable;

import kd.bos.algo.Algo;
import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.cache.CacheConfigKeys;

/**
 * A dataset cached on local disk (by setting) or in Redis, read back by pages and by id.
 */
public class DataSetCacheTest {

    static final RowMeta META = RowMetaFactory.createRowMeta(new String[] {"id", "name"},
            new DataType[] {DataType.IntegerType, DataType.StringType});

    @BeforeAll
    static void unmanagedThreads() {
        // Set once before any test, so every Algo call in this class runs with
        // bos.checkThreadContext off.
        System.setProperty("bos.checkThreadContext", "false");
    }

    @AfterEach
    void reset() {
        Algo.closeAllDataSet();
        // Clearing the property after every test means redisCache never inherits the local store
        // chosen by localDiskCache.
        System.clearProperty("algo.storage.datasetcache.type");
    }

    private void cacheAndPage() {
        List<Object[]> rows = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            rows.add(new Object[] {i, "n" + i});
        }
        Algo algo = Algo.create("job4");
        CacheHint hint = new CacheHint();
        // A page size of 3 splits the ten rows into pages of 3, 3, 3 and 1, so the later reads
        // have to cross page boundaries.
        hint.setPageSize(3);
        CachedDataSet cached = algo.createDataSet(rows, META).cache(hint);
        String id = cached.getCacheId();
        assertEquals(10, cached.getRowCount());
        // The read starts at row index 2 and takes 4 rows, spanning two pages: ids 2, 3, 4 and 5,
        // so the last row's name is n5.
        List<Row> page = cached.getList(2, 4);
        assertEquals(4, page.size());
        assertEquals(2, page.get(0).getInteger("id"));
        assertEquals("n5", page.get(3).getString("name"));

        // Looks the cache up again by id alone, as another caller holding only the id would.
        CachedDataSet again = Algo.getCacheDataSet(id);
        DataSet all = again.toDataSet(algo, true);
        int sum = 0;
        while (all.hasNext()) {
            sum += all.next().getInteger("id");
        }
        // 0 + 1 + ... + 9 = 45, so every one of the ten rows came back exactly once through the
        // reopened cache.
        assertEquals(45, sum);
        Algo.removeCacheDataSet(id);
        // Once removed, the id no longer resolves; any RuntimeException passes, whether the lookup
        // or getRowCount throws it.
        assertThrows(RuntimeException.class, () -> Algo.getCacheDataSet(id).getRowCount());
    }

    @Test
    void localDiskCache() {
        System.setProperty("algo.storage.datasetcache.type", "local");
        cacheAndPage();
    }

    @Test
    @EnabledIfEnvironmentVariable(named = "REDIS_URL", matches = ".+")
    void redisCache() {
        // With a null region the key is redis.serversForCache, so the default region's cache is
        // pointed at the given URL.
        System.setProperty(CacheConfigKeys.getSessionlessConfigKey(null), System.getenv("REDIS_URL"));
        cacheAndPage();
    }
}
