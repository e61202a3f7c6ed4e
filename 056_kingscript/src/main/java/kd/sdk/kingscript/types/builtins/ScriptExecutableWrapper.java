/*
 * Exposes a ScriptExecutable to the GraalVM polyglot runtime as a callable. Each call converts the
 * script arguments to Java values with Types.js2java, runs the executable, and converts its result
 * back with Types.java2js. unwrap returns the same executable when the wrapper travels back to
 * Java.
 */
package kd.sdk.kingscript.types.builtins;

import kd.sdk.annotation.SdkScriptWrapper;
import kd.sdk.kingscript.types.ScriptExecutable;
import kd.sdk.kingscript.types.Types;
import kd.sdk.kingscript.types.wrapper.ScriptObjectWrapper;

import org.graalvm.polyglot.Value;
import org.graalvm.polyglot.proxy.ProxyExecutable;

/**
 * 把 ScriptExecutable 封装为脚本函数: 参数转为 Java 值, 结果转回脚本值
 */
@SdkScriptWrapper(javaType = ScriptExecutable.class, includeSubTypes = true)
public final class ScriptExecutableWrapper implements ProxyExecutable, ScriptObjectWrapper<ScriptExecutable> {

    private final ScriptExecutable executable;

    private ScriptExecutableWrapper(ScriptExecutable executable) {
        this.executable = executable;
    }

    /**
     * Each call builds a new wrapper around the given executable.
     */
    public static ScriptExecutableWrapper sharedOf(ScriptExecutable executable) {
        return new ScriptExecutableWrapper(executable);
    }

    @Override
    public Object execute(Value... arguments) {
        // Arguments are converted one at a time, so args[i] always matches arguments[i]. A call
        // with no arguments gives an empty array.
        Object[] args = new Object[arguments.length];
        for (int i = 0; i < arguments.length; i++) {
            args[i] = Types.js2java(arguments[i]);
        }
        return Types.java2js(executable.execute(args));
    }

    @Override
    public ScriptExecutable unwrap() {
        return executable;
    }
}
