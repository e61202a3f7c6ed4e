/*
 * The two kinds of script store that a configuration value can name: files or the database.
 */
package kd.sdk.kingscript.lib.store;

/**
 * 脚本存储类型(kingscript.store)
 */
public enum ScriptStoreType {
    FILE, DB
}
