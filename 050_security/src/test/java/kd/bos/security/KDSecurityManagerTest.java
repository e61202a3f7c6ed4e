/*
 * Compiles a customer class at run time, packs it into a jar in a temporary customer folder and
 * installs KDSecurityManager. The class is then loaded by KDSecurityClassLoader and counts as
 * customer. Each guarded operation is triggered through the Function that class implements and
 * must throw SecurityException, while the same operations from this platform class succeed.
 * Further tests cover PermissionManager's switchable refusal and the JDBC driver wrapping through
 * the KSQL driver against a real PostgreSQL database.
 */
package kd.bos.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.function.Function;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Runs in its own JVM with -Djava.system.class.loader=kd.bos.security.KDSecurityClassLoader
 * (pom): a class from a customer jar in the customer folder is stopped, this (platform) class is not.
 */
public class KDSecurityManagerTest {

    /**
     * Every operation runs inside apply, so refusals name cus.Customer#apply; runtime exceptions
     * pass through unchanged and checked ones are wrapped, so SecurityException and
     * PermissionException reach the assertions as thrown.
     */
    private static final String CUSTOMER = "package cus;\n"
            + "public class Customer implements java.util.function.Function<String, Object> {\n"
            + "  public Object apply(String op) {\n"
            + "    try {\n"
            + "      if (op.startsWith(\"jdbc:\")) return java.sql.DriverManager.getConnection(op);\n"
            + "      switch (op) {\n"
            + "        case \"exit\": System.exit(3); return null;\n"
            + "        case \"exec\": return Runtime.getRuntime().exec(new String[] {\"true\"});\n"
            + "        case \"reflect\": java.lang.reflect.Field f = Class.forName(\"kd.bos.security.KDSecurityManager\").getDeclaredField(\"instance\");\n"
            + "          f.setAccessible(true); return f.get(null);\n"
            + "        case \"properties\": return System.getProperties();\n"
            + "        case \"tenant\": return System.getProperty(\"mc.tenant.id\");\n"
            + "        case \"version\": return System.getProperty(\"java.version\");\n"
            + "        case \"group\": return new ThreadGroup(\"cus\");\n"
            + "        case \"guarded\": kd.bos.security.KDSecurityManagerTest.guarded(); return \"passed\";\n"
            + "        default: throw new IllegalArgumentException(op);\n"
            + "      }\n"
            + "    } catch (RuntimeException e) { throw e; } catch (Exception e) { throw new RuntimeException(e); }\n"
            + "  }\n"
            + "}\n";

    /**
     * cus.Customer exists only in the jar built at run time, so the tests reach it through
     * Function.
     */
    private static Function<String, Object> customer;

