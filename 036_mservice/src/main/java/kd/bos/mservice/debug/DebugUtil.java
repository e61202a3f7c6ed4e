/*
 * Gives the service layer reflective access to script-debug helpers, plus string helpers for debug
 * output. At class load it picks one set of ScriptExecutorFactory, DebugManager and
 * DebugThreadType classes. It uses the script module's classes when the service layer needs debug
 * mode, and this package's own classes otherwise. It then caches their Method handles in static
 * fields. getDebugId and isCMDThread read the current request's debug info first. They fall back
 * to the reflective thread-level lookups when no RequestContext is bound.
 */
package kd.bos.mservice.debug;

import java.lang.reflect.Method;
import java.util.concurrent.Callable;
import java.util.function.Supplier;

import kd.bos.context.RequestContext;
import kd.bos.framework.lifecycle.SysServiceLayerManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class DebugUtil {

    private static final Log log = LogFactory.getLog(DebugUtil.class);

    public static final String debugAppId = "debug";

    /**
     * True only when the system property dev.log.sysout equals "true", ignoring case, read once at
     * class load.
     */
    public static final boolean dev_log_sysout = Boolean.getBoolean("dev.log.sysout");

    /**
     * Resolved once in the static block and invoked with a null receiver.
     */
    public static final Method
            getThreadDebugId,
            getDebugThreadType,
            runAtDebugMainThread,
            runAtDebugCmdThread;
    /**
     * Loaded before setupThreadDebug is looked up, because it is that method's second parameter
     * type.
     */
    public static final Class<? extends Enum> enumType;

    public static final Method setupThreadDebug;
    public static final Method clearThreadDebug;

    static {
        String classNameScriptExecutorFactory = "kd.bos.script.ScriptExecutorFactory";
        String classNameDebugManager = "kd.bos.script.debug.DebugManager";
        String classNameDebugThreadType = "kd.bos.script.debug.DebugThreadType";

        if (!SysServiceLayerManager.isNeedDebugModel()) {
            // 不需要调试模式时使用本包内的实现
            classNameScriptExecutorFactory = "kd.bos.mservice.debug.ScriptExecutorFactory";
            classNameDebugManager = "kd.bos.mservice.debug.DebugManager";
            classNameDebugThreadType = "kd.bos.mservice.debug.DebugThreadType";
        }
        try {
            Class<?> clsScriptExecutorFactory;
            clsScriptExecutorFactory = Class.forName(classNameScriptExecutorFactory);
            getThreadDebugId = clsScriptExecutorFactory.getMethod("getThreadDebugId");
            getDebugThreadType = clsScriptExecutorFactory.getMethod("getDebugThreadType");
            clearThreadDebug = clsScriptExecutorFactory.getMethod("clearThreadDebug", String.class);
            Class<?> clsDebugManager = Class.forName(classNameDebugManager);
            runAtDebugMainThread = clsDebugManager.getMethod("runAtDebugMainThread", String.class,
                    Callable.class, Supplier.class);
            runAtDebugCmdThread = clsDebugManager.getMethod("runAtDebugCmdThread", String.class,
                    Callable.class, Supplier.class);
            enumType = (Class<? extends Enum>) Class
                    .forName(classNameDebugThreadType);
            setupThreadDebug = clsScriptExecutorFactory.getMethod("setupThreadDebug", String.class, enumType);
        } catch (Exception | Error e) {
            log.error("DebugUtil init error", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Prefers the debug id on the bound RequestContext, where absent debug info means null;
     * otherwise asks the thread-level factory, and any reflection failure also yields null.
     */
    public static String getDebugId() {
        try {
            RequestContext rc = RequestContext.get();
            if (rc != null) {
                return rc.getDebugInfo() == null ? null : rc.getDebugInfo().getDebugId();
            } else {
                return (String) getThreadDebugId.invoke(null);
            }
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean isDebugMode() {
        return getDebugId() != null;
    }

    /**
     * Same lookup order as getDebugId; the thread is a command thread only when its type's text is
     * exactly "cmd", and errors give false.
     */
    public static boolean isCMDThread() {
        try {
            RequestContext rc = RequestContext.get();
            if (rc != null) {
                return rc.getDebugInfo() == null ? false : rc.getDebugInfo().getDebugThreadType().equals("cmd");
            } else {
                return String.valueOf(getDebugThreadType.invoke(null)).equals("cmd");
            }
        } catch (Exception e) {
            return false;
        }
    }

    public static void debug(String msg) {
        log.info(msg);
    }

    private static final String DISPATCH_INVOKER_INFO_PREFIX = "kd.bos.service.DispatchService.invoke(kd.bos.service.ServiceFactory, ";
    private static final int DISPATCH_INVOKER_INFO_PREFIX_LEN = DISPATCH_INVOKER_INFO_PREFIX.length();

    /**
     * Returns a lazy wrapper that calls the inner supplier only when read; for a dispatch
     * invocation string it drops the fixed prefix and the last character, so prefix + "Svc.run)"
     * becomes "Svc.run".
     */
    public static Supplier<String> wrapInvokerInfoSupplier(Supplier<String> invokerInfo) {

        return () -> {
            String info = invokerInfo.get();
            if (info.startsWith(DISPATCH_INVOKER_INFO_PREFIX)) {
                info = info.substring(DISPATCH_INVOKER_INFO_PREFIX_LEN, info.length() - 1);
            }
            return info;
        };
    }

    /**
     * Joins arguments with commas using String.valueOf rules, so nulls print as "null"; null or
     * empty input gives an empty string.
     */
    public static String argumentsInfo(Object[] args) {
        if (args == null || args.length == 0) {
            return "";
        }
        int max = 255;
        StringBuilder buf = new StringBuilder(max);
        for (Object arg : args) {
            buf.append(arg).append(",");
            // Checked after each append: with three 200-character arguments the length reaches 402
            // on the second, so the result is the first 255 characters plus "...[3]".
            if (buf.length() > max) {
                return buf.substring(0, max) + "...[" + args.length + "]";
            }
        }
        // Drops the trailing comma; reached only when no append pushed the length past the limit.
        buf.setLength(buf.length() - 1);
        return buf.toString();
    }

}
