package kd.sdk.kingscript.types;

/**
 * 标记: 可以在脚本中使用的对象(脚本值或 Java 对象的脚本封装)
 */
public interface ScriptObject {
}
