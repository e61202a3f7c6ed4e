/*
 * Installs a JVM security manager that limits thread, class loader, exec, exit, native library,
 * property, reflection and security-policy operations according to which class asked for them.
 * initialize() runs its body once, guarded by an atomic flag. It loads helper classes, and only
 * when the context class loader is a KDSecurityClassLoader does it turn on enforcement, read the
 * ignore list, reach that loader's initialize and isCustomerClass methods by reflection, and run
 * the driver and data source injections. The constructor then registers the single instance with
 * System. Each enforcing check finds the calling class through KDReflection and asks
 * KDSecurityConfig or the customer-class test; the empty checks allow everything.
 */
package kd.bos.security;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.Permission;
import java.sql.Driver;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Function;

import javax.management.MBeanTrustPermission;

public final class KDSecurityManager extends SecurityManager {

    /**
     * Set once at the end of initialize() and null until then; get() uses that null to trigger
     * initialization.
     */
    private static KDSecurityManager instance;
    /**
     * Reflective bridges to the loader's two isCustomerClass overloads; they stay null when
     * security is off, so both isCustomerClass methods then return false.
     */
    private static Function<Class<?>, Boolean> isCustomerClass1;
    private static Function<String, Boolean> isCustomerClass2;
    /**
     * Exact target names that checkSecurityAccess lets through beyond its built-in prefixes;
     * loaded only when security is enabled.
     */
    private static Set<String> ignoreCheckSecurityAccessSet;
    /**
     * Lets only one caller run the initialize() body, even when several threads call it.
     */
    private static final AtomicBoolean initialized = new AtomicBoolean();
    /**
     * True only when the context loader is a KDSecurityClassLoader; the constructor installs the
     * manager only in that case.
     */
    protected static boolean enableSecurity = false;

    /**
     * Returns the single instance, running initialize() with a warning if no one has called it
     * yet.
     */
    public static KDSecurityManager get() {
        if (instance == null) {
            System.err.println("Warning: KDSecurityManager should call initialize first.");
            initialize();
        }
        return instance;
    }

    public static void initialize() {
        // Only the first caller wins the compareAndSet; every later call returns at once, even
        // while the first is still running.
        if (initialized.compareAndSet(false, true)) {
            try {
                // Class.forName with one argument loads and initializes each helper class now,
                // before the manager is installed and any check needs them.
                Class.forName(KDCallerInfo.class.getName());
                Class.forName(KDReflection.class.getName());
                Class.forName(KDSecurityConfig.class.getName());
                Class.forName(KDSecurityDataSource.class.getName());
                Class.forName(KDSecurityDriver.class.getName());
                Class.forName(Driver.class.getName());

                // The type of the current thread's context loader decides enforcement; any other
                // loader leaves enableSecurity false and only prints the warning below.
                ClassLoader cl = Thread.currentThread().getContextClassLoader();
                if (cl instanceof KDSecurityClassLoader) {
                    enableSecurity = true;
                    ignoreCheckSecurityAccessSet = loadIgnoreCheckSecurityAccess();

                    // getDeclaredMethod plus setAccessible reaches the loader's methods; this runs
                    // before System.setSecurityManager, so the suppressAccessChecks rule in
                    // checkPermission does not yet apply.
                    Method method = cl.getClass().getDeclaredMethod("initialize");
                    method.setAccessible(true);
                    method.invoke(cl);
                    Method m1 = cl.getClass().getDeclaredMethod("isCustomerClass", Class.class);
                    m1.setAccessible(true);
                    // Wraps the reflective call so any exception surfaces as a RuntimeException;
                    // the Boolean result is unboxed by isCustomerClass.
                    isCustomerClass1 = (Class<?> cls) -> {
                        try {
                            return (Boolean) m1.invoke(cl, cls);
                        } catch (Exception e1) {
                            throw new RuntimeException(e1);
                        }
                    };
                    Method m2 = cl.getClass().getDeclaredMethod("isCustomerClass", String.class);
                    m2.setAccessible(true);
                    isCustomerClass2 = (String cls) -> {
                        try {
                            return (Boolean) m2.invoke(cl, cls);
                        } catch (Exception e1) {
                            throw new RuntimeException(e1);
                        }
                    };

                    // Both injection tasks are built first and then run in order, drivers before
                    // data sources, still before the manager is installed.
                    Callable<Object> f1 = KDSecurityDriver.injectDrivers();
                    Callable<Object> f2 = KDSecurityDataSource.injectDataSources();

                    f1.call();
                    f2.call();
                } else {
                    System.err.println("[KDSecurity-warning] VM arguments is not set: -Djava.system.class.loader=kd.bos.security.KDSecurityClassLoader");
                }
            } catch (Throwable e) {
                System.err.println("安全管理器KDSecurityManager初始化失败，退出系统！");
                e.printStackTrace();
                LockSupport.parkNanos(1000000000L);
                System.exit(-1);
            }
            // Reached after successful setup or when security is disabled; the constructor decides
            // whether to register with System.
            instance = new KDSecurityManager();
        }
    }

