/*
 * Keeps a list of registered cache and expiry-map pairs. A single background Timer thread removes
 * each cache entry whose deadline, in epoch milliseconds, has passed. Callers register a pair once
 * and keep writing deadlines into the map, which the timer thread reads concurrently.
 */
package kd.bos.fake.redis.ehcache;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import org.ehcache.Cache;

public class JedisFakeEhcacheTimeExpirer {
    // periodically evicts cache keys whose expiry time has passed
    static{
        Timer timer = new Timer("jedisFakeEhcacheTimerExpier");
        // The first sweep runs 10 seconds after class initialisation and then every 30 seconds, so
        // a key can outlive its deadline by up to about 30 seconds.
        timer.schedule(new TimerTask(){
            @Override
            public void run() {
                entrys.forEach(entry->{
                    // Expired keys are collected first and removed from the map only after its
                    // forEach ends, so the map is not changed while it is being iterated.
                    Set<ByteWrap> removeset = new HashSet<>();
                    entry.map.forEach((k,v)->{
                        if(System.currentTimeMillis()>v){
                            entry.cache.remove(k);
                            removeset.add(k);
                        }
                    });

                    removeset.forEach(k->entry.map.remove(k));
                });
            }

        }, 10000,30000);
    }
    /**
     * This field is initialised after the static block in text order. The timer task first reads
     * it 10 seconds later, by which time it is set.
     */
    private static List<Entry> entrys = new CopyOnWriteArrayList<>();
    /**
     * Map values are absolute deadlines compared with System.currentTimeMillis. Nothing here
     * removes a registered pair, so it stays swept for the life of the process.
     */
    public static void registerEntry(Cache<ByteWrap, Object> cache, Map<ByteWrap, Long> map){
        entrys.add(new Entry(cache,map));
    }

    static class Entry{
        private Cache<ByteWrap, Object> cache;
        private  Map<ByteWrap, Long> map;
        Entry(Cache<ByteWrap, Object> cache, Map<ByteWrap, Long> map){
            this.cache = cache;
            this.map = map;
        }
    }
}
