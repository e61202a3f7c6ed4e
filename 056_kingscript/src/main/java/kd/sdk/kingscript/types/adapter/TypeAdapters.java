/*
 * Builds the table that maps Java source types to script wrapper adapters, and does so only on the
 * first setup call. setup loads every TypeAdapterConfig through ServiceLoader and sorts them by
 * level ordinal. It first registers each config's explicit items, then scans each config's package
 * prefixes for @SdkScriptWrapper classes, with adapters built by collectAutoAdaptedItems. Both
 * phases append to the caller's three collections and share definedTypeMap and adaptedTACMap, so
 * an earlier mapping of a source type to a different target makes a later one throw
 * ScriptException. An adapter either calls a public static factory named by sharedOf or, for
 * self-wrapping types, DynamicScriptProxyWrapper.wrap.
 */
package kd.sdk.kingscript.types.adapter;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.sdk.annotation.SdkScriptWrapper;
import kd.sdk.kingscript.exception.ScriptException;
import kd.sdk.kingscript.log.Logs;
import kd.sdk.kingscript.performance.Collector;
import kd.sdk.kingscript.performance.Cost;
import kd.sdk.kingscript.types.ScriptObject;
import kd.sdk.kingscript.types.adapter.config.TypeAdapterConfig;
import kd.sdk.kingscript.types.adapter.config.TypeAdapterConfigItem;
import kd.sdk.kingscript.types.wrapper.DynamicScriptProxyWrapper;

import org.reflections.Reflections;
import org.reflections.scanners.Scanners;
import org.reflections.util.ConfigurationBuilder;
import org.slf4j.Logger;

public final class TypeAdapters {

    /**
     * Set by the first setup call; later calls return at once without touching their arguments,
     * even when those are different collections.
     */
    private static final AtomicBoolean loaded = new AtomicBoolean();
    private static final Logger logger = Logs.getLogger();

