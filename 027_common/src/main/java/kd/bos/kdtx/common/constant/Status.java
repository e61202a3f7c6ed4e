/*
 * Common view of an integer code and a name, implemented by BranchStatus and GlobalTxStatus.
 */
package kd.bos.kdtx.common.constant;

/**
 * 事务状态
 */
public interface Status {
	
	int getCode();

	String getName();
}
