/*
 * A polyglot proxy object that can unwrap its underlying value; by default, writing a member
 * invokes that member as an executable with the value.
 */
package kd.sdk.kingscript.types.wrapper;

import org.graalvm.polyglot.Value;
import org.graalvm.polyglot.proxy.ProxyExecutable;
import org.graalvm.polyglot.proxy.ProxyObject;

public interface ScriptProxyWrapper<T> extends ProxyObject, ScriptObjectWrapper<T> {

    T unwrap();

    default void putMember(String key, Value value) {
        ProxyExecutable member = (ProxyExecutable) getMember(key);
        member.execute(value);
    }

}
