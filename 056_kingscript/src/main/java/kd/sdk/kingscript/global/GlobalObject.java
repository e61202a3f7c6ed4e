/*
 * Prepares a GraalJS realm's global object for scripts and provides helpers that define data
 * properties on JS objects. setupInterop defines NULL as undefined and exposes the Java interop
 * object as $ with a packages member. It then deletes every string-keyed global that
 * GlobalNamesConf does not allow. The put helpers differ only in attributes: putProperty stays
 * writable and configurable but hidden from enumeration, while the const variants are read-only
 * and non-configurable. putConstPropertyEnumerable is also visible in enumeration and uses the
 * current realm rather than a passed-in one. getGlobalMembers lists the SDK-defined global names.
 */
package kd.sdk.kingscript.global;

import com.oracle.truffle.api.object.DynamicObject;
import com.oracle.truffle.api.object.Property;
import com.oracle.truffle.js.lang.JavaScriptLanguage;
import com.oracle.truffle.js.runtime.JSRealm;
import com.oracle.truffle.js.runtime.JSRuntime;
import com.oracle.truffle.js.runtime.Strings;
import com.oracle.truffle.js.runtime.Symbol;
import com.oracle.truffle.js.runtime.objects.JSAttributes;
import com.oracle.truffle.js.runtime.objects.JSDynamicObject;
import com.oracle.truffle.js.runtime.objects.JSObject;
import com.oracle.truffle.js.runtime.objects.JSObjectUtil;
import com.oracle.truffle.js.runtime.objects.Undefined;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import kd.sdk.kingscript.engine.ScriptOptions;

/**
 * 全局对象实现
 */
public class GlobalObject {

    /**
     * Fixed set built once at class load and wrapped read-only, so callers cannot change it.
     */
    private static final Set<String> globalMembers;

    static {
        Set<String> set = new HashSet<>();
        set.add("Long");
        set.add("Date");
        set.add("BigDecimal");
        set.add("superObject");
        set.add("defineClass");
        set.add("createObject");
        globalMembers = Collections.unmodifiableSet(set);
    }

    /**
     * 获取SDK自定义全局顶级对象
     *
     * @return 自定义全局顶级对象，如：Long, Date, BigDecimal...等
     */
    public static Set<String> getGlobalMembers() {
        return globalMembers;
    }

    /**
     * 全局顶级对象设置
     */
    public static void setupInterop(JSRealm realm, ScriptOptions options) {
        JSDynamicObject globalObject = realm.getGlobalObject();

        // null undefined处理
        GlobalObject.putGlobalConstProperty("NULL", Undefined.instance, realm);

        // java interop处理
        DynamicObject kingscriptObject = (DynamicObject) JSObject.get(globalObject, Strings.fromJavaString("Java"));
        // $ and the global Java name refer to the same object, so packages is defined on that
        // object for both; $ and packages are const, so scripts cannot reassign them.
        GlobalObject.putGlobalConstProperty("$", kingscriptObject, realm);
        GlobalObject.putConstProperty(kingscriptObject, "packages", JSObject.get(globalObject, Strings.fromJavaString("Packages")), realm);

        // 全局命名空间处理
        for (Property property : globalObject.getShape().getPropertyList()) {
            Object key = property.getKey();
            if (key instanceof Symbol) {
                continue;
            }
            if (GlobalNamesConf.allow(String.valueOf(key))) {
                continue;
            }
            JSObject.delete(globalObject, key);
        }
    }

    /**
     * 定义GlobalObject Property
     */
    public static void putGlobalProperty(Object key, Object value, JSRealm realm) {
        putProperty(realm.getGlobalObject(), key, value, realm);
    }

    /**
     * 定义GlobalObject Const Property
     */
    public static void putGlobalConstProperty(Object key, Object value, JSRealm realm) {
        putConstProperty(realm.getGlobalObject(), key, value, realm);
    }

    /**
     * 定义DynamicObject的属性
     */
    public static void putProperty(DynamicObject jsObject, Object key, Object value, JSRealm realm) {
        JSObjectUtil.putDataProperty(realm.getContext(), (JSDynamicObject) jsObject, propertyKey(key), value,
                JSAttributes.getDefaultNotEnumerable());
    }

    /**
     * 定义DynamicObject的属性
     */
    public static void putConstProperty(DynamicObject jsObject, Object key, Object value, JSRealm realm) {
        // Not writable and not configurable, so scripts can neither reassign nor delete the
        // property, nor change its attributes.
        JSObjectUtil.putDataProperty(realm.getContext(), (JSDynamicObject) jsObject, propertyKey(key), value,
                JSAttributes.notConfigurableNotEnumerableNotWritable());
    }

    /**
     * 密封DynamicObject
     *
     * @param jsObject  DynamicObject
     * @param sealIfNot 是否执行密封
     */
    public static void setSealed(DynamicObject jsObject, boolean sealIfNot) {
        assert JSRuntime.isObject(jsObject);
        // The object is sealed (not frozen) only when the flag is true.
        if (sealIfNot) {
            // Passing false selects sealing over freezing: properties cannot be added or removed,
            // but existing ones remain writable.
            JSObject.setIntegrityLevel((JSDynamicObject) jsObject, false);
        }
    }

    /**
     * 定义GlobalObject Property
     */
    public static void putConstPropertyEnumerable(Object key, Object value) {
        JSRealm realm = JavaScriptLanguage.getCurrentJSRealm();
        // Unlike the other helpers, this one takes no realm argument and needs a JS realm to be
        // current when it is called.
        JSObjectUtil.putDataProperty(realm.getContext(), realm.getGlobalObject(), propertyKey(key), value,
                JSAttributes.notConfigurableEnumerableNotWritable());
    }

    /**
     * GraalJS 22.3 keys properties by TruffleString: a Java string key is converted.
     */
    private static Object propertyKey(Object key) {
        // Non-String keys such as Symbols pass through unchanged.
        return key instanceof String ? Strings.fromJavaString((String) key) : key;
    }
}
