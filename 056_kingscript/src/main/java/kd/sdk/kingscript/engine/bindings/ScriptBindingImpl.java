/*
 * Wraps a javax.script Bindings so values can be stored in three modes, plain, const and global,
 * and all of them are written to the same underlying bindings. Const and global keys are tracked
 * in two sets. doPut refuses any further write to a key in either set, whatever mode the new write
 * uses. Reads convert the stored value through Types.js2java, while remove, clear, has, keySet and
 * size pass straight through to the wrapped bindings.
 */
package kd.sdk.kingscript.engine.bindings;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.script.Bindings;

import kd.sdk.kingscript.exception.ScriptException;
import kd.sdk.kingscript.types.Types;

/**
 * bindings实现
 */
public final class ScriptBindingImpl implements ScriptBinding {

    private enum ScopeTypeEnum {
        NORMAL, CONST, GLOBAL
    }

    /**
     * Keys written through putConst; once a key is added here it blocks every later put, putConst
     * or putGlobal on that key.
     */
    final Set<String> constKeySet = new HashSet<>();
    final Set<String> globalKeySet = new HashSet<>();

    private final Bindings bindings;

    public ScriptBindingImpl(Bindings bindings) {
        this.bindings = bindings;
    }

    @Override
    public Object get(String key) {
        // Values are converted on read, not on write, so remove returns the raw stored object with
        // no conversion.
        return Types.js2java(bindings.get(key));
    }

    @Override
    public void put(String key, Object value) {
        doPut(key, value, ScopeTypeEnum.NORMAL);
    }

    @Override
    public void putConst(String key, Object value) {
        doPut(key, value, ScopeTypeEnum.CONST);
    }

    @Override
    public void putGlobal(String key, Object value) {
        doPut(key, value, ScopeTypeEnum.GLOBAL);
    }

    private void doPut(String key, Object value, ScopeTypeEnum type) {
        // Both checks run before the switch, so a key already marked const or global throws even
        // for a plain put; e.g. putConst("a", 1) followed by put("a", 2) fails.
        if (constKeySet.contains(key)) {
            throw new ScriptException("const属性不可重新赋值: " + key);
        }
        if (globalKeySet.contains(key)) {
            throw new ScriptException("global属性不可重新赋值: " + key);
        }
        // All three modes store the value the same way; CONST and GLOBAL differ only in which set
        // records the key, and the key is recorded after the value is stored.
        switch (type) {
            case NORMAL:
                bindings.put(key, value);
                break;
            case CONST:
                bindings.put(key, value);
                constKeySet.add(key);
                break;
            case GLOBAL:
                bindings.put(key, value);
                globalKeySet.add(key);
                break;
        }
    }

    @Override
    public Object remove(String key) {
        return bindings.remove(key);
    }

    @Override
    public void clear() {
        bindings.clear();
    }

    @Override
    public boolean has(String key) {
        return bindings.containsKey(key);
    }

    @Override
    public Set<String> keySet() {
        return bindings.keySet();
    }

    @Override
    public Set<String> constKeySet() {
        // Read-only views of the live sets: callers see later additions but cannot add or remove
        // keys.
        return Collections.unmodifiableSet(constKeySet);
    }

    @Override
    public Set<String> globalKeySet() {
        return Collections.unmodifiableSet(globalKeySet);
    }

    @Override
    public int size() {
        return bindings.size();
    }
}
