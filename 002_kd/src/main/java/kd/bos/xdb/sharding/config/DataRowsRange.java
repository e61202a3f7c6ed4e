/*
 * Maps a row-count bracket of a sharded table to its child-table partition count, from 4 up to 64.
 */
package kd.bos.xdb.sharding.config;

/**
 * 分库的行数范围，枚举值表示当前范围的子表分区.
 * 
 */
public enum DataRowsRange {

	less10(4),

	less50(16),

	less100(32),

	lessMax(64);

	private final int partitions;

	DataRowsRange(int partitions) {
		this.partitions = partitions;
	}

	/**
	 * 获取当前范围的子表分区.
	 * 
	 * @return 子表分区
	 */
	public int getPartitions() {
		return partitions;
	}
}
