/*
 * Holds the Babel settings one transpiler uses: output flags, target version, presets and plugins.
 * BabelTranspilerImpl reads them once when it initialises and builds its transform scripts from
 * them. optionsKey condenses the whole configuration into a string that separates cached results
 * of different configurations.
 */
package kd.sdk.kingscript.transpiler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.sdk.kingscript.transpiler.plugin.BabelPlugin;
import kd.sdk.kingscript.transpiler.preset.BabelPreset;
import kd.sdk.kingscript.transpiler.preset.TypeScriptPreset;

/**
 * 转译配置
 */
public class TranslationOptions {
	// 是否压缩代码
	private boolean minified = true;
	// 是否返回抽象语法树
	private boolean genAST = false;
	// 是否返回Source Map
	private boolean genSourceMaps = false;
	// 是否在转译结果中保留注释
	private boolean comments = false;
	// Babel的Presets
	private List<BabelPreset> presets = new ArrayList<>();
	// Babel的Plugins
	private List<BabelPlugin> plugins = new ArrayList<>();
	/**
	 * Defaults to ES6, whose preset name the transpiler always appends after the configured
	 * presets.
	 */
	private TargetVersion targetVersion = TargetVersion.ES6;

	/**
	 * With defaults and debug false this yields "ES6|01000" followed by the presets list's string
	 * form, '|', and the plugins list's string form. Cache entries are shared only when those list
	 * strings also match.
	 */
	public String optionsKey(boolean debug) {
		return targetVersion.name() + '|' + (debug ? '1' : '0')
				+ (minified ? '1' : '0') + (genAST ? '1' : '0')
				+ (genSourceMaps ? '1' : '0') + (comments ? '1' : '0') + presets
				+ '|' + plugins;
	}

	public boolean isMinified() {
		return minified;
	}

	public void setMinified(boolean minified) {
		this.minified = minified;
	}

	/**
	 * Every new instance starts with the TypeScript preset first, and removePreset can drop it.
	 */
	public TranslationOptions() {
		addPreset(TypeScriptPreset.getInstance());
	}

	public TargetVersion getTargetVersion() {
		return targetVersion;
	}

	public void setTargetVersion(TargetVersion targetVersion) {
		this.targetVersion = targetVersion;
	}

	/**
	 * Returns a read-only view, so callers change presets only through addPreset and removePreset,
	 * and those changes show through the view.
	 */
	public List<BabelPreset> getPresets() {
		return Collections.unmodifiableList(presets);
	}

	/**
	 * Duplicates are allowed. The transpiler evaluates each distinct source once but keeps every
	 * name in the preset list.
	 */
	public void addPreset(BabelPreset preset) {
		presets.add(preset);
	}

	/**
	 * Removes only the first matching entry.
	 */
	public void removePreset(BabelPreset preset) {
		presets.remove(preset);
	}

	public List<BabelPlugin> getPlugins() {
		return Collections.unmodifiableList(plugins);
	}

	public void addPlugin(BabelPlugin plugin) {
		plugins.add(plugin);
	}

	public void removePlugin(BabelPlugin plugin) {
		plugins.remove(plugin);
	}

	public boolean isGenAST() {
		return genAST;
	}

	public void setGenAST(boolean genAST) {
		this.genAST = genAST;
	}

	public boolean isGenSourceMaps() {
		return genSourceMaps;
	}

	public void setGenSourceMaps(boolean genSourceMaps) {
		this.genSourceMaps = genSourceMaps;
	}

	public boolean isComments() {
		return comments;
	}

	public void setComments(boolean comments) {
		this.comments = comments;
	}
}