    /**
     * 加载扩展类加和配置(仅执行一次)
     * 
     * @param typeProcessorMap 内部使用的转化器映射结构
     * @param classes          内部处理类的顺序
     * @param configItems      内部管理的转化配置项
     */
    public static void setup(final Map<Class, TypeAdapterConfigItem> typeProcessorMap,
            final List<Class> classes,
            final List<TypeAdapterConfigItem> configItems) {
        // Only one thread wins the compareAndSet and runs the loading. The flag is set before
        // loading starts, so a load that throws is not tried again by later calls.
        if (loaded.compareAndSet(false, true)) {

            // 已定义的类型映射
            final Map<Class, Class> definedTypeMap = new HashMap<>();
            // Records which config claimed each source type, so a conflict message can name both
            // configs.
            final Map<Class, TypeAdapterConfig> adaptedTACMap = new HashMap<>();
            // 加载SPI
            List<TypeAdapterConfig> spiList = new ArrayList<>();
            // ServiceLoader.load(Class) finds providers through the thread context class loader.
            ServiceLoader<TypeAdapterConfig> sl = ServiceLoader.load(TypeAdapterConfig.class);
            for (Iterator<TypeAdapterConfig> iterator = sl.iterator(); iterator.hasNext();) {
                spiList.add(iterator.next());
            }
            // Configs whose level enum constant comes earlier register first; List.sort is stable,
            // so configs with the same level keep their discovery order.
            spiList.sort(Comparator.comparingInt(t -> t.level().ordinal()));

            // 首先加载显式定义的adapter
            for (TypeAdapterConfig currentTAC : spiList) {
                final List<TypeAdapterConfigItem<Object, ScriptObject>> configItems0 = currentTAC.getConfigItems();
                logger.info("[配置映射-" + currentTAC.level() + "] " + currentTAC.getClass().getName() + "配置项: "
                        + (configItems0 == null ? 0 : configItems0.size()));
                // A config with null or empty items is logged with count 0 and adds nothing.
                if (configItems0 == null || configItems0.isEmpty()) {
                    continue;
                }
                for (TypeAdapterConfigItem<Object, ScriptObject> item : configItems0) {

                    final Class sourceType = item.getSourceType();

                    Class adaptedTargetType = definedTypeMap.get(sourceType);
                    // Defining a source type again with the same target passes; it replaces the
                    // earlier entry in typeProcessorMap, while configItems and classes then hold
                    // that source type twice.
                    if (adaptedTargetType != null && adaptedTargetType != item.getTargetType()) {
                        TypeAdapterConfig alreadyDefineTAC = adaptedTACMap.get(sourceType);
                        throw new ScriptException("[配置映射] 重复定义" + sourceType.getName()
                                + "的封装对象: " + adaptedTargetType.getName() + "@" + alreadyDefineTAC + " 和 "
                                + item.getTargetType().getName() + "@" + currentTAC);
                    }

                    adaptedTACMap.put(sourceType, currentTAC);
                    typeProcessorMap.put(sourceType, item);
                    configItems.add(item);
                    classes.add(sourceType);
                    definedTypeMap.put(sourceType, item.getTargetType());

                    String msg = "[封装型]" + sourceType.getName() + " -> " + item.getTargetType().getName();
                    // A source type mapped to itself is logged as functional rather than as a
                    // wrapper.
                    if (sourceType == item.getTargetType()) {
                        msg = "[功能型]" + sourceType.getName();
                    }
                    logger.info("[配置映射] " + msg);
                }
            }

            // Shared by all configs, so a prefix listed by two configs is scanned only for the one
            // that sorted first.
            Set<String> scanedSet = new HashSet<>();
            // 再次通过@SdkScriptWrapper注解自动加载adapter
            for (TypeAdapterConfig currentTAC : spiList) {
                String[] packages = currentTAC.getAutoAdaptPackagePrefixes();
                // 未设置自动转化的包范围则直接忽略
                if (packages == null) {
                    // A null prefix array is treated as no packages, so this config takes part
                    // only in explicit mapping.
                    packages = new String[0];
                }
                List<String> tobeScanList = new ArrayList<>(packages.length);
                for (String pk : packages) {
                    if (scanedSet.add(pk)) {
                        tobeScanList.add(pk);
                    }
                }
                logger.info("[自动映射-" + currentTAC.level() + "] " + currentTAC.getClass().getName()
                        + "扫描包: " + Arrays.toString(packages) + "->" + tobeScanList);
                // Skips the scan when every prefix of this config was already scanned for an
                // earlier config.
                if (tobeScanList.isEmpty()) {
                    continue;
                }
                // The scan sees types registered by all explicit items and by earlier configs'
                // scans, so an annotated class that maps one of those source types to another
                // target throws.
                List<TypeAdapterConfigItem> items = collectAutoAdaptedItems(definedTypeMap, adaptedTACMap,
                        currentTAC,
                        tobeScanList.toArray(new String[tobeScanList.size()]));
                // No conflict check here, because collectAutoAdaptedItems already checked each
                // item against earlier registrations.
                for (TypeAdapterConfigItem item : items) {
                    final Class sourceType = item.getSourceType();
                    adaptedTACMap.put(sourceType, currentTAC);
                    typeProcessorMap.put(sourceType, item);
                    configItems.add(item);
                    classes.add(sourceType);
                    definedTypeMap.put(sourceType, item.getTargetType());

                    String msg = "[封装型]" + sourceType.getName() + " -> " + item.getTargetType().getName();
                    if (sourceType == item.getTargetType()) {
                        msg = "[功能型]" + sourceType.getName();
                    }
                    logger.info("[自动映射] " + msg);
                }
            }

        }
    }

    /**
     * 获取ScriptObject的{@link SdkScriptWrapper#sharedOf()}方法
     * 
     * <pre>
     * 规范定义方法为:
     * public static XxM sharedOf(X x){
     *      return XxM.of(x);
     * }
     * </pre>
     * 
     * 
     * @param scriptObjectType
     * @return 返回sharedOf方法，无合格方法时返回null；未实现ScriptObject时抛异常
     */
    public static Method getSdkScriptWrapperSharedOfMethod(Class<?> scriptObjectType) {
        // Returns null for unannotated classes and for self-wrapping ones whose javaType is the
        // class itself or Object. An annotated class that does not implement ScriptObject throws
        // before javaType is read.
        SdkScriptWrapper sdkScriptWrapper = scriptObjectType.getAnnotation(SdkScriptWrapper.class);
        if (sdkScriptWrapper != null) {
            if (!ScriptObject.class.isAssignableFrom(scriptObjectType)) {
                throw new ScriptException("[自动映射] " + scriptObjectType.getName() + "定义不规范，未实现接口: "
                        + ScriptObject.class.getName());
            }
            Class<?> sourceType = sdkScriptWrapper.javaType();
            if (sourceType != scriptObjectType && sourceType != Object.class) {
                return getSharedOfMethod(scriptObjectType, sourceType, sdkScriptWrapper.sharedOf());
            }
        }
        return null;
    }

