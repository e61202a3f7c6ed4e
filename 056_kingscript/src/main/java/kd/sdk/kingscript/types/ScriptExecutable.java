/*
 * A Java function object that scripts can call with any number of arguments, returning one value.
 */
package kd.sdk.kingscript.types;

/**
 * 可在脚本中调用的 Java 函数对象
 */
@FunctionalInterface
public interface ScriptExecutable {

    Object execute(Object... args);
}
