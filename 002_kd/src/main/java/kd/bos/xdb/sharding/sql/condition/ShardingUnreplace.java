/*
 * Undoes an AST change made only for rendering sharded SQL.
 */
package kd.bos.xdb.sharding.sql.condition;

public interface ShardingUnreplace
{

    /**
     * 恢复原始的结构
     */
    void unreplace();

}
