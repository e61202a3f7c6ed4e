/*
 * Reports whether a script holds a debug directive, meaning a line whose trimmed text starts with
 * "///" and then, after optional spaces, ":debug"; for example, " /// :debug" matches but "x ///
 * :debug" does not.
 */
package kd.sdk.kingscript.debug;

/**
 * 脚本是否包含调试管理
 *
 */
public final class DebugScript {

    /**
     * 是否包含KingScript调试指令
     */
    public static boolean hasKingScriptDebugCommand(String script) {
        String[] lines = script.split("\n");
        for (String s : lines) {
            // The cheap contains test skips most lines before any trimming.
            if (s.contains("///")) {
                s = s.trim();
                if (s.startsWith("///")) {
                    s = s.substring(3).trim();
                    if (s.startsWith(":debug")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

}
