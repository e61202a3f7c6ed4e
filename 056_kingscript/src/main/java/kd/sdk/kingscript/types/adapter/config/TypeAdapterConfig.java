/*
 * Contract for one layer of Java-to-script type mappings: each config states its level, its
 * explicit mapping items and the package prefixes for automatic mapping.
 */
package kd.sdk.kingscript.types.adapter.config;

import java.util.List;

import kd.sdk.kingscript.types.ScriptObject;

/**
 * Java 类型到脚本封装类型的映射配置, 经 META-INF/services 注册。
 */
public interface TypeAdapterConfig {

    /**
     * 配置层级, 低层级先加载
     */
    enum Level {
        SDK, PLATFORM, APP
    }

    Level level();

    /**
     * 显式配置的映射项, 可为空
     */
    List<TypeAdapterConfigItem<Object, ScriptObject>> getConfigItems();

    /**
     * 扫描其中 @SdkScriptWrapper 类型自动映射的包前缀, 可为空
     */
    String[] getAutoAdaptPackagePrefixes();
}
