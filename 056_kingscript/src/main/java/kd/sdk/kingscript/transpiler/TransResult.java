/*
 * Wraps Babel's transform result both as the polyglot Value and as a Java map unwrapped by
 * TypeConvertInterceptor, together with the ScriptFeature gathered during translation. The code
 * field starts as the map's "code" entry, and map and ast can be read from either view.
 */
package kd.sdk.kingscript.transpiler;

import java.util.Map;

import kd.sdk.kingscript.types.convert.TypeConvertInterceptor;

import org.graalvm.polyglot.Value;

/**
 * TypeScript 转译后的结果
 */
public final class TransResult {
	private final Value jsValue;
	private final ScriptFeature scriptFeature;
	private final Map<String, Object> javaTypedValue;
	private String code;

	public TransResult(Value jsValue, ScriptFeature scriptFeature) {
		this.jsValue = jsValue;
		this.scriptFeature = scriptFeature;
		// Unchecked cast: the unwrapped value is expected to be a map that holds a String under
		// "code".
		this.javaTypedValue = (Map<String, Object>) TypeConvertInterceptor
				.hook_unwrap(jsValue);
		this.code = (String) javaTypedValue.get("code");
	}

	public ScriptFeature getScriptFeature() {
		return scriptFeature;
	}

	/**
	 * Writes the new code to both the field and the JS object's code member, so getCode and the
	 * Value agree.
	 */
	public void setCode(String code) {
		this.code = code;
		jsValue.putMember("code", code);
	}

	public String getCode() {
		return code;
	}

	public Map<String, Object> getMap() {
		return (Map<String, Object>) javaTypedValue.get("map");
	}

	public Value getMapValue() {
		return jsValue.getMember("map");
	}

	public Map<String, Object> getAst() {
		return (Map<String, Object>) javaTypedValue.get("ast");
	}

	public Value getAstValue() {
		return jsValue.getMember("ast");
	}

	@Override
	public String toString() {
		return code;
	}
}
