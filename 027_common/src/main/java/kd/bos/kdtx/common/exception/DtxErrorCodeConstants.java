/*
 * Lists the distributed-transaction error cases as enum constants, each pairing a code string with
 * an English message template. KdtxException and its subclasses take a constant and build their
 * message from both parts. Through DtxErrorCode.create they also get an ErrorCode with the same
 * code and message. valueOfCode maps a code string back to its constant.
 */
package kd.bos.kdtx.common.exception;

import java.io.Serializable;

public enum DtxErrorCodeConstants implements Serializable {
    TXCODE_EMPTY("bos.kdtx.txcode.empty","tx code empty"),
    /**
     * This is the only template with a placeholder. The formatting KdtxException constructor fills
     * %s, so the argument "abc" gives "tx code [abc] not found", while the constructor without
     * arguments leaves "%s" as literal text.
     */
    TXCODE_ERROR("bos.kdtx.txcode.error","tx code [%s] not found"),
    TXTYPE_EMPTY("bos.kdtx.txtype.empty","tx type empty"),
    NEST_DTX_ERROR("bos.kdtx.nested.notsupport","not support nested dtx"),
    XID_EMPTY("bos.kdtx.xid.empty","xid is empty"),
    XID_NOT_EXISTS("bos.kdtx.xid.notexists","xid not exists"),
    RETRY_XID_EMPTY("bos.kdtx.xid.retry.empty","xid should be assigned while retry"),
    BRANCHID_EMPTY("bos.kdtx.branchid.empty","branchid is empty"),
    LOCAL_TX_EMPTY("bos.kdtx.localtx.empty","local tx empty,please open a local tx!"),
    DB_ROUTE_EMPTY("bos.kdtx.dbrout.empty","dbroute empty"),
    DTX_EXIST_ERROR("bos.kdtx.dtcontext.error","dtxcontext exists error"),
    SESSION_EMPTY("bos.kdtx.session.empty","current dtxcontext not exists session"),
    CLOUDID_OR_APPID_EMPTY("bos.kdtx.cloudidorappid.empty","appid or cloudid empty"),
    UNKNOW_ERROR("bos.kdtx.unknow.error","unknow error"),
    DTX_NEST_LEVEL_TOO_MUCH("bos.kdtx.nest.level.too.much","kdtx nest level is too much"),
    /**
     * From here through DTX_NOT_REPEAT_BEGIN the codes lack the bos.kdtx. prefix, so code strings
     * cannot be grouped reliably by prefix.
     */
    NOT_SUPPORT_NEST_TCC("TCC-NEST","tcc nesting is not supported"),
    BRANCH_ID_NOT_MATCH_TRANSACTION("BRANCH-ID-ERROR","The corresponding transaction cannot be found by the branch id"),
    QUEUE_NOT_CONFIGURED_ERROR("kdtx.mqConfiguration", "scene queue not configured"),
    DTX_NOT_BEGIN("kdtx.notbegin","register error,you not begin tx"),
    DTX_NOT_REPEAT_BEGIN("kdtx.notrepeatbegin","the transaction is not committed. can not calling begin"),
    CASCADE_REGISTER_ERROR("bos.kdtx.cascade.register.error","cascade register error"),
    INVOKE_CASCADE_XID_EMPTY("bos.kdtx.cascade.xid.empty","invoke cascade xid empty"),
    INVOKE_CASCADE_CLOUDID_EMPTY("bos.kdtx.cascade.cloudid.empty","invoke cascade cloudid empty"),
    INVOKE_CASCADE_APPID_EMPTY("bos.kdtx.cascade.appid.empty","invoke cascade appid empty"),
    INVOKE_CASCADE_PARENTBRANCHID_EMPTY("bos.kdtx.cascade.parentbranchid.empty","invoke cascade parentbranchid empty"),
    INVOKE_CASCADE_SERVICENAME_EMPTY("bos.kdtx.cascade.servicename.empty","invoke cascade servicename empty"),
    INVOKE_CASCADE_CASCADESEQ_START_ERROR("bos.kdtx.cascade.cascadeseq.start.error","cascadeseq must start from 1"),
    INVOKE_CASCADE_CASCADESEQ_SAME_ERROR("bos.kdtx.cascade.cascadeseq.same.error","the current parent branch has the same cascade seq"),
    INVOKE_CASCADE_CASCADESEQ_LESS_ERROR("bos.kdtx.cascade.cascadeseq.less.error","the cascade seq is Illegal,it must greater than the max seq of the current parent branch"),
    INVOKE_CASCADE_LEVEL_ERROR("bos.kdtx.cascade.level.error","the cascade level must equal or less than the value of the parameter 'kdtx.branchRegister.cascade.level'"),
    /**
     * The semicolon after the last constant separates the constant list from the fields and
     * methods below.
     */
    MAX_PARAM_SIZE("bos.kdtx.maxpamrasize.error","the param's size bigger than the max size");
    private String errorCode;
    private String errorMessage;

    /**
     * Both values are fixed at declaration and have no setters, so each constant's code and
     * message never change at run time.
     */
    private DtxErrorCodeConstants(String errorCode,String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Linear scan over values() using equals, so matching is case sensitive. An unknown code or
     * null returns null rather than throwing, so callers must check the result. The shown codes
     * are all distinct, so at most one constant can match.
     */
    public static DtxErrorCodeConstants valueOfCode(String errorCode) {
        DtxErrorCodeConstants[] values = DtxErrorCodeConstants.values();
        for(DtxErrorCodeConstants value : values) {
            if(value.getErrorCode().equals(errorCode)) {
                return value;
            }
        }
        return null;
    }
}
