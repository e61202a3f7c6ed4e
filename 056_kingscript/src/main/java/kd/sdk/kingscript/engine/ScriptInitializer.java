/*
 * Single-method hook that receives the ScriptOptions of an engine being created.
 */
package kd.sdk.kingscript.engine;

/**
 * 引擎创建时对脚本选项的初始化回调
 */
@FunctionalInterface
public interface ScriptInitializer {

    void initialize(ScriptOptions options);
}
