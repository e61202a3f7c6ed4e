/*
 * Two-level concurrent map from a row key to a map of column keys to values. Every access goes
 * through getOrCreate, which makes an empty row on first use. The backing map is static, so all
 * ConcurrentTable objects share the same rows whatever their type parameters.
 */
package com.alibaba.dubbo.remoting.exchange.support;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class ConcurrentTable<R, C, V> {

    /**
     * Static and untyped, so rows written through one instance are visible to every other
     * instance.
     */
    private static Map<Object,Map<Object,Object>> processingRequest = new ConcurrentHashMap<Object,Map<Object,Object>>();
    public void put(R rowKey, C columnKey,V value){
        getOrCreate(rowKey).put(columnKey, value);
    }

    public void remove(R rowKey,C columnKey) {
        getOrCreate(rowKey).remove(columnKey);
    }

    public Map<C, V> row(R rowKey){
        return getOrCreate(rowKey);
    }

    /**
     * Sums entry counts over all rows; under concurrent writes the total is a moment-to-moment
     * estimate, not a snapshot.
     */
    public int size(){
        AtomicInteger size = new AtomicInteger(0);
        processingRequest.forEach((k,v)->{
            if(v!=null){
                size.addAndGet(v.size());
            }
        });
        return size.get();
    }

    /**
     * Double-checked creation: the unlocked get serves the common case, and the second get under
     * the lock stops two threads from each installing a row and losing the other's entries.
     */
    @SuppressWarnings("unchecked")
    private Map<C, V> getOrCreate(R rowKey){
        Map<C, V> m = (Map<C, V>) processingRequest.get(rowKey);
        if(m==null){
            synchronized (processingRequest){
                m = (Map<C, V>) processingRequest.get(rowKey);
                if(m==null){
                    m = new ConcurrentHashMap<C, V>();
                    processingRequest.put(rowKey, (Map<Object, Object>) m);
                }
            }
        }
        return m;
    }
}