    /**
     * Reads the classpath resource as UTF-8 line by line, trimming each line and skipping blanks
     * and lines starting with #; for example "  setProperty.x  " is stored as "setProperty.x", and
     * duplicates collapse in the set.
     */
    private static Set<String> loadIgnoreCheckSecurityAccess() throws IOException {
        Set<String> set = new HashSet<>();
        try (InputStream is = KDSecurityManager.class.getResourceAsStream("/ignore_check_security_access.list")) {
            try (BufferedReader br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
                for (; ; ) {
                    String line = br.readLine();
                    if (line == null) {
                        return set;
                    }
                    line = line.trim();
                    if (!line.isEmpty() && !line.startsWith("#")) {
                        set.add(line);
                    }
                }
            }
        }
    }

    /**
     * Delegates to the loader's check by class when the bridge exists, otherwise answers false.
     */
    static boolean isCustomerClass(Class<?> cls) {
        return isCustomerClass1 != null && isCustomerClass1.apply(cls);
    }

    /**
     * Same rule as the class overload, but by class name.
     */
    static boolean isCustomerClass(String className) {
        return isCustomerClass2 != null && isCustomerClass2.apply(className);
    }

    /**
     * Policy that every allow* decision consults; fetched once when the single instance is built.
     */
    private final KDSecurityConfig config;

    /**
     * Private so only initialize() creates it; registration comes last, after the reflective
     * setup, because from then on setAccessible and setSecurityManager go through checkPermission.
     */
    private KDSecurityManager() {
        this.config = KDSecurityConfig.get();
        if (enableSecurity) {
            System.setSecurityManager(this);
        }
    }

    /**
     * Widens the protected base method to public so the current stack's classes can be read from
     * outside the class.
     */
    @Override
    public Class<?>[] getClassContext() {
        return super.getClassContext();
    }

    private void log(String msg) {
    }

    /**
     * Empty overrides like this one allow the operation outright instead of passing to the base
     * class's permission check.
     */
    @Override
    public void checkAccept(String host, int port) {
    }

    @Override
    public void checkAccess(Thread t) {
        // Judges the caller that KDReflection reports after skipping Thread frames; a refusal is
        // printed to stderr and then thrown.
        KDCallerInfo caller = KDReflection.getCallerClassUntilNot(Thread.class);
        if (!config.allowAccessThread(caller.getCallerClass())) {
            String msg = "限制设置Thread: " + caller.getCallerClass().getName() + "#" + KDReflection.getCallerMethodName(caller.getCallStackDepth()) + ", thread = " + t;
            System.err.println(msg);
            throw new SecurityException(msg);
        }
        // An allowed caller still goes through the base SecurityManager check, which the
        // ThreadGroup variant below does not call.
        super.checkAccess(t);
    }

    @Override
    public void checkAccess(ThreadGroup g) {
        // Skips both Thread and ThreadGroup frames, and an allowed caller returns without any base
        // check.
        KDCallerInfo caller = KDReflection.getCallerClassUntilNot(Thread.class, ThreadGroup.class);
        if (!config.allowAccessThreadGroup(caller.getCallerClass())) {
            String msg = "限制设置ThreadGroup: " + caller.getCallerClass().getName() + "#" + KDReflection.getCallerMethodName(caller.getCallStackDepth()) + ", thread group = " + g;
            System.err.println(msg);
            throw new SecurityException(msg);
        }
    }

