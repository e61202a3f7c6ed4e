/*
 * Decides whether a global name may stay in a script engine: it is refused when it is in the fixed
 * deny set or in the comma-separated system property, and allowed otherwise.
 */
package kd.sdk.kingscript.global;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import kd.sdk.kingscript.config.ConfigurableItem;

/**
 * 脚本全局命名空间配置: 不允许的全局名称在引擎初始化时删除。
 */
public final class GlobalNamesConf {

    @ConfigurableItem(desc = "额外删除的全局名称, 逗号分隔")
    public static final String CONFIG_DENY = "kingscript.global.names.deny";

    /**
     * Raw Java package roots, engine exits and loaders; "Java" stays as the source of "$".
     */
    private static final Set<String> denied = new HashSet<>(Arrays.asList(
            "Packages", "java", "javax", "javafx", "com", "org", "edu", "net",
            "load", "loadWithNewGlobal", "quit", "exit", "Polyglot", "Graal"));

    public static boolean allow(String name) {
        if (denied.contains(name)) {
            return false;
        }
        // The property is read again on every call, so a change applies to later checks; entries
        // are trimmed, so "quit, foo" also denies "foo".
        for (String s : System.getProperty(CONFIG_DENY, "").split(",")) {
            if (s.trim().equals(name)) {
                return false;
            }
        }
        return true;
    }
}
