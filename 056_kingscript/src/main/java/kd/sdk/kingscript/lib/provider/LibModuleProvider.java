/*
 * A source of script library modules, which getLibModules returns as a list.
 */
package kd.sdk.kingscript.lib.provider;

import java.util.List;

import kd.sdk.kingscript.lib.LibModule;

/**
 * 提供一组脚本库模块
 */
public interface LibModuleProvider {

    List<LibModule> getLibModules();
}
