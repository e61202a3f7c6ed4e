/*
 * Scans script source with two regular expressions. It records module paths from import,
 * export-from, dynamic import and require, and class names passed to $.type or Java.type, each
 * with its line number, into the given ScriptFeature. The code is returned unchanged.
 */
package kd.sdk.kingscript.transpiler.model.translator;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.sdk.kingscript.transpiler.ScriptFeature;

/**
 * 扫描脚本, 把模块导入和 $.type/Java.type 使用的类型记入 ScriptFeature; 代码原样返回。
 */
public final class Translator {

    /**
     * Group 1 is the quoted path; for import { a } from "lib/x", group 1 is lib/x.
     */
    private static final Pattern IMPORT = Pattern.compile(
            "(?:\\bimport\\s*(?:[\\w$*{}\\s,]+\\s*from\\s*)?|\\bexport\\s*[\\w$*{}\\s,]*\\s*from\\s*|\\bimport\\s*\\(\\s*|\\brequire\\s*\\(\\s*)['\"]([^'\"]+)['\"]");
    /**
     * Only a string literal argument matches, so a type named through a variable is not recorded.
     */
    private static final Pattern TYPE = Pattern.compile("(?:\\$|\\bJava)\\s*\\.\\s*type\\s*\\(\\s*['\"]([^'\"]+)['\"]");

    /**
     * Relative imports ("./", "../") stay inside their module and are not recorded.
     */
    public static String transDefault(String code, ScriptFeature scriptFeature) {
        Matcher m = IMPORT.matcher(code);
        while (m.find()) {
            String path = m.group(1);
            if (!path.startsWith("./") && !path.startsWith("../")) {
                scriptFeature.addImportInternalPath(path, lineOf(code, m.start(1)));
            }
        }
        m = TYPE.matcher(code);
        while (m.find()) {
            scriptFeature.addConstructorType(m.group(1), lineOf(code, m.start(1)));
        }
        return code;
    }

    private static int lineOf(String code, int index) {
        int line = 1;
        for (int i = 0; i < index; i++) {
            if (code.charAt(i) == '\n') {
                line++;
            }
        }
        return line;
    }
}
