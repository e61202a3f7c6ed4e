/*
 * Resolves which resource names a method must release, from @ReleaseResource annotations on it or,
 * failing that, on same-signature methods in interfaces of its declaring class and superclasses.
 * getResources caches per Method; getResources0 builds the list and, for interface methods, calls
 * back into getResources, so superinterfaces are also searched.
 */
package kd.sdk.lifecycle;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 功能描述: 获取被@ReleaseResource标记的方法应该去释放的资源
 */
public final class ReleaseResourceUtil {
    private ReleaseResourceUtil() {
        // stop new
    }

    // 方法 -> 资源列表 的缓存
    private static final Map<Method, List<String>> resourcesMap = new ConcurrentHashMap<>();

    /**
     * 获取指定方法应该释放的资源，结果会被缓存
     *
     * @param method 目标方法
     * @return 资源集合
     */
    public static List<String> getResources(Method method) {
        List<String> list = resourcesMap.get(method);
        if (list == null) {
            // 在映射函数之外计算，因为计算过程会递归访问缓存
            list = getResources0(method);
            // Two threads may both compute a list, but putIfAbsent makes every caller return
            // whichever list was stored first.
            List<String> prev = resourcesMap.putIfAbsent(method, list);
            if (prev != null) {
                list = prev;
            }
        }
        return list;
    }

    /**
     * 读取方法上的ReleaseResource注解，没有时从所实现接口的同名方法上递归查找
     *
     * @param method 目标方法
     * @return 资源集合
     */
    private static List<String> getResources0(Method method) {
        ReleaseResource r = method.getAnnotation(ReleaseResource.class);
        ReleaseResources l = method.getAnnotation(ReleaseResources.class);

        // Java's repeatable handling means a single annotation shows up as r, while two or more
        // show up only inside the container l.
        if (r == null && l == null) {
            // 父类的接口方法可能会有注解,子类的实现方法可能没注解,尝试递归从父类的接口上获取注解
            List<Class<?>> interfaces = getAllInterfaces(method.getDeclaringClass());
            if (interfaces.isEmpty()) {
                return Collections.emptyList();
            }
            List<String> ret = new ArrayList<>(2);
            for (Class<?> cls : interfaces) {
                try {
                    // This looks only at methods declared on that interface, and a missing one is
                    // skipped.
                    Method m = cls.getDeclaredMethod(method.getName(), method.getParameterTypes());
                    List<String> list = getResources(m);
                    if (!list.isEmpty()) {
                        // Merging keeps first-seen order without duplicates: interface A giving
                        // [x] then B giving [x, y] yields [x, y].
                        if (ret.isEmpty()) {
                            ret.addAll(list);
                        } else {
                            for (String res : list) {
                                if (!ret.contains(res)) {
                                    ret.add(res);
                                }
                            }
                        }
                    }
                } catch (NoSuchMethodException e) {
                    // no-op
                }
            }
            // An empty result is also cached, so an unannotated method is not searched again.
            return Collections.unmodifiableList(ret);
        }
        List<String> ret = new ArrayList<>(2);
        if (r != null) {
            ret.add(r.value());
        }
        if (l != null) {
            for (ReleaseResource item : l.value()) {
                String v = item.value();
                if (!ret.contains(v)) {
                    ret.add(v);
                }
            }
        }
        return Collections.unmodifiableList(ret);
    }

    /**
     * 获取类及其父类直接实现的所有接口(去重并保持顺序)。
     *
     * @param clazz 目标类
     * @return 接口的class集合
     */
    private static List<Class<?>> getAllInterfaces(Class<?> clazz) {
        List<Class<?>> interfaces = new ArrayList<>(4);
        // 优先添加类自身直接实现的接口
        for (Class<?> intf : clazz.getInterfaces()) {
            interfaces.add(intf);
        }
        // 递归处理超类，保持接口的去重
        if (clazz.getSuperclass() != null) {
            for (Class<?> cls : getAllInterfaces(clazz.getSuperclass())) {
                // A superclass interface already added for the class itself is not listed twice,
                // and the class's own interfaces come first.
                if (!interfaces.contains(cls)) {
                    interfaces.add(cls);
                }
            }
        }
        return interfaces;
    }
}
