/*
 * Tests two ways a script object can stand in for a Java interface: a class generated by
 * ScriptImplementFactory, and a JDK dynamic proxy driven by PluginMixtureProxy. Both get their
 * engine from a creator function that records every engine it makes. This lets each test check
 * afterwards that destroying the instance or plugin closed that engine.
 */
package kd.sdk.kingscript.mixture;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.sdk.kingscript.engine.KingScriptEngine;
import kd.sdk.kingscript.lib.LibModule;

class ScriptImplementFactoryTest {

    public interface Greeter {
        String greet(String name);
    }

    /**
     * Its methods are served by the script's plugin object. getPluginName is answered without any
     * script member of that name.
     */
    public interface FormPlugin {
        String getPluginName();

        String title();

        void destroy();
    }

    @TempDir
    static Path dir;

    /**
     * Records every engine the creator builds, so the tests can inspect it after destroy.
     */
    private final List<KingScriptEngine> engines = new ArrayList<>();

    private Function<String, KingScriptEngine> engineCreator() throws IOException {
        // The module files are written again for each creator; Files.write overwrites what an
        // earlier test left.
        Path module = dir.resolve("mix");
        Files.createDirectories(module);
        Files.write(module.resolve("package.json"), "{\"name\":\"@test/mix\",\"version\":\"1.0.0\"}".getBytes(StandardCharsets.UTF_8));
        Files.write(module.resolve("greeter.ts"), ("export const greeter = { greet(name: string): string { return 'hi ' + name; } };\n"
                + "let pluginName = '';\n"
                + "export const plugin = { __jm: { setPluginName(n: string) { pluginName = n; }, title(): string { return 'title of ' + pluginName; }, destroy() {} } };")
                .getBytes(StandardCharsets.UTF_8));
        // The path argument is ignored, and every engine registers the same module folder.
        return path -> {
            KingScriptEngine engine = KingScriptEngine.create(options -> options.addModule(new LibModule(module.toString())));
            engines.add(engine);
            return engine;
        };
    }

    @Test
    void scriptImplementsJavaInterface() throws IOException {
        Class<?> cls = ScriptImplementFactory.defineInterface("@test/mix/greeter", Greeter.class);
        // A second define with the same path and interface returns the identical class, so defined
        // classes are cached.
        assertSame(cls, ScriptImplementFactory.defineInterface("@test/mix/greeter", Greeter.class));
        assertTrue(Greeter.class.isAssignableFrom(cls) && ScriptImplementFactory.isScriptImplement(cls));

        // "greeter" picks which export of the script module backs the new instance.
        Greeter greeter = (Greeter) ScriptImplementFactory.newInstance(cls, "greeter", engineCreator());
        assertEquals("hi kd", greeter.greet("kd"));
        ScriptImplementFactory.destroyInstance(greeter);
        // destroyInstance closes the engine that the creator made for this instance.
        assertTrue(engines.get(0).isClosed());
    }

    @Test
    void pluginProxyCallsScriptPlugin() throws IOException {
        PluginMixtureProxy handler = new PluginMixtureProxy("@test/mix/greeter", engineCreator());
        FormPlugin plugin = (FormPlugin) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{FormPlugin.class}, handler);
        // Answered with the script path given to the proxy constructor.
        assertEquals("@test/mix/greeter", plugin.getPluginName());
        // "title of @test/mix/greeter" shows the script received that same path through
        // setPluginName.
        assertEquals("title of @test/mix/greeter", plugin.title());
        plugin.destroy();
        // destroy on the proxy ends by closing the engine it obtained.
        assertTrue(engines.get(0).isClosed());
    }
}
