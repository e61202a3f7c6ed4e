/*
 * Contract of the coordinator for whole transactions and for single branches. The proxy variants
 * are what the dispatch service calls; the handle variants are the direct actions. Transaction
 * actions take a TxActionParam, which may be null, and branch actions take a BranchActionParam.
 */
package kd.bos.kdtx.server.service;

import kd.bos.kdtx.common.constant.ActionType;
import kd.bos.kdtx.common.exception.KdtxException;
import kd.bos.kdtx.common.param.BranchActionParam;
import kd.bos.kdtx.common.param.TxActionParam;

/**
 * The transaction coordinator: transaction and branch actions.
 */
public interface TransCoordinatorService {

    void proxyHandleTx(ActionType actionType, TxActionParam param) throws Exception;

    void proxyHandleBranch(ActionType actionType, BranchActionParam param) throws Exception;

    void handleTx(ActionType actionType, TxActionParam param) throws Exception;

    void handleBranch(ActionType actionType, BranchActionParam param) throws Exception;

    /**
     * Shared guard for implementations: a null action type is rejected with a KdtxException.
     */
    default void assertActionTypeNotNull(ActionType actionType) {
        if (actionType == null) {
            throw new KdtxException("actionType can not be null");
        }
    }
}