    private static Method getSharedOfMethod(Class<?> targetType, Class<?> sourceType, String sharedOf) {
        try {
            // 方法 public static XxM sharedOf(Xx h){}
            Method method = targetType.getMethod(sharedOf, sourceType);
            return method == null
                    || !Modifier.isPublic(method.getModifiers())
                    || !Modifier.isStatic(method.getModifiers())
                            ? null
                            : method;
        } catch (NoSuchMethodException e) {
            // Fallback when there is no exact match: the first public static one-argument method
            // with that name whose parameter is a supertype of sourceType, such as
            // sharedOf(Object) for sourceType String. getMethods has no fixed order, so with
            // several candidates the one picked is not fixed.
            for (Method method : targetType.getMethods()) {
                if (sharedOf.equals(method.getName())
                        && method.getParameterCount() == 1 && Modifier.isPublic(method.getModifiers())
                        && Modifier.isStatic(method.getModifiers())
                        && method.getParameterTypes()[0].isAssignableFrom(sourceType)) {
                    return method;
                }
            }
        }
        // 找不到
        return null;
    }

    /**
     * 给定对象归属于当前java映射类型，即给定对象的所有类优先级，须为注解{@link SdkScriptWrapper}的类型均为自己
     *
     */
    public static boolean isWrapSelfObjectType(Object object) {
        // Walks the class and its superclasses, stopping before Object; each annotated class on
        // the way must wrap itself and unannotated ones pass. For example, an unannotated subclass
        // of a class annotated with javaType Foo, where Foo is another class, gives false.
        Class<?> cls = object.getClass();
        do {
            if (!isWrapSelfObjectType(cls)) {
                return false;
            }
            cls = cls.getSuperclass();
        } while (cls != null && cls != Object.class);
        return true;
    }

    /**
     * 判断给定注解了{@link SdkScriptWrapper}的类，是否为自身包装
     * 
     * @param objectType 注解{@link SdkScriptWrapper}的类
     * @return true为自身、反之非自身
     */
    public static boolean isWrapSelfObjectType(Class<?> objectType) {
        // An unannotated class counts as self-wrapping, which lets the walk above pass through
        // plain classes.
        SdkScriptWrapper sdkScriptWrapper = objectType.getAnnotation(SdkScriptWrapper.class);
        if (sdkScriptWrapper != null) {
            Class<?> sourceType = sdkScriptWrapper.javaType();
            return sourceType == objectType || sourceType == Object.class;
        }
        return true;
    }

