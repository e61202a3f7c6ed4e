/*
 * Marks generated script objects; its one method closes their backing engine.
 */
package kd.sdk.kingscript.mixture;

/**
 * 脚本实现对象所实现的接口，可通过它关闭对象所用的脚本引擎。
 */
public interface ScriptImplement {
    void __closeScriptEngine();
}
