package kd.bos.xdb.engine;

import kd.bos.xdb.sharding.sql.ShardingSQL;
import kd.bos.xdb.sharding.sql.parser.StatementInfo;

/**
 * Shards an already parsed statement into one or more ShardingSQL entries.
 */
public interface StatementShardingEngine {
    
    /**
     * @param stmtInfo The statement info from sharding sql engine
     * @param onlyGenSQL whether only the sql is generated
     */
    ShardingSQL[] sharding(StatementInfo stmtInfo, boolean onlyGenSQL);
}
