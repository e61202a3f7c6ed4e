package kd.sdk.kingscript.lib;

import com.oracle.truffle.api.source.Source;

/**
 * Source 扩展属性设置
 */
public final class SourceAttributeSetter {

    public static void setTscCompiled(Source source, boolean tscCompiled) {
        // Only false is stored; a missing attribute means compiled.
        if (tscCompiled) {
            source.getCustomAttributeMap().remove("tscCompiled");
        } else {
            source.getCustomAttributeMap().put("tscCompiled", false);
        }
    }

    public static boolean isTscCompiled(Source source) {
        Boolean tscCompiled = (Boolean) source.getCustomAttributeMap().get("tscCompiled");
        // An absent attribute reads as true.
        return tscCompiled == null ? true : tscCompiled;
    }
}
