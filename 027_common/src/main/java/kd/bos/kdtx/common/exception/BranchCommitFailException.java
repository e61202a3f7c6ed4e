/*
 * Unchecked kdtx exception for a failed branch commit, with a message and an optional cause.
 */
package kd.bos.kdtx.common.exception;

public class BranchCommitFailException extends KdtxException {

    public BranchCommitFailException(String message,Throwable cause){
        super(message,cause);
    }
    public BranchCommitFailException(String message) {
        super(message);
    }
}
