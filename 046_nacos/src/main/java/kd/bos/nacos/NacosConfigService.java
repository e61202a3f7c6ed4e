package kd.bos.nacos;

import com.alibaba.nacos.api.config.ConfigService;
import com.alibaba.nacos.api.config.ConfigType;
import com.alibaba.nacos.api.config.listener.Listener;
import com.alibaba.nacos.api.exception.NacosException;

/**
 * config操作封装
 */
public interface NacosConfigService extends ConfigService {

    /**
     * 获取配置.
     *
     * @param dataId    配置
     * @param group     分组
     * @return String
     * @throws NacosException NacosException
     */
    String getConfig(String dataId,String group) throws NacosException;

    /**
     * Timeout variant is not supported; always returns null.
     */
    default String getConfig(String dataId,String group,long timeoutMs)  {
        // Callers passing a timeout get null without any lookup, the same result as a missing
        // dataId. Reads must use the two-argument overload. This overload declares no
        // NacosException.
        return null;
    }

    /**
     * 添加监听.
     *
     * @param dataId   配置
     * @param group    分组
     * @param listener 监听
     * @return String
     * @throws NacosException NacosException
     */
    String getConfigAndSignListener(String dataId, String group, Listener listener) throws NacosException;

    /**
     * Timeout variant is not supported; always returns null.
     */
    default String getConfigAndSignListener(String dataId, String group, long timeoutMs,Listener listener)  {
        // The listener is ignored and never registered, so it will never be notified. Use the
        // overload without timeoutMs.
        return null;
    }

    /**
     * 发布配置
     *
     * @param dataId  the config key
     * @param group   the group key
     * @param content Config content
     * @param type    Config type
     * @return success
     * @throws NacosException NacosException
     */
    boolean publishConfig(String dataId, String group, String content, ConfigType type) throws NacosException;

    /**
     * 发布配置
     * @param dataId the config key
     * @param group  the group key
     * @param content Config content
     * @return always false
     */
    default  boolean publishConfig(String dataId, String group, String content){
        // Nothing is published here. Only the ConfigType overload reaches an implementation.
        return false;
    }

    /**
     * 发布配置
     * @param dataId  the config key
     * @param group   the group key
     * @param content Config content
     * @param type    Config type
     * @return always false
     */
    default  boolean publishConfig(String dataId, String group, String content,String type)  {
        // A String type is not converted to ConfigType, so this content is never published.
        return false;
    }

    /**
     * 原子配置发布
     * @param dataId  the config key
     * @param group   the group key
     * @param content Config content
     * @param casMd5  the config content md5
     * @param type    Config type
     * @return success
     * @throws NacosException NacosException
     */
    boolean publishConfigCas(String dataId, String group, String content, String casMd5, ConfigType type) throws NacosException;

    /**
     * 原子配置发布
     *
     * @param dataId  the config key
     * @param group   the group key
     * @param content Config content
     * @param casMd5  the config content md5
     * @return always false
     */
    default  boolean publishConfigCas(String dataId, String group, String content, String casMd5) {
        // Here false never signals a casMd5 mismatch. No compare-and-set is attempted.
        return false;
    }

    /**
     * 原子配置发布
     * @param dataId  the config key
     * @param group   the group key
     * @param content Config content
     * @param casMd5  the config content md5
     * @param type    Config type
     * @return always false
     */
    default  boolean publishConfigCas(String dataId, String group, String content, String casMd5, String type){
        // Same as the overload above: the String type is ignored and no compare-and-set runs.
        return false;
    }


}
