/*
 * Supplies a TableManager; DefaultTableManagerFactory picks one per database type.
 */
package kd.bos.xdb.tablemanager;

public interface TableManagerFactory {
    TableManager getTableManager();
}
