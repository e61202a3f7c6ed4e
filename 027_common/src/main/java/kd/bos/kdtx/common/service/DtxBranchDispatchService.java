/*
 * Declares branch-level prepare, commit and rollback calls keyed by transaction and branch id;
 * only commit returns a value.
 */
package kd.bos.kdtx.common.service;

/**
 * @Description 远程调用用该接口
 * 
 *
 */
public interface DtxBranchDispatchService {

	void prepare(String xid, String branchId, Object... Parameters) throws Exception;

	Object commit(String xid, String branchId, Object... Parameters) throws Exception;

	void rollback(String xid, String branchId, Object... Parameters) throws Exception;

}