    @Override
    public void checkAwtEventQueueAccess() {
    }

    @Override
    public void checkConnect(String host, int port) {
    }

    @Override
    public void checkConnect(String host, int port, Object context) {
    }

    @Override
    public void checkCreateClassLoader() {
        // Skipped entirely when KDReflection reports the creation as reflection inflation;
        // otherwise the caller is the first frame not assignable to ClassLoader, so subclass
        // constructors are passed over.
        if (!KDReflection.isInflationCreateClassLoader()) {
            KDCallerInfo caller = KDReflection.getCallerClassUntilNotAssignableFrom(ClassLoader.class);
            if (!config.allowCreateClassLoader(caller.getCallerClass())) {
                throw new SecurityException("限制使用系统外ClassLoader: " + caller.getCallerClass().getName() + "#" + KDReflection.getCallerMethodName(caller.getCallStackDepth()));
            }
        }
    }

    @Override
    public void checkDelete(String file) {
    }

    @Override
    public void checkExec(String cmd) {
        // Both ProcessBuilder and Runtime frames are skipped, so the command's real origin is
        // judged.
        KDCallerInfo caller = KDReflection.getCallerClassUntilNot(ProcessBuilder.class, Runtime.class);
        if (!config.allowExec(caller.getCallerClass())) {
            throw new SecurityException("限制执行命令: " + caller.getCallerClass().getName() + "#" + KDReflection.getCallerMethodName(caller.getCallStackDepth()) + ", cmd = " + cmd);
        }
    }

    @Override
    public void checkExit(int status) {
        // System.exit delegates to Runtime.exit, so both classes are skipped to reach the class
        // that asked to exit.
        KDCallerInfo caller = KDReflection.getCallerClassUntilNot(Runtime.class, System.class);
        if (!config.allowExit(caller.getCallerClass())) {
            throw new SecurityException("限制执行exit: " + caller.getCallerClass().getName() + "#" + KDReflection.getCallerMethodName(caller.getCallStackDepth())
                    + ", exit status = " + status);
        }
    }

    @Override
    public void checkLink(String lib) {
        // System.loadLibrary delegates to Runtime as well, so the same two classes are skipped
        // here.
        KDCallerInfo caller = KDReflection.getCallerClassUntilNot(Runtime.class, System.class);
        if (!config.allowLoadLibrary(caller.getCallerClass())) {
            throw new SecurityException("限制执行LoadLibrary: " + caller.getCallerClass().getName() + "#" + KDReflection.getCallerMethodName(caller.getCallStackDepth()) + ", lib = " + lib);
        }
    }

    @Override
    public void checkListen(int port) {
    }

    @Override
    public void checkMemberAccess(Class<?> clazz, int which) {
    }

    @Override
    public void checkMulticast(InetAddress maddr) {
    }

    @Override
    public void checkMulticast(InetAddress maddr, byte ttl) {
    }

    @Override
    public void checkPackageAccess(String pkg) {
    }

    @Override
    public void checkPackageDefinition(String pkg) {
    }

    @Override
    public void checkPrintJobAccess() {
    }

    @Override
    public void checkPropertiesAccess() {
        // Only customer classes are refused the whole property set; every other caller passes.
        if (KDReflection.isCustomerClass(KDReflection.getCallerCallerClass())) {
            throw new SecurityException("禁止访问：System.getProperties()");
        }
    }

    @Override
    public void checkPropertyAccess(String key) {
        // Only keys with the mc.tenant. prefix are guarded: mc.tenant.x read by a customer class
        // is refused, while other keys stay readable by anyone.
        if (key.startsWith("mc.tenant.")) {
            if (KDReflection.isCustomerClass(KDReflection.getCallerCallerClass())) {
                throw new SecurityException("禁止访问System.property：mc.tenant.*");
            }
        }
    }

    @Override
    public void checkRead(FileDescriptor fd) {
    }

    @Override
    public void checkRead(String file) {
    }

