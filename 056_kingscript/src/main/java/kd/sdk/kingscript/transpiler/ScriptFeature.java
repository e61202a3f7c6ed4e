/*
 * Records, in first-seen order, the module paths a script imports and the Java types it names,
 * each with the line where it first appears.
 */
package kd.sdk.kingscript.transpiler;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 脚本特征: 导入的模块路径和 $.type 使用的 Java 类型, 各带首次出现的行号
 */
public final class ScriptFeature {

    private final Map<String, Integer> importInternalPath = new LinkedHashMap<>();
    private final Map<String, Integer> constructorType = new LinkedHashMap<>();

    public Map<String, Integer> getImportInternalPath() {
        return importInternalPath;
    }

    public Map<String, Integer> getConstructorType() {
        return constructorType;
    }

    public void addImportInternalPath(String path, int line) {
        importInternalPath.putIfAbsent(path, line);
    }

    public void addConstructorType(String type, int line) {
        constructorType.putIfAbsent(type, line);
    }
}
