/*
 * Checks how KingScriptEngine loads modules from two sources. The first is an npm tarball packed
 * into a temporary jar, which sdkJarOnClassPath builds and appends to java.class.path before any
 * test runs. The second is a DB script store, whose saved files carry a version. evalPath returns
 * a module's exports as a Map.
 */
package kd.sdk.kingscript.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.sdk.kingscript.engine.KingScriptEngine;
import kd.sdk.kingscript.exception.ScriptException;
import kd.sdk.kingscript.lib.store.ScriptDBStore;
import kd.sdk.kingscript.lib.store.ScriptStore;

class LibModulesTest {

    @TempDir
    static Path dir;

    /**
     * An sdk jar on the class path holding the npm package @test/jarlib as script/@test+jarlib-1.0.0.tgz.
     */
    @BeforeAll
    static void sdkJarOnClassPath() throws IOException {
        // The tarball is built in memory; closing the tar stream also finishes the gzip stream, so
        // tgz is complete before its bytes go into the jar.
        ByteArrayOutputStream tgz = new ByteArrayOutputStream();
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new GZIPOutputStream(tgz))) {
            addTarEntry(tar, "package/package.json", "{\"name\":\"@test/jarlib\",\"version\":\"1.0.0\"}");
            addTarEntry(tar, "package/index.ts", "export const from: string = 'jar';");
        }
        File jar = dir.resolve("sdk-demo.jar").toFile();
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar.toPath()))) {
            out.putNextEntry(new JarEntry("script/@test+jarlib-1.0.0.tgz"));
            out.write(tgz.toByteArray());
            out.closeEntry();
        }
        // Only code that reads the java.class.path property sees the added jar; this does not
        // change the class loader that is already running.
        System.setProperty("java.class.path", System.getProperty("java.class.path") + File.pathSeparator + jar.getAbsolutePath());
    }

    private static void addTarEntry(TarArchiveOutputStream tar, String name, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        TarArchiveEntry entry = new TarArchiveEntry(name);
        // The tar header needs the size before the entry is opened; it is the UTF-8 byte count,
        // which exceeds the character count for non-ASCII text.
        entry.setSize(bytes.length);
        tar.putArchiveEntry(entry);
        tar.write(bytes);
        tar.closeArchiveEntry();
    }

    @Test
    void loadsNpmModuleFromSdkJar() {
        try (KingScriptEngine engine = KingScriptEngine.create()) {
            assertEquals("jar", ((Map<?, ?>) engine.evalPath("@test/jarlib")).get("from"));
            assertTrue(JarLibModuleLoader.getModules().stream().anyMatch(m -> "@test/jarlib".equals(m.getName())));
            // A package found in no jar and no store fails with ScriptException.
            assertThrows(ScriptException.class, () -> engine.evalPath("@test/missing"));
        }
    }

    @Test
    void reloadsDbModuleWhenItsVersionChanges() {
        // Selects the DB store for ScriptStore.create(); the finally block clears it so other
        // tests get the default store.
        System.setProperty(ScriptStore.CONFIG_STORE_TYPE, "DB");
        try {
            ScriptDBStore store = (ScriptDBStore) ScriptStore.create();
            store.save("@db/mod/index.ts", "export const v: number = 1;", "1");
            try (KingScriptEngine engine = KingScriptEngine.create(options -> options.setScriptStore(store))) {
                assertEquals(1, ((Map<?, ?>) engine.evalPath("@db/mod")).get("v"));
                // Saving the same path with version 2 makes the next evalPath return the new
                // export instead of the one loaded for version 1.
                store.save("@db/mod/index.ts", "export const v: number = 2;", "2");
                assertEquals(2, ((Map<?, ?>) engine.evalPath("@db/mod")).get("v"));
                // The module's type entry carries its current version as the suffix &v=2.
                assertEquals(java.util.List.of("@db/mod/index.ts&v=2"), engine.listModuleTypes("@db/mod"));
                // the second file of an unregistered module is found under the module once it is registered
                store.save("dyn/a.ts", "export const v: number = 3;", "1");
                store.save("dyn/b.ts", "export const v: number = 4;", "1");
                assertEquals(3, ((Map<?, ?>) engine.evalPath("dyn/a")).get("v"));
                assertEquals(4, ((Map<?, ?>) engine.evalPath("dyn/b")).get("v"));
            }
        } finally {
            System.clearProperty(ScriptStore.CONFIG_STORE_TYPE);
        }
    }
}
