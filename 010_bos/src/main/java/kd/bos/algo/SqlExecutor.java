package kd.bos.algo;

/**
 * SQL执行器，用于执行类SQL语法的算子表达，以方便通过SQL作业对算法接口进行访问。<br>
 * 允许类似select、groupBy等查询表达式编写并执行。
 */
public interface SqlExecutor {

    /**
     * 将指定DataSet表注册至SQL中，使得指定的SQL语句可以对其进行访问
     * @param register 注册的表名
     * @param dataSet 注册的表
     */
    void registerTable(String register, DataSet dataSet);

    // 移除指定的表
    void unRegisterTable(String unRegister);

    // 执行查询语句并返回DataSet
    DataSet executeQuery(String sql);

    // 按配置的Hint执行查询语句
    DataSet executeQuery(String sql, SqlHint hint);

}
