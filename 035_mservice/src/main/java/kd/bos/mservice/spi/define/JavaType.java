/*
 * Maps Java type names onto a small set of parameter kinds through one lookup table that is built
 * when the enum loads.
 */
package kd.bos.mservice.spi.define;

import java.util.HashMap;
import java.util.Map;

/**
 * 服务参数的java类型，ParamDefine中以常量名保存
 */
public enum JavaType {
    BOOLEAN("boolean", "java.lang.Boolean"),
    BYTE("byte", "java.lang.Byte"),
    SHORT("short", "java.lang.Short"),
    INT("int", "java.lang.Integer"),
    LONG("long", "java.lang.Long"),
    FLOAT("float", "java.lang.Float"),
    DOUBLE("double", "java.lang.Double"),
    CHAR("char", "java.lang.Character"),
    STRING("java.lang.String"),
    OBJECT("java.lang.Object");

    private static final Map<String, JavaType> TYPES = new HashMap<>();

    static {
        for (JavaType type : values()) {
            TYPES.put(type.name(), type);
            for (String javaTypeName : type.javaTypeNames) {
                TYPES.put(javaTypeName, type);
            }
        }
    }

    private final String[] javaTypeNames;

    JavaType(String... javaTypeNames) {
        this.javaTypeNames = javaTypeNames;
    }

    /**
     * 由java类型名(如int、java.lang.Integer)或常量名(如INT)取得类型；
     * 其他类型，包括数组、泛型和自定义类，都为OBJECT
     */
    public static JavaType getType(String javaTypeName) {
        JavaType type = TYPES.get(javaTypeName);
        // HashMap.get(null) also finds nothing, so null gives OBJECT as well.
        return type == null ? OBJECT : type;
    }
}
