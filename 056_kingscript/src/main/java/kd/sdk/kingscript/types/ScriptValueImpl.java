/*
 * Wraps a GraalVM polyglot Value behind the ScriptValue interface and forwards member access, type
 * checks and conversions to it. Execution first converts each argument with Types.java2js and
 * rethrows any failure through ScriptException.wrap. Members and call results are wrapped again
 * through create, so a null Value gives null rather than a wrapper. Array and Java-object
 * conversion go through Types.js2java element by element.
 */
package kd.sdk.kingscript.types;

import java.util.Set;

import kd.sdk.kingscript.exception.ScriptException;

import org.graalvm.polyglot.Value;

/**
 * JavaScript value implementation.
 * 
 */
public final class ScriptValueImpl implements ScriptValue {

    /**
     * Every wrapped result goes through this factory, and a null polyglot value maps to null, so
     * callers of getMember and execute must null-check the result.
     */
    public static ScriptValue create(Value value) {
        return value == null ? null : new ScriptValueImpl(value);
    }

    /**
     * 空的参数array {@code Object[] args=new Object[0]}
     */
    private final static Object[] EMPTY_ARGS = new Object[0];
    /**
     * 引擎JS对象
     */
    private final Value jsValue;

    private ScriptValueImpl(Value jsValue) {
        this.jsValue = jsValue;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ScriptValue getMember(final String identifier) {
        return create(this.jsValue.getMember(identifier));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasMembers() {
        return this.jsValue.hasMembers();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Set<String> getMemberKeys() {
        return this.jsValue.getMemberKeys();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasMember(final String identifier) {
        return this.jsValue.hasMember(identifier);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void putMember(final String identifier, final Object value) {
        this.jsValue.putMember(identifier, value);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean removeMember(final String identifier) {
        return this.jsValue.removeMember(identifier);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean canExecute() {
        return this.jsValue.canExecute();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ScriptValue execute(Object... arguments) {
        // Catches Throwable rather than only engine errors, so a conversion failure in java2js,
        // such as having no engine context on this thread, is also rethrown through
        // ScriptException.wrap.
        try {
            return create(this.jsValue.execute(java2js(arguments)));
        } catch (Throwable e) {
            throw ScriptException.wrap(e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void executeVoid(Object... arguments) {
        try {
            this.jsValue.executeVoid(java2js(arguments));
        } catch (Throwable e) {
            throw ScriptException.wrap(e);
        }
    }

    /**
     * 转化传递给js方法的参数
     * <p>
     * 所有java参数转化为js参数
     * </p>
     * 
     * @param arguments java参数array
     * @return 返回转化后的js参数array
     */
    private Object[] java2js(Object... arguments) {
        // A null varargs array, as from execute((Object[]) null), becomes the shared empty array,
        // so the call runs with no arguments.
        if (arguments == null) {
            return EMPTY_ARGS;
        }
        // Converts in place: the caller's array slots are overwritten with polyglot Values, and
        // Types.java2js returns any element that is already a Value unchanged.
        for (int i = 0; i < arguments.length; i++) {
            arguments[i] = Types.java2js(arguments[i]);
        }
        return arguments;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public <T> T as(Class<T> type) {
        return this.jsValue.as(type);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object asJavaObject() {
        return Types.js2java(this.jsValue);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object[] asArray() {
        // getArraySize returns a long that is narrowed to int here; each element is unwrapped
        // through js2java, so a JS array of 3 items gives a 3-slot Object[].
        int n = (int) this.jsValue.getArraySize();
        Object[] ret = new Object[n];
        for (int i = 0; i < n; i++) {
            ret[i] = Types.js2java(this.jsValue.getArrayElement(i));
        }
        return ret;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isBoolean() {
        return this.jsValue.isBoolean();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean asBoolean() {
        return this.jsValue.asBoolean();
    }

}
