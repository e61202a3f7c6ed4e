package kd.sdk.kingscript.lib.store;

import java.util.List;

import kd.sdk.kingscript.config.ConfigurableItem;
import kd.sdk.kingscript.exception.ScriptException;
import kd.sdk.kingscript.lib.ScriptInfo;

/**
 * 脚本加载接口，可以通过实现该接口获取可执行的js脚本
 * <p>
 * 参见：{@link ScriptDBStore} {@link ScriptResourceStore}
 * </p>
 */
public interface ScriptStore {
    /**
     * kingscript 脚本存储源（file 和 db）
     */
    @ConfigurableItem(desc = "kingscript store")
    String CONFIG_STORE_TYPE = "kingscript.store";
    /**
     * kingscript 脚本存储源为 db 时使用此配置加载 {@link ScriptDBStore} 的子类 <br>
     * class: kd.sdk.kingscript.lib.store.ScriptDBStore
     */
    @ConfigurableItem(desc = "kingscript db store")
    String CONFIG_STORE_TYPE_DB_CLASS = "kingscript.store.db.class";

    /**
     * 是否文件仓库
     */
    default boolean isFileStore() {
        return false;
    }

    /**
     * 脚本是否存在
     *
     * @param path 脚本 path
     * @return true 存在
     */
    default boolean exists(String path) {
        // True only when the single path is found, that is, at index 0.
        return exists(new String[]{path}) == 0;
    }

    /**
     * 判断此多个脚本文件哪个存在
     *
     * @return 返回存在的脚本索引，不存在返回 -1
     */
    int exists(String... paths);

    /**
     * 根据 path 加载脚本
     *
     * @return 返回脚本信息
     * @see ScriptInfo
     */
    ScriptInfo load(String path);

    /**
     * 列出指定脚本模块的类型定义文件
     */
    List<String> listModuleTypes(String... modules);

    static ScriptStore create() {
        // The file store is used when the property is unset. Only the exact value "DB" selects the
        // database store.
        if (ScriptStoreType.DB.name().equals(System.getProperty(CONFIG_STORE_TYPE, ScriptStoreType.FILE.name()))) {
            String cls = System.getProperty(CONFIG_STORE_TYPE_DB_CLASS);
            // A custom class needs a public no-arg constructor. Any error creating it is rethrown
            // as ScriptException.
            if (cls != null && !cls.isEmpty()) {
                try {
                    return (ScriptStore) Class.forName(cls).newInstance();
                } catch (Exception e) {
                    throw new ScriptException(e);
                }
            }
            // Used when no custom class is configured.
            return new ScriptDBStore();
        }
        return new ScriptFileStore();
    }
}
