/*
 * Classpath locations of the bundled Babel script and its preset and plugin files.
 * BabelTranspilerImpl loads asset_babel_min from here with getResource.
 */
package kd.sdk.kingscript.transpiler;

/**
 * 转译器常量池
 */
public final class TranspilerConst {
	/* Babel 编译器脚本 */
	public static String asset_babel_min = "/asset/transpiler/babel.min.js";
	public static String asset_babel_plugin_lolizer = "/asset/transpiler/babel_plugin_lolizer.js";
	/* 转译 import 语法的插件 */
	public static String asset_babel_plugin_trans_import = "/asset/transpiler/babel_plugin_trans_import.js";
	/* TypeScript 预设 */
	public static String asset_babel_preset_ts = "/asset/transpiler/babel_preset_ts.js";
}
