/*
 * Base for Babel plugins whose script is loaded from a URL into a GraalVM Source at construction;
 * the plugin keeps its name for registration and as its string form.
 */
package kd.sdk.kingscript.transpiler.plugin;

import java.io.IOException;
import java.net.URL;

import kd.sdk.kingscript.exception.ScriptException;

import org.graalvm.polyglot.Source;

/**
 * 由脚本资源定义的 Babel 插件; 脚本执行时向 Babel 注册该名称的插件
 */
public abstract class AbstractBabelPlugin implements BabelPlugin {

    private final String name;
    private final Source source;

    protected AbstractBabelPlugin(String name, URL scriptUrl) {
        this.name = name;
        try {
            // Loading happens eagerly: a failure makes the constructor throw a ScriptException
            // carrying the plugin name and URL.
            this.source = Source.newBuilder("js", scriptUrl).build();
        } catch (IOException | RuntimeException e) {
            throw new ScriptException("Load babel plugin " + name + " failed: " + scriptUrl, e);
        }
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Source getSource() {
        return source;
    }

    @Override
    public String toString() {
        return name;
    }
}
