package kd.bos.xdb.tablemanager;

import java.sql.SQLException;

import kd.bos.xdb.sharding.config.DataRowsRange;
import kd.bos.xdb.sharding.config.IndexDefine;
import kd.bos.xdb.tablemanager.tableversion.TableVersionUpdator;

/**
 * impl must is thread safe
 */
public interface TableManager {

    /**
     * 判断表是否存在
     * @param tableName 表名
     * @return 是否存在
     */
    boolean existTable(String tableName) throws SQLException;

    /**
     * 获取所有的数据分表表名
     * @param table database table
     * @return data table name array
     */
    String[] getShardingTable(String table) throws SQLException;

    /**
     * 获取所有的迁移分表表名
     * @param table database table
     * @return 迁移表名
     */
    String[] getMovingTable(String table) throws SQLException;

    /**
     * create sharding table, return table name
     */
    String createShardingTable(String table, long shardingIndex) throws SQLException;

    /**
     * create map table, return table name
     */
    String createMapTable(String table) throws SQLException;

    /**
     * create pk table, return table name
     */
    String createPKTable(String table, PkTypeEnum pkType, DataRowsRange rowsRange, IndexDefine[] indexDefines) throws SQLException;

    /**
     * 创建主键临时表
     *
     * @param table        表名
     * @param rowsRange    分配的主键范围
     * @param indexDefines 建表索引
     */
    String createPKTempTable(String table, PkTypeEnum pkType, DataRowsRange rowsRange, IndexDefine[] indexDefines) throws SQLException;

    /**
     * create moving data table, return table name
     */
    String createMovingTable(String table, long referShardingIndex, PkTypeEnum pkType) throws SQLException;

    /**
     * create table prototype, return prototype table name
     */
    String createPrototypeTable(String table) throws SQLException;

    /**
     * create table original snap, return table name
     */
    String createOriginalTable(String table, boolean isSnap) throws SQLException;


    /**
     * set table change cache notifier
     */
    void setChangeTableCacheNotifier(ChangeTableCacheNotifier notifier);

    /**
     * set table version updator
     */
    void setTableVersionUpdator(TableVersionUpdator updator);

    /**
     * get table version updator
     */
    TableVersionUpdator getTableVersionUpdator();

    /**
     * 添加到表缓存
     *
     * @param table 配置表名或原始表名
     */
    void add2Cahce(String table);

    /**
     * 删除缓存项
     *
     * @param table 配置表名或原始表名
     */
    void removeCahce(String table);

    /**
     * 清除缓存
     *
     * @param table 配置表名或原始表名
     */
    void clearCahce(String table);
}