    @Override
    public void checkRead(String file, Object context) {
    }

    @Override
    public void checkSecurityAccess(String target) {
        // Targets beginning with get, putProviderProperty. or insertProvider always pass; any
        // other target, such as setProperty.x, passes only if the ignore list holds it exactly.
        if (!target.startsWith("get")
                && !target.startsWith("putProviderProperty.")
                && !target.startsWith("insertProvider")) {
            // targets listed in ignore_check_security_access.list are allowed
            if (!ignoreCheckSecurityAccessSet.contains(target)) {
                throw new SecurityException("禁止修改安全策略内容: " + target);
            }
        }
    }

    @Override
    public void checkSetFactory() {
    }

    @Override
    public void checkSystemClipboardAccess() {
    }

    @Override
    public boolean checkTopLevelWindow(Object window) {
        return super.checkTopLevelWindow(window);
    }

    @Override
    public void checkWrite(FileDescriptor fd) {
    }

    @Override
    public void checkWrite(String file) {
    }

    @Override
    public void checkPermission(Permission perm, Object context) {
        // MBeanTrustPermission passes without a check; every other permission with a context goes
        // to the base access-control check.
        if (!(perm instanceof MBeanTrustPermission)) {
            super.checkPermission(perm, context);
        }
    }

    @Override
    public void checkPermission(Permission perm) {
        // Base check methods not overridden above end up here, and a permission name not matched
        // by the switch returns without any check.
        String name = perm.getName();
        switch (name) {
            case "setContextClassLoader":
                // 禁止设置classloader
                Class<?> callerCallerClass = KDReflection.getCallerCallerClass();
                // Customer classes may not change a thread's context loader; any other caller may.
                if (KDReflection.isCustomerClass(callerCallerClass)) {
                    throw new SecurityException("禁止setContextClassLoader" + this.getClass().getName());
                }
                break;
            // Always refused, so once installed this manager cannot be replaced, not even by its
            // own code.
            case "setSecurityManager":
                // 禁止修改安全管理器
                throw new SecurityException("禁止替换" + this.getClass().getName());
            case "suppressAccessChecks":
                // Skipped when KDReflection reports reflection inflation; otherwise the config
                // decides for the class that called setAccessible.
                if (!KDReflection.isInflationSuppressAccess()) {
                    Class<?> callerClass = KDReflection.getCallerCallerClass();
                    if (!config.allowSuppressAccess(callerClass)) {
                        throw new SecurityException("限制更改访问权限(setAccessible): " + callerClass.getName() + "#" + KDReflection.getCallerCallerMethodName());
                    }
                }
                break;
            // This case and the three after it all use allowSuppressAccess, so one config rule
            // covers ReflectionFactory access, stopping threads, replacing System streams and
            // reading screen pixels.
            case "reflectionFactoryAccess":
                Class<?> callerClass = KDReflection.getCallerCallerClass();
                if (!config.allowSuppressAccess(callerClass)) {
                    throw new SecurityException("限制越权访问(ReflectionFactory): " + callerClass.getName() + "#" + KDReflection.getCallerCallerMethodName());
                }
                break;
            case "stopThread":
                // Reuses the variable declared in the previous case, since all cases of a switch
                // share one scope.
                callerClass = KDReflection.getCallerCallerClass();
                if (!config.allowSuppressAccess(callerClass)) {
                    throw new SecurityException("限制stopThread: " + callerClass.getName() + "#" + KDReflection.getCallerCallerMethodName());
                }
                break;
            case "setIO":
                callerClass = KDReflection.getCallerCallerClass();
                if (!config.allowSuppressAccess(callerClass)) {
                    throw new SecurityException("限制setIO: " + callerClass.getName() + "#" + KDReflection.getCallerCallerMethodName());
                }
                break;
            case "readDisplayPixels":
                callerClass = KDReflection.getCallerCallerClass();
                if (!config.allowSuppressAccess(callerClass)) {
                    throw new SecurityException("限制readDisplayPixels(robot): " + callerClass.getName() + "#" + KDReflection.getCallerCallerMethodName());
                }
                break;
        }

    }
}
