package kd.bos.redis.pool.router;

import java.util.List;

/**
 * 路由分发接口
 * 在给定key的情况下获取真实的Redis(JedisPool)节点(URL地址)
 */
public interface Dispatcher {

    /**
     * 获取指定key路由的节点
     */
    String getNode(byte[] key);

    /**
     * 获取实际路由节点
     */
    List<String> getRealNodes();


}
