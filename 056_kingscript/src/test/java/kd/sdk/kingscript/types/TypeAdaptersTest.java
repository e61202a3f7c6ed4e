/*
 * Checks how KingScriptEngine carries Java objects into script code and back, through Types and
 * TypeAdapters. Each engine test fills the bindings only between enter and leave, then evaluates a
 * script whose result is a Map of its exports, read by export name.
 */
package kd.sdk.kingscript.types;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.sdk.annotation.SdkScriptWrapper;
import kd.sdk.kingscript.engine.KingScriptEngine;
import kd.sdk.kingscript.exception.ScriptException;
import kd.sdk.kingscript.types.adapter.TypeAdapters;
import kd.sdk.kingscript.types.builtins.ScriptExecutableWrapper;

class TypeAdaptersTest {

    /**
     * Keeps whatever the script passes to take, so the test can compare what Java receives with
     * the object it put in.
     */
    public static class Holder {
        public ScriptExecutable received;

        public void take(ScriptExecutable executable) {
            received = executable;
        }
    }

    @SdkScriptWrapper
    public static class Bean implements ScriptObject {
        public String getName() {
            return "kd";
        }
    }

    @SdkScriptWrapper(javaType = String.class)
    public static class NotAScriptObject {
    }

    @Test
    void wrapsAndUnwrapsJavaFunctions() {
        // Multiplies its first argument by 10, so the script's times10(4) must export 40.
        ScriptExecutable times10 = args -> ((Number) args[0]).intValue() * 10;
        Holder holder = new Holder();
        try (KingScriptEngine engine = KingScriptEngine.create()) {
            engine.enter();
            // leave sits in finally so the engine is left even when the assertion fails, and
            // always before eval runs.
            try {
                // SDK mapping found by scanning @SdkScriptWrapper types: ScriptExecutable -> ScriptExecutableWrapper
                assertTrue(Types.js2java(Types.java2js(times10)) instanceof ScriptExecutableWrapper);
                // The binding gets the value wrapped by java2js, while holder goes in as a plain
                // Java object.
                engine.getBindings().put("times10", Types.java2js(times10));
                engine.getBindings().put("holder", holder);
            } finally {
                engine.leave();
            }
            // holder.take runs before the export line, so holder.received is already set when the
            // exports are read.
            Map<?, ?> exports = (Map<?, ?>) engine.eval("holder.take(times10);\nexport const r: number = times10(4);");
            assertEquals(40, exports.get("r"));
            // handed back to Java, the wrapper becomes the original object again
            assertSame(times10, holder.received);
        }
    }

    @Test
    void dynamicWrapperExposesBeanGetters() {
        try (KingScriptEngine engine = KingScriptEngine.create()) {
            engine.enter();
            try {
                engine.getBindings().put("bean", Types.java2js_as_dynamic(new Bean()));
            } finally {
                engine.leave();
            }
            assertEquals("kd", ((Map<?, ?>) engine.eval("export const n: string = bean.name;")).get("n"));
        }
    }

    @Test
    void wrapperMustBeScriptObject() {
        // NotAScriptObject carries the annotation but does not implement ScriptObject, so the
        // lookup throws and the message must name that interface.
        ScriptException e = assertThrows(ScriptException.class, () -> TypeAdapters.getSdkScriptWrapperSharedOfMethod(NotAScriptObject.class));
        assertTrue(e.getMessage().contains(ScriptObject.class.getName()));
    }
}
