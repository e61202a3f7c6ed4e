/*
 * Tests KingScriptEngine end to end: TypeScript and JavaScript evaluation, syntax error reporting,
 * loading modules from folders that hold a package.json, refusal after close, and the per-account
 * export index kept by ModuleExports. Module files are written into one shared JUnit temp
 * directory. Every Java call into exported script functions is bracketed by enter and leave.
 */
package kd.sdk.kingscript.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.sdk.kingscript.config.AccountProvider;
import kd.sdk.kingscript.exception.ScriptException;
import kd.sdk.kingscript.lib.LibModule;

class KingScriptEngineTest {

    /**
     * Static, so one directory is shared by every test in the class and is already available to
     * the static modules() helper.
     */
    @TempDir
    static Path dir;

    static void write(Path file, String text) throws IOException {
        // Creates any missing parent folders first, so callers can write nested module files
        // directly.
        Files.createDirectories(file.getParent());
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Two modules in folders with package.json: @test/util and @test/demo, which imports it.
     */
    static ScriptInitializer modules() throws IOException {
        write(dir.resolve("util/package.json"), "{\"name\":\"@test/util\",\"version\":\"1.0.0\"}");
        write(dir.resolve("util/index.ts"), "export function twice(x: number): number { return x * 2; }");
        write(dir.resolve("demo/package.json"), "{\"name\":\"@test/demo\",\"version\":\"2.0.0\"}");
        // demo imports util by package name, so quad(3) tests resolution across modules:
        // twice(twice(3)) = twice(6) = 12.
        write(dir.resolve("demo/index.ts"), "import { twice } from '@test/util';\nexport function quad(x: number): number { return twice(twice(x)); }\nexport const name: string = 'demo';");
        // This declaration file is what listModuleTypes reports, tagged with the version from
        // demo's package.json.
        write(dir.resolve("demo/index.d.ts"), "export declare function quad(x: number): number;\nexport declare const name: string;");
        return options -> {
            options.addModule(new LibModule(dir.resolve("util").toString()));
            options.addModule(new LibModule(dir.resolve("demo").toString()));
        };
    }

    @Test
    void evalsTypeScriptAndJavaScript() {
        try (KingScriptEngine engine = KingScriptEngine.create()) {
            // The expected output has no type annotation and no spaces, so ts2js both strips types
            // and compacts the code.
            assertEquals("let a=1;", engine.ts2js("let a: number = 1;"));
            engine.eval("export function add(a: number, b: number): number { return a + b; }");
            // leave sits in finally, so a failed assertion does not leave the engine entered for
            // later calls.
            engine.enter();
            try {
                // 1 + 2 comes back as an Integer, which matches the boxed int 3.
                assertEquals(3, engine.getBindings().getExport().getMember("add").execute(1, 2).asJavaObject());
            } finally {
                engine.leave();
            }
            // The result of the evaluated module is its exports, read here as a Map keyed by
            // export name.
            Map<?, ?> exports = (Map<?, ?>) engine.evalJavaScript("export const list = [1, 2].map(x => x + 1).join(',');");
            assertEquals("2,3", exports.get("list"));
        }
    }

    @Test
    void reportsSyntaxError() {
        try (KingScriptEngine engine = KingScriptEngine.create()) {
            ScriptException e = assertThrows(ScriptException.class, () -> engine.eval("let = ;"));
            // The message is passed as the assertion's text, so a failure shows what the engine
            // actually reported.
            assertTrue(e.getMessage().contains("SyntaxError"), e.getMessage());
        }
    }

    @Test
    void loadsModulesByPath() throws IOException {
        try (KingScriptEngine engine = KingScriptEngine.create(modules())) {
            Map<?, ?> exports = (Map<?, ?>) engine.evalPath("@test/demo");
            assertEquals("demo", exports.get("name"));
            engine.enter();
            try {
                assertEquals(12, engine.getBindings().getExport().getMember("quad").execute(3).asJavaObject());
            } finally {
                engine.leave();
            }
            // evalLib takes a file path inside the module without the extension, while evalPath
            // takes only the package name.
            assertEquals("demo", ((Map<?, ?>) engine.evalLib("@test/demo/index")).get("name"));
            // load returns the source text: "x: number" proves it is the untranslated TypeScript.
            assertTrue(engine.load("@test/util").contains("x: number"));

            List<String> types = engine.listModuleTypes("@test/demo");
            // Entries have the form path&v=version, so 2.0.0 comes from demo's package.json.
            assertTrue(types.contains("@test/demo/index.d.ts&v=2.0.0"), types.toString());
            ModuleExports me = engine.listModuleExports("@test/demo");
            // quad is found only through the package path, not through util.
            assertEquals(List.of("@test/demo"), me.getExportPaths("quad"));
            assertEquals("2.0.0", me.getModuleVersion("@test/demo"));
        }
    }

    @Test
    void closedEngineRefusesEval() {
        KingScriptEngine engine = KingScriptEngine.create();
        engine.close();
        assertTrue(engine.isClosed());
        // A closed engine throws on eval instead of returning a result.
        assertThrows(ScriptException.class, () -> engine.eval("1"));
        // Closing also empties the listener collection.
        assertFalse(engine.getListeners().iterator().hasNext());
    }

    @Test
    void moduleExportsKeepPathCodesApart() {
        // The shared account's entries are merged into each account's JSON, which the second half
        // of this test relies on.
        ModuleExports shared = ModuleExports.getOrCreate(AccountProvider.SHARED);
        shared.setModuleVersion("@s/lib", "1");
        for (String path : List.of("@s/lib/x", "@s/lib/y", "@s/lib/z")) {
            shared.addExport(path, "x");
        }
        ModuleExports me = ModuleExports.getOrCreate("exports-test");
        me.setModuleVersion("@x/a", "1");
        me.setModuleVersion("@x/b", "1");
        me.addUsedModule("@x/b");
        me.addExport("@x/a/one", "one");
        me.addExport("@x/b/two", "two");
        // a new path after a removal gets a code no other path holds
        me.removeModule("@x/a");
        // If three reused the code still held by two, getExportPaths("two") would return both
        // paths and fail the assertion below.
        me.addExport("@x/b/three", "three");
        assertEquals(List.of("@x/b/two"), me.getExportPaths("two"));

        // the account's codes survive the merge with the shared codes
        me.genJSONString();
        // Removing the shared module after the merge shows that the account's path codes do not
        // depend on the shared entries.
        shared.removeModule("@s/lib");
        JSONObject json = JSON.parseObject(me.toJSONString());
        // "exports" maps a name to path codes, and "paths" maps each code back to its path, so
        // two's code must lead to @x/b/two.
        String code = json.getJSONObject("exports").getJSONArray("two").getString(0);
        assertEquals("@x/b/two", json.getJSONObject("paths").getString(code));
    }
}
