/*
 * Reads its rules from system properties once, at construction, and answers whether an import or a
 * Java type may be used; both checks pass while IgnoreSecurityCheck is open on the thread. create
 * builds the class named by a property, which must extend this one and have a no-argument
 * constructor.
 */
package kd.sdk.kingscript.security;

import java.util.ArrayList;
import java.util.List;

import kd.sdk.kingscript.config.ConfigurableItem;

/**
 * 脚本安全控制: 禁止导入的内部模块、禁止使用的 Java 类型和脚本执行超时。
 * 规则取自系统属性, 前缀以逗号分隔; 子类可以改写各项判断。
 */
public class SecurityController {

    @ConfigurableItem(desc = "安全控制器类名(需有无参构造)")
    public static final String CONFIG_CLASS = "kingscript.security.controller";
    @ConfigurableItem(desc = "脚本执行超时(ms), 0 表示不限制")
    public static final String CONFIG_EVAL_TIMEOUT = "kingscript.security.eval.timeout";
    @ConfigurableItem(desc = "禁止导入的模块路径前缀")
    public static final String CONFIG_DENY_IMPORTS = "kingscript.security.deny.imports";
    @ConfigurableItem(desc = "禁止使用的 Java 类型前缀")
    public static final String CONFIG_DENY_TYPES = "kingscript.security.deny.types";

    private final long scriptEvalTimeout;
    private final List<String> denyImports;
    private final List<String> denyTypes;

    public SecurityController() {
        // A missing property means 0; a value that is not a number makes construction fail with
        // NumberFormatException.
        this.scriptEvalTimeout = Long.parseLong(System.getProperty(CONFIG_EVAL_TIMEOUT, "0").trim());
        this.denyImports = split(System.getProperty(CONFIG_DENY_IMPORTS, ""));
        this.denyTypes = split(System.getProperty(CONFIG_DENY_TYPES, ""));
    }

    /**
     * The controller named by kingscript.security.controller, or null when none is configured.
     */
    public static SecurityController create() {
        String cls = System.getProperty(CONFIG_CLASS, "");
        if (cls.isEmpty()) {
            // When the property is unset there is no controller at all, rather than a default one.
            return null;
        }
        try {
            // A named class that is not a SecurityController fails here with ClassCastException,
            // not with the IllegalStateException below.
            return (SecurityController) Class.forName(cls).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Create security controller failed: " + cls, e);
        }
    }

    private static List<String> split(String value) {
        List<String> list = new ArrayList<>();
        for (String s : value.split(",")) {
            // Blank entries are dropped, so an unset property or "a,,b" yields no empty prefix.
            if (!s.trim().isEmpty()) {
                list.add(s.trim());
            }
        }
        return list;
    }

    private static boolean matches(List<String> prefixes, String name) {
        for (String prefix : prefixes) {
            // A prefix that ends in "." or "/" is used as given; otherwise the separator comes
            // from the name, and a name containing '/' takes "/". For example, "java.io" matches
            // "java.io" and "java.io.File" but not "java.iox.Y", and "lib/x" matches "lib/x/a" but
            // not "lib/xy".
            if (name.equals(prefix) || name.startsWith(prefix.endsWith(".") || prefix.endsWith("/") ? prefix : prefix + (name.indexOf('/') != -1 ? "/" : "."))) {
                return true;
            }
        }
        return false;
    }

    /**
     * 脚本执行超时(ms), 大于 0 时启用超时中断
     */
    public long getScriptEvalTimeout() {
        return scriptEvalTimeout;
    }

    /**
     * 是否允许脚本 scriptPath 导入模块 modulePath
     */
    public boolean allowImportInternal(String scriptPath, String modulePath) {
        // scriptPath is not consulted; only the module path decides the result.
        return IgnoreSecurityCheck.isIgnored() || !matches(denyImports, modulePath);
    }

    /**
     * 是否允许脚本 scriptPath 通过 $.type 使用 Java 类型 type
     */
    public boolean allowUseConstructorType(String scriptPath, String type) {
        return IgnoreSecurityCheck.isIgnored() || !matches(denyTypes, type);
    }
}
