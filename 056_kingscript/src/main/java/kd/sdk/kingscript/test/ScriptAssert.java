/*
 * Gives scripts a global assertion object whose checks throw ScriptException with the given
 * message when they fail; setup installs one per engine.
 */
package kd.sdk.kingscript.test;

import java.util.Objects;

import kd.sdk.kingscript.engine.KingScriptEngine;
import kd.sdk.kingscript.exception.ScriptException;

/**
 * 脚本中的断言对象, 以全局名 ScriptAssert 放入每个引擎。
 */
public final class ScriptAssert {

    public static final String NAME = "ScriptAssert";

    public static void setup(KingScriptEngine engine) {
        // Skips engines that already have the name, so calling setup again keeps the first object.
        if (!engine.getBindings().has(NAME)) {
            engine.getBindings().putGlobal(NAME, new ScriptAssert());
        }
    }

    public void isTrue(boolean condition, String message) {
        if (!condition) {
            throw new ScriptException("Assert failed: " + message);
        }
    }

    public void equals(Object expected, Object actual, String message) {
        // Objects.equals treats two nulls as equal, and it compares the values through
        // expected.equals.
        if (!Objects.equals(expected, actual)) {
            throw new ScriptException("Assert failed: " + message + ", expected " + expected + " but was " + actual);
        }
    }
}
