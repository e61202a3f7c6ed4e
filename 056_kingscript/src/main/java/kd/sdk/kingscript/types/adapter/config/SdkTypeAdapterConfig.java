/*
 * The SDK-level adapter config: it lists no explicit mappings and relies entirely on automatic
 * mapping under the builtins package prefix.
 */
package kd.sdk.kingscript.types.adapter.config;

import java.util.Collections;
import java.util.List;

import kd.sdk.kingscript.types.ScriptObject;

/**
 * SDK 自带的映射: 自动映射 kd.sdk.kingscript.types.builtins 中的封装类型。
 */
public final class SdkTypeAdapterConfig implements TypeAdapterConfig {

    @Override
    public Level level() {
        return Level.SDK;
    }

    @Override
    public List<TypeAdapterConfigItem<Object, ScriptObject>> getConfigItems() {
        return Collections.emptyList();
    }

    @Override
    public String[] getAutoAdaptPackagePrefixes() {
        // A new array is built on every call, so one caller's changes do not reach others.
        return new String[]{"kd.sdk.kingscript.types.builtins"};
    }
}
