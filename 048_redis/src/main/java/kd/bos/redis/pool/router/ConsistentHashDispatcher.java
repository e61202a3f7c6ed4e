/*
 * Maps keys to server names on a hash ring. Each trimmed name gets 200 distinct ring points by
 * hashing name#vn1, name#vn2 and so on. A key goes to the owner of the first point at or above its
 * own hash, wrapping around to the lowest point.
 */
package kd.bos.redis.pool.router;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class ConsistentHashDispatcher implements kd.bos.redis.pool.router.Dispatcher {
    private static final String SPLIT = "#vn";

    /**
     * 真实列表
     */
    private List<String> realNodes;
    /**
     * 虚拟节点数量
     */
    private int virtualNum = 200;
    /**
     * 虚拟节点映射
     */
    private SortedMap<Integer, String> nodesMap = new TreeMap<>();
    /**
     * 真实节点与虚拟节点的映射
     */
    private Map<String, List<Integer>> realVirtualMapping = new HashMap<String, List<Integer>>();

    public ConsistentHashDispatcher(List<String> initialList) {
        // init
        this.realNodes = new ArrayList<>(initialList.size());
        for (String s : initialList)
            addNode(s.trim());
    }

    /**
     * 添加一个节点
     */
    private void addNode(String node) {
        realNodes.add(node);
        int count = 0;
        int index = 0;
        List<Integer> virtualList = new ArrayList<Integer>();
        // index keeps rising past 200 whenever a hash is already taken, whether by this node or an
        // earlier one. So each call adds exactly 200 points, and earlier nodes keep any clashing
        // points. A repeated name gets 200 more points from higher indices.
        while (count < virtualNum) {
            index += 1;
            String vNode = node + SPLIT + index;
            byte[] data = vNode.getBytes();
            int hashVal = hash(data);
            if (!nodesMap.containsKey(hashVal)) {
                nodesMap.put(hashVal, node);
                virtualList.add(hashVal);
                count += 1;
            }
        }
        realVirtualMapping.put(node, virtualList);
    }


    public String getNode(byte[] key) {
        int hashVal = hash(key);
        SortedMap<Integer, String> rangeMap = nodesMap.tailMap(hashVal);
        // If no point lies at or above the key's hash, the lookup wraps to the start of the ring.
        // With no nodes at all, firstKey throws NoSuchElementException.
        if (rangeMap.isEmpty()) {
            return nodesMap.get(nodesMap.firstKey());
        } else {
            return rangeMap.get(rangeMap.firstKey());
        }
    }

    @Override
    public List<String> getRealNodes() {
        return realNodes;
    }

    /**
     * 移除一个节点
     */
    private void removeNode(String node) {
        List<Integer> keys = realVirtualMapping.get(node);
        if (keys != null && !keys.isEmpty()) {
            keys.forEach((k) -> {
                String s = nodesMap.remove(k);
            });
        }
        realNodes.remove(node);
        realVirtualMapping.remove(node);
    }

    /**
     * Mixes each byte into a 32-bit value with multiply, shift and xor steps. Ring points and keys
     * use this same function, and negative results go through Math.abs.
     */
    private static int hash(byte[] data) {
        final int p = 16777619;
        int hash = (int) 2166136261L;
        for (int i = 0; i < data.length; i++) {
            hash = (hash ^ data[i]) * p;
            hash += hash << 13;
            hash ^= hash >> 7;
            hash += hash << 3;
            hash ^= hash >> 17;
            hash += hash << 5;
        }
        if (hash < 0)
            hash = Math.abs(hash);
        return hash;
    }

}