    private static List<TypeAdapterConfigItem> collectAutoAdaptedItems(final Map<Class, Class> definedTypeMap,
            final Map<Class, TypeAdapterConfig> definedTACMap, TypeAdapterConfig currentTAC, String... packages) {
        // The scan is timed under this key and the cost is logged when the try block closes.
        try (Cost cost = Collector.cost("TypeAdapters.collectAutoAdaptedItems", currentTAC.getClass().getName())
                .logOnClose()) {
            List<TypeAdapterConfigItem> adapters = new ArrayList<>();
            // Only .class entries under the given prefixes are read, and only the types-annotated
            // index is built.
            final Reflections reflections = new Reflections(new ConfigurationBuilder().forPackages(packages)
                    .filterInputsBy(file -> file.endsWith(".class")).setScanners(Scanners.TypesAnnotated));
            // 按类名排序，保持顺序稳定
            Set<Class<?>> set = new TreeSet<>(Comparator.comparing(Class::getName));
            // The TreeSet orders classes by name so registration order does not depend on scan
            // order; two classes with the same name from different loaders collapse into one.
            set.addAll(reflections.getTypesAnnotatedWith(SdkScriptWrapper.class));
            for (Class<?> targetType : set) {
                SdkScriptWrapper sdkScriptWrapper = targetType.getAnnotation(SdkScriptWrapper.class);
                if (sdkScriptWrapper == null) {
                    continue;
                }
                // An annotated class that does not implement ScriptObject aborts the whole setup,
                // unlike the skips below.
                if (!ScriptObject.class.isAssignableFrom(targetType)) {
                    throw new ScriptException("[自动映射] " + targetType.getName() + "定义不规范，未实现接口: "
                            + ScriptObject.class.getName());
                }
                Class<?> sourceType = sdkScriptWrapper.javaType();
                // Non-public or abstract classes cannot serve as concrete wrappers and are
                // skipped. This check comes after the ScriptObject check, so an abstract class
                // without that interface still throws.
                if (!Modifier.isPublic(targetType.getModifiers())
                        || Modifier.isAbstract(targetType.getModifiers())) {
                    logger.info("[无需映射] [非实现]" + targetType.getName());
                    continue;
                }
                Class<?> definedTargetType = definedTypeMap.get(sourceType);
                // Conflict with a mapping from an explicit item or an earlier config's scan, keyed
                // by the annotation's javaType.
                if (definedTargetType != null && definedTargetType != targetType) {
                    TypeAdapterConfig alreadyDefineTAC = definedTACMap.get(sourceType);
                    throw new ScriptException("[自动映射] 重复定义" + sourceType.getName()
                            + "的映射: " + definedTargetType.getName() + "@" + alreadyDefineTAC + " 和 "
                            + targetType.getName() + "@" + currentTAC);
                }

                // 自身封装类型
                boolean wrapSelf = sourceType == targetType || sourceType == Object.class;

                String sharedOf = sdkScriptWrapper.sharedOf();
                try {
                    // 方法 public static XxM sharedOf(Xx h){}
                    Method method = getSharedOfMethod(targetType, sourceType, sharedOf);
                    // A factory on a self-wrapping type has no distinct source type to receive, so
                    // it is rejected.
                    if (method != null) {
                        if (wrapSelf) {
                            // 不支持
                            throw new ScriptException("[自动映射] 定义了" + sharedOf
                                    + "方法, 但@SdkScriptObject需指定javaType(不能为" + Object.class.getSimpleName() + "和"
                                    + targetType.getSimpleName() + "): "
                                    + targetType.getName() + "@" + currentTAC);
                        }
                        // Skips the reflective access check on each later invoke.
                        method.setAccessible(true);

                        // The adapter calls the static factory with a null receiver. An exception
                        // thrown by the factory arrives wrapped in InvocationTargetException and
                        // is rethrown through ScriptException.wrap.
                        TypeAdapterConfigItem adapterItem = new TypeAdapterConfigItem(
                                sourceType, targetType,
                                sdkScriptWrapper.includeSubTypes(), obj -> {
                                try {
                                    return method.invoke(null, obj);
                                } catch (Exception e) {
                                    throw ScriptException.wrap(e);
                                }
                            });
                        adapters.add(adapterItem);
                        continue;
                    }
                    // 无方法 public static XxM sharedOf(Xx h){}，则检查是否默认自身类型
                    if (wrapSelf) {// 应注意，若不注解SdkScriptWrapper，那么类获取不到
                        // 默认自身
                        sourceType = targetType;
                        // The adapter is keyed by the annotated class itself even when javaType
                        // was Object, and each object is wrapped in a DynamicScriptProxyWrapper.
                        TypeAdapterConfigItem adapterItem = new TypeAdapterConfigItem(
                                sourceType, targetType,
                                sdkScriptWrapper.includeSubTypes(),
                                obj -> {
                                    try {
                                        return DynamicScriptProxyWrapper.wrap(obj);
                                    } catch (Exception e) {
                                        throw ScriptException.wrap(e);
                                    }
                                });
                        adapters.add(adapterItem);
                        continue;
                    } // 否则，记录警告并忽略
                    // A class whose javaType is a separate type but has no matching factory yields
                    // no adapter and is only logged.
                    logger.warn("[自动映射] 忽略 " + targetType.getName()
                            + "，未定义封装方法: public static " + targetType.getSimpleName()
                            + " " + sharedOf + "(" + sourceType.getSimpleName() + ")");
                } catch (Exception e) {
                    // Any exception during lookup or adapter building is logged with the same
                    // warning, and the class is skipped instead of failing setup.
                    logger.warn("[自动映射] 忽略 " + targetType.getName()
                            + "，未定义封装方法: public static " + targetType.getSimpleName()
                            + " " + sharedOf + "(" + sourceType.getSimpleName() + ")");
                }
            }
            // Returned in class-name order, which setup keeps when it appends to classes and
            // configItems.
            return adapters;
        }
    }

}