    @BeforeAll
    @SuppressWarnings("unchecked")
    static void installWithCustomerJar() throws Exception {
        Path dir = Files.createTempDirectory("cus");
        Path src = dir.resolve("src/cus/Customer.java");
        Files.createDirectories(src.getParent());
        Files.write(src, CUSTOMER.getBytes(StandardCharsets.UTF_8));
        Path classes = Files.createDirectories(dir.resolve("classes"));
        // Compiled against the test's class path because the source calls
        // KDSecurityManagerTest.guarded(); 0 means javac succeeded.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.toString(),
                "-cp", System.getProperty("java.class.path"), src.toString()));
        Path lib = Files.createDirectories(dir.resolve("lib"));
        // The customer folder holds only the jar, not the compiled classes folder.
        jar(classes.resolve("cus/Customer.class").toFile(), lib.resolve("customer.jar").toFile());

        // Must be set before the customer folder is read, which happens when
        // KDSecurityClassLoader.initialize() runs.
        System.setProperty(PermissionManager.CUS_PATH_KEY, lib.toString());
        Thread.currentThread().setContextClassLoader(ClassLoader.getSystemClassLoader());
        KDSecurityManager.initialize();
        // The manager must be the JVM's installed one, so every later check goes through it.
        assertSame(KDSecurityManager.get(), System.getSecurityManager());
        // Requested from the system class loader so that KDSecurityClassLoader finds the class in
        // the customer jar and defines it.
        customer = (Function<String, Object>) ClassLoader.getSystemClassLoader().loadClass("cus.Customer")
                .getDeclaredConstructor().newInstance();
    }

    private static void jar(File cls, File jar) throws IOException {
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            // The entry path must match the package, or the loader's resource lookup for
            // cus/Customer.class fails.
            out.putNextEntry(new JarEntry("cus/Customer.class"));
            out.write(Files.readAllBytes(cls.toPath()));
            out.closeEntry();
        }
    }

    public static void guarded() {
        // Public and static so the compiled customer class can call it, which puts this class
        // between the customer and the check.
        PermissionManager.check();
    }

    @Test
    void customerIsStoppedAndPlatformIsNot() throws Exception {
        assertTrue(KDReflection.isEnableSecurity());
        assertTrue(KDReflection.isCustomerClass(customer.getClass()));

        SecurityException exit = assertThrows(SecurityException.class, () -> customer.apply("exit"));
        // The refusal names the customer frame as class#method.
        assertTrue(exit.getMessage().contains("cus.Customer#apply"), exit.getMessage());
        assertThrows(SecurityException.class, () -> customer.apply("exec"));
        assertThrows(SecurityException.class, () -> customer.apply("reflect"));
        assertThrows(SecurityException.class, () -> customer.apply("properties"));
        assertThrows(SecurityException.class, () -> customer.apply("tenant"));
        // Reading java.version is allowed for customers, unlike mc.tenant.id or the whole property
        // set.
        assertEquals(System.getProperty("java.version"), customer.apply("version"));
        assertThrows(SecurityException.class, () -> customer.apply("group"));

        // The same operations from this platform class pass: checkExit(0) only checks, a child
        // process starts, and reflection reaches the private field.
        System.getSecurityManager().checkExit(0);
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-version").start();
        assertEquals(0, p.waitFor());
        Field f = KDSecurityManager.class.getDeclaredField("instance");
        f.setAccessible(true);
        assertSame(System.getSecurityManager(), f.get(null));
        // Even platform code cannot remove the installed manager.
        assertThrows(SecurityException.class, () -> System.setSecurityManager(null));
    }

    @Test
    void permissionManagerRefusesCustomerJarClasses() throws Exception {
        // Refusal on and warn-only off; both settings are cleared in finally so later tests start
        // without them.
        System.setProperty(PermissionManager.PERM_CHECK_ENABLE_KEY, "true");
        System.setProperty(PermissionManager.PERM_CHECK_WARN_KEY, "false");
        try {
            PermissionManager.load();
            // The refusal may not take effect at once, so the call is retried every 100 ms for up
            // to 30 seconds.
            long end = System.currentTimeMillis() + 30000;
            boolean refused = false;
            while (!refused && System.currentTimeMillis() < end) {
                try {
                    customer.apply("guarded");
                    Thread.sleep(100);
                } catch (PermissionException e) {
                    // The message names this test class, the one that called check().
                    assertTrue(e.getMessage().contains(KDSecurityManagerTest.class.getName()), e.getMessage());
                    refused = true;
                }
            }
            assertTrue(refused);
            // The same check called directly from this class passes.
            guarded();
            System.setProperty(PermissionManager.PERM_CHECK_WARN_KEY, "true");
            // With warn-only on, the customer call is let through and apply returns its marker
            // string.
            assertEquals("passed", customer.apply("guarded"));
        } finally {
            System.clearProperty(PermissionManager.PERM_CHECK_ENABLE_KEY);
            System.clearProperty(PermissionManager.PERM_CHECK_WARN_KEY);
        }
    }

    @Test
    void injectedDriversRefuseCustomerConnections() throws Exception {
        String url = System.getenv("KSQL_PG_URL");
        // Skipped unless a PostgreSQL URL is provided in the environment.
        assumeTrue(url != null, "KSQL_PG_URL is not set");
        // The KSQL URL puts the real driver class and database type in front of the PostgreSQL
        // URL; the credentials come from the environment.
        String ksql = "jdbc:ksql:org.postgresql.Driver:dbtype=postgresql:" + url + "?user=" + System.getenv("KSQL_PG_USER")
                + "&password=" + System.getenv("KSQL_PG_PASSWORD");
        // The customer's DriverManager.getConnection is refused by the wrapped KSQL driver.
        SecurityException e = assertThrows(SecurityException.class, () -> customer.apply(ksql));
        assertTrue(e.getMessage().contains("cus.Customer#apply"), e.getMessage());
        // TOP and ISNULL are not PostgreSQL: the query runs only through 029's translation
        try (Connection con = DriverManager.getConnection(ksql); Statement stmt = con.createStatement();
                ResultSet rs = stmt.executeQuery("SELECT TOP 1 ISNULL(NULL, 'x') FROM KSQL_USERTABLES")) {
            // The connection class shows that the KSQL driver served the URL.
            assertEquals("kd.bos.ksql.shell.KDConnection", con.getClass().getName());
        }
    }
}
