/*
 * Delegates every binding operation to a ScriptBindingImpl over the engine's ENGINE_SCOPE bindings
 * and adds the last export. Only clear has logic of its own, and it reads the const and global key
 * sets directly.
 */
package kd.sdk.kingscript.engine.bindings;

import com.oracle.truffle.js.scriptengine.GraalJSScriptEngine;

import java.util.ArrayList;
import java.util.Set;

import javax.script.ScriptContext;

import kd.sdk.kingscript.types.ScriptValue;

/**
 * 引擎作用域绑定的实现
 */
public final class ScriptBindingsImpl implements ScriptBindings {

    private final ScriptBindingImpl binding;
    /**
     * Volatile, so that a reader on another thread sees the latest export.
     */
    private volatile ScriptValue export;

    public ScriptBindingsImpl(GraalJSScriptEngine scriptEngine) {
        this.binding = new ScriptBindingImpl(scriptEngine.getBindings(ScriptContext.ENGINE_SCOPE));
    }

    public void setExport(ScriptValue export) {
        this.export = export;
    }

    @Override
    public ScriptValue getExport() {
        return export;
    }

    @Override
    public Object get(String key) {
        return binding.get(key);
    }

    @Override
    public void put(String key, Object value) {
        binding.put(key, value);
    }

    @Override
    public void putConst(String key, Object value) {
        binding.putConst(key, value);
    }

    @Override
    public void putGlobal(String key, Object value) {
        binding.putGlobal(key, value);
    }

    @Override
    public Object remove(String key) {
        return binding.remove(key);
    }

    /**
     * Removes the keys put here and the export. Const keys go only inside a ClearConstContext,
     * global keys stay.
     */
    @Override
    public void clear() {
        boolean clearConst = ClearConstContext.isActive();
        // The keys are copied first because removing them changes the set being iterated.
        for (String key : new ArrayList<>(binding.keySet())) {
            // For example, with plain "a", const "c" and global "g": outside a ClearConstContext
            // only "a" goes; inside one, "a" and "c" go and the const set is emptied; "g" stays
            // either way.
            if (binding.globalKeySet.contains(key) || (!clearConst && binding.constKeySet.contains(key))) {
                continue;
            }
            binding.remove(key);
        }
        if (clearConst) {
            binding.constKeySet.clear();
        }
        // The export is cleared in both cases.
        export = null;
    }

    @Override
    public boolean has(String key) {
        return binding.has(key);
    }

    @Override
    public Set<String> keySet() {
        return binding.keySet();
    }

    @Override
    public Set<String> constKeySet() {
        return binding.constKeySet();
    }

    @Override
    public Set<String> globalKeySet() {
        return binding.globalKeySet();
    }

    @Override
    public int size() {
        return binding.size();
    }
}
