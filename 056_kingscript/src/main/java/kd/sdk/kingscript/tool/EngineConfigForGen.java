/*
 * Decides whether a class or package name belongs to the GraalVM packages or to the script
 * runtime's own wrapper and builtin packages, so that generation can skip it. The Class overload
 * takes the class's package name and passes it to the String check.
 */
package kd.sdk.kingscript.tool;

/**
 * 引擎配置
 */
public final class EngineConfigForGen {

  public static final String SDK_REPLACED_TYPE_NAMESPACE = "kk";

  private static final String ignore_graaljs_types = "org.graalvm.";
  private static final String ignore_package_types_wrapper = "kd.sdk.kingscript.types.wrapper";
  private static final String ignore_package_types_wrapper_prefix = "kd.sdk.kingscript.types.wrapper.";
  private static final String ignore_package_types_builtins = "kd.sdk.kingscript.types.builtins";
  private static final String ignore_package_types_builtins_prefix = "kd.sdk.kingscript.types.builtins.";


  public static boolean skipInnerWrapper(Class<?> cls) {
    return skipInnerWrapper(cls.getPackage().getName());
  }

  /**
   * Exact matches catch each package itself, and the dot-suffixed prefixes catch its subpackages
   * and classes. A name such as kd.sdk.kingscript.types.wrapperX is therefore not skipped.
   */
  public static boolean skipInnerWrapper(String classOrPackageName) {
    return classOrPackageName.startsWith(ignore_graaljs_types)
        || classOrPackageName.equals(ignore_package_types_wrapper)
        || classOrPackageName.equals(ignore_package_types_builtins)
        || classOrPackageName.startsWith(ignore_package_types_wrapper_prefix)
        || classOrPackageName.startsWith(ignore_package_types_builtins_prefix);
  }

}
