/*
 * Holds the module and script path of the latest file-system load, so that relative imports can be
 * resolved against them.
 */
package kd.sdk.kingscript.lib;

/**
 * 文件系统的加载上下文: 最近一次命中的模块及其中的脚本路径, 用于解析 "./" 开头的相对导入
 */
public final class LibFileSystemContext {

    private LibModule libModule;
    private String path;

    /**
     * Package-private, so only this package records a load; both values change together and stay
     * null until the first load.
     */
    void setLastLoad(LibModule libModule, String path) {
        this.libModule = libModule;
        this.path = path;
    }

    public LibModule getLibModule() {
        return libModule;
    }

    public String getPath() {
        return path;
    }
}
