package kd.bos.eye.api.config.service;

import com.sun.net.httpserver.HttpExchange;

import kd.bos.eye.api.config.UnifiedConfigHandler;

/**
 * 保存进行hook的监听接口
 */
public interface UnifiedConfigHookService {

    /**
     * 保存之前执行方法
     *
     * @param key 保存的key
     * @param param 保存参数
     * @param exchange 请求对象
     * @return 返回需要保存的值
     */
    default String beforeSave(String key, UnifiedConfigHandler.ConfigParam param, HttpExchange exchange)
            throws Exception {
        // Without an override this returns an empty string, not anything taken from the key, the
        // param or the exchange.
        return "";
    }

    /**
     * 保存之后执行
     *
     * @param key 保存的key
     * @param param 保存参数
     * @param exchange 请求对象
     */
    void afterSave(String key, UnifiedConfigHandler.ConfigParam param, HttpExchange exchange) throws Exception;
}
