/*
 * Tests SecurityController rules and time limits. An eval that runs past its limit is interrupted
 * and the engine stays usable. Denied Java types and denied import scopes are refused, allowed
 * types still work, and IgnoreSecurityCheck lifts a check only while it is open. The second test
 * shows that a Java-call limit set through TimeoutChecker.setupJavaCall is reported from the
 * checkpoint kd.bos.api.TimeoutChecker.checkIfSetup.
 */
package kd.sdk.kingscript.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.sdk.kingscript.engine.KingScriptEngine;
import kd.sdk.kingscript.exception.ScriptException;
import kd.sdk.kingscript.exception.ScriptSecurityException;
import kd.sdk.kingscript.timeout.TimeoutChecker;

class SecurityAndTimeoutTest {

    @Test
    void interruptsScriptPastItsTimeAndRefusesForbiddenUse() {
        // All settings are system properties set before the engine is created: a 2000 ms eval
        // limit, java.io as a denied type package, @secret as a denied import scope, and the
        // controller class.
        System.setProperty(SecurityController.CONFIG_EVAL_TIMEOUT, "2000");
        System.setProperty(SecurityController.CONFIG_DENY_TYPES, "java.io");
        System.setProperty(SecurityController.CONFIG_DENY_IMPORTS, "@secret");
        System.setProperty(SecurityController.CONFIG_CLASS, SecurityController.class.getName());
        try (KingScriptEngine engine = KingScriptEngine.create()) {
            // This endless loop can only end through the eval timeout.
            ScriptException timeout = assertThrows(ScriptException.class, () -> engine.eval("while (true) {}"));
            assertTrue(timeout.getMessage().contains("timeout"), timeout.getMessage());
            // the engine stays usable after the interrupt
            assertEquals(1, ((Map<?, ?>) engine.eval("export const one: number = 1;")).get("one"));

            ScriptSecurityException type = assertThrows(ScriptSecurityException.class, () -> engine.eval("const F = $.type('java.io.File');"));
            // The message quotes the exact call and the line where it appears.
            assertEquals("Not allow use $.type('java.io.File') @line 1", type.getMessage());
            // Imports under the denied @secret scope are refused before the module runs.
            assertThrows(ScriptSecurityException.class, () -> engine.eval("import { x } from '@secret/mod';\nexport const y = x;"));
            // a lookup built at run time is refused by the context
            assertThrows(ScriptException.class, () -> engine.eval("const n = 'java.io.' + 'File';\nexport const F = Java.type(n);"));
            // java.lang.Math is outside the denied package, so max(3, 10) returns 10.
            assertEquals(10, ((Map<?, ?>) engine.eval("export const m = $.type('java.lang.Math').max(3, 10);")).get("m"));
        } finally {
            System.clearProperty(SecurityController.CONFIG_CLASS);
        }
        SecurityController controller = new SecurityController();
        // While the ignore scope is open, the controller allows even a denied type; closing the
        // scope restores the check.
        try (IgnoreSecurityCheck ignored = IgnoreSecurityCheck.setup()) {
            assertTrue(controller.allowUseConstructorType(null, "java.io.File"));
        }
        assertFalse(controller.allowUseConstructorType(null, "java.io.File"));
        // java.iox is a different package, so the java.io rule does not apply to it.
        assertTrue(controller.allowUseConstructorType(null, "java.iox.Other"));
    }

    @Test
    void platformCheckpointStopsJavaCallPastItsTime() throws InterruptedException {
        // kd.bos.api.TimeoutChecker (008_bos) finds this checker by name when kingscript.enable is on
        System.setProperty("kingscript.enable", "true");
        // 500 ms is the Java-call limit; the sleep below goes past it.
        System.setProperty(TimeoutChecker.CONFIG_JAVA_CALL_TIMEOUT, "500");
        // Before setup no checker is attached to this thread, so the checkpoint reports false.
        assertFalse(kd.bos.api.TimeoutChecker.checkIfSetup());
        try (TimeoutChecker tc = TimeoutChecker.setupJavaCall()) {
            assertTrue(kd.bos.api.TimeoutChecker.checkIfSetup());
            Thread.sleep(1000);
            RuntimeException e = assertThrows(RuntimeException.class, kd.bos.api.TimeoutChecker::checkIfSetup);
            // The ScriptException sits two causes deep inside the RuntimeException thrown at the
            // checkpoint.
            assertTrue(e.getCause().getCause() instanceof ScriptException, String.valueOf(e.getCause()));
        }
        // Closing the checker detaches it from the thread, and the checkpoint reports false again.
        assertFalse(kd.bos.api.TimeoutChecker.checkIfSetup());
    }
}
