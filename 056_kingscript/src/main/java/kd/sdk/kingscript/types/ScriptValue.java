package kd.sdk.kingscript.types;

import java.util.Set;

/**
 * Javascript value interface (like the {@link org.graalvm.polyglot.Value}).
 * 
 * 
 */
public interface ScriptValue extends ScriptObject {

    /**
     * Returns the member with the associated key as a value. The returned member
     * may be <code>null</code>. In Javascript, <code>value.key</code> or
     * <code>value["key"]</code>.
     *
     * @param identifier A string value the represents an object member.
     * @return An value representing the requested object member else
     *         <code>null</code> if it does not exist
     */
    ScriptValue getMember(String identifier);

    /**
     * Returns <code>true</code> if the value has object members.
     *
     * @return <code>true</code> if object members are supported, else
     *         <code>false</code>.
     */
    boolean hasMembers();

    /**
     * Returns a set of object member keys if the value
     * {@link ScriptValue#hasMembers() has members}.
     *
     * @return the member keys
     */
    Set<String> getMemberKeys();

    /**
     * Checks if the object member with the associated key exists.
     *
     * @param identifier A string value the represents an object member.
     * @return <code>true</code> if the value has the member, else
     *         <code>false</code>.
     */
    boolean hasMember(String identifier);

    /**
     * Sets the object member with the associated key to a new value.
     * <p>
     * For example
     * <code>member.putMember("key", new Type("object"));</code>
     *
     * @param identifier The name of the member.
     * @param value      the new member value
     */
    void putMember(String identifier, Object value);

    /**
     * Removes the object member with the provided key. Returns <code>true</code> if
     * an existing member property was removed, else false.
     *
     * @param identifier the name of the property to remove
     * @return <code>true</code> if the member was removed
     */
    boolean removeMember(String identifier);

    /**
     * Returns <code>true</code> if and only if the value is executable.
     * <p>
     * If the value can be executed it supports the {@link #execute(Object...)} and
     * {@link #executeVoid(Object...)} methods. For example, Javascript functions or
     * classes can be executable.
     *
     * @return <code>true</code> if an object is executable, else
     *         <code>false</code>
     */
    boolean canExecute();

    /**
     * Executes this value if it can {@link ScriptValue#canExecute() be executed}
     * and returns the result.
     * <p>
     * The arguments are {@link Types#java2js converted} to Javascript values before
     * the call. Errors raised during execution are thrown as
     * {@link kd.sdk.kingscript.exception.ScriptException}.
     *
     * @param arguments Any number of {@link Types#java2js convertible} values
     *                  passed to the executable.
     * @return the result wrapped as a {@link ScriptValue}, or <code>null</code>.
     */
    ScriptValue execute(Object... arguments);

    /**
     * Executes this value if it can {@link ScriptValue#canExecute() be executed},
     * and ignores the resulting value.
     * <p>
     * The arguments are {@link Types#java2js converted} to Javascript values before
     * the call. Errors raised during execution are thrown as
     * {@link kd.sdk.kingscript.exception.ScriptException}.
     *
     * @param arguments Any number of {@link Types#java2js convertible} values
     *                  passed to the executable.
     * 
     */
    void executeVoid(Object... arguments);

    /**
     * Converts the value to the given Java type. If the value cannot be
     * represented as the given target type, then a {@link ClassCastException} is
     * thrown.
     *
     * @param type The type literal representing the result type.
     * @return the converted value
     */
    <T> T as(Class<T> type);

    /**
     * 转为java对象
     * 
     */
    Object asJavaObject();

    /**
     * 转为数组Object[]
     * @return 数组元素转为java对象后的数组
     */
    Object[] asArray();

    /**
     * Returns <code>true</code> if and only if this value is a Javascript boolean.
     *
     * @return <code>true</code> if Javascript boolean, else <code>false</code>.
     */
    boolean isBoolean();

    /**
     * Returns this value as a Javascript boolean.
     *
     * @return a boolean.
     */
    boolean asBoolean();

}
