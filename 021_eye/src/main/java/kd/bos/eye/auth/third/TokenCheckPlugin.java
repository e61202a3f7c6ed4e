/*
 * Contract for a third-party token check: check gets the request's parameters as a string map and
 * answers true or false.
 */
package kd.bos.eye.auth.third;

import java.util.Map;

/**
 * 第三方 token 校验插件; 自定义插件以类名配置在 monitor.auth.plugin.&lt;source&gt;
 */
public interface TokenCheckPlugin {

    boolean check(Map<String, String> parm);
}
