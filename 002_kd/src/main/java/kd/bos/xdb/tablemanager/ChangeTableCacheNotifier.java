package kd.bos.xdb.tablemanager;

/**
 * 表变更通知器
 */
public interface ChangeTableCacheNotifier {

    /**
     * 添加数据分表的元素缓存
     * @param table 原始表名
     * @param shardingIndex 分表号
     */
    void notifyCreated(String table, long shardingIndex);
}
