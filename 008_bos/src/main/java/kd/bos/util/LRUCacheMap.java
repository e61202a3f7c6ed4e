package kd.bos.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A size-bounded map that evicts its least recently accessed entry. It is an access-ordered
 * LinkedHashMap, so get as well as put counts as a use.
 */
public class LRUCacheMap<K, V> extends LinkedHashMap<K, V> {
    private static final long serialVersionUID = 3126734408279148318L;
    private int cacheSize;
    /**
     * Stored only so the getter can report it; the default is 0.5.
     */
    private float loadFactor;

    public LRUCacheMap(int cacheSize) {
        this(cacheSize, 0.5f);
    }

    public LRUCacheMap(int cacheSize, float loadFactor) {
        super(cacheSize, loadFactor, true);
        this.cacheSize = cacheSize;
        this.loadFactor = loadFactor;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        return this.size() > cacheSize;
    }

    public int getCacheSize() {
        return cacheSize;
    }

    /**
     * Lowering the limit does not shrink the map at once. Each later insert still removes only one
     * eldest entry, so the map never drops below its current size.
     */
    public void setCacheSize(int cacheSize) {
        this.cacheSize = cacheSize;
    }

    public float getLoadFactor() {
        return loadFactor;
    }
}
