/*
 * Stores extra attributes for Truffle Source objects in a weak, synchronized side map; it
 * currently holds a single flag recording whether a source was compiled by tsc.
 */
package kd.sdk.kingscript.lib;

import com.oracle.truffle.api.source.Source;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Source 扩展属性设置
 */
public final class SourceAttributeSetter {

    public static void setTscCompiled(Source source, boolean tscCompiled) {
        // True is the default, so only a false value is stored and setting true just removes the
        // entry.
        if (tscCompiled) {
            attributes(source).remove("tscCompiled");
        } else {
            attributes(source).put("tscCompiled", false);
        }
    }

    public static boolean isTscCompiled(Source source) {
        Boolean tscCompiled = (Boolean) attributes(source).get("tscCompiled");
        return tscCompiled == null ? true : tscCompiled;
    }

    // Stock Truffle sources carry no custom attributes: they are kept here per source.
    private static final Map<Source, Map<String, Object>> attributeMaps = Collections.synchronizedMap(new WeakHashMap<>());

    private static Map<String, Object> attributes(Source source) {
        // Each source gets its own synchronized map on first use, so callers never receive null.
        return attributeMaps.computeIfAbsent(source, k -> Collections.synchronizedMap(new HashMap<>()));
    }
}
