/*
 * Routes a key by taking Arrays.hashCode of its bytes, dropping the sign and taking the remainder
 * by the node count. For the key {1} the hash is 31 + 1 = 32, so with three nodes it picks index
 * 2.
 */
package kd.bos.redis.pool.router;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

/**
 * 传统的固定节点模式
 * 即普通的GeneralHash 取模计算
 */
public class HashDispatcher implements Dispatcher {


    private List<String> realNodes;

    /**
     * 构造函数
     */
    public HashDispatcher(List<String> realNodes) {
        if (realNodes == null || realNodes.isEmpty())
            throw new KDException(BosErrorCode.jedisException, "HashDispatcher init error: The server list can not be empty");
        // Callers cannot change the list through this view, but it still reflects the list passed
        // in.
        this.realNodes = Collections.unmodifiableList(realNodes);
    }

    @Override
    public String getNode(byte[] key) {
        //hash取模
        int hashKey = Arrays.hashCode(key);
        if (hashKey < 0)
            hashKey = Math.abs(hashKey);
        int index = hashKey % (this.realNodes.size());
        return this.realNodes.get(index);
    }

    @Override
    public List<String> getRealNodes() {
        return realNodes;
    }
}
