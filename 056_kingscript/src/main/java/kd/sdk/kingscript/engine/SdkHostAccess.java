/*
 * Shared host access policy that lets scripts use public members, implement Java interfaces and
 * classes, and treat arrays, lists, iterables and iterators as script collections.
 */
package kd.sdk.kingscript.engine;

import org.graalvm.polyglot.HostAccess;

/**
 * 脚本访问 Java 对象的策略: 公有成员、接口实现、数组、List 与迭代器
 */
public final class SdkHostAccess {

    public static final HostAccess SDK = HostAccess.newBuilder()
            .allowPublicAccess(true)
            .allowAllImplementations(true)
            .allowAllClassImplementations(true)
            .allowArrayAccess(true)
            .allowListAccess(true)
            .allowIterableAccess(true)
            .allowIteratorAccess(true)
            .build();
}
