/*
 * Names the tables of the sharding management as interface constants, so every class that uses
 * them shares one spelling.
 */
package kd.bos.xdb.constant;

/**
 * Tables of the sharding management forms (route base; schema kd/bos/xdb/xdb_manager_tables.sql).
 */
public interface ShardingFormConst {

	String T_SHARD_CONFIG = "t_cbs_shard_config";

	String T_SHARD_TASK = "t_cbs_shard_task";

	String T_SHARD_PROGRESS = "t_cbs_shard_progress";

	String T_SHARD_LOG = "t_cbs_shard_log";

	String T_SHARD_FASTINDEX_CONFIG = "t_cbs_shard_fastindexcfg";

	String T_SHARD_DETAIL = "t_cbs_shard_detail";
}
