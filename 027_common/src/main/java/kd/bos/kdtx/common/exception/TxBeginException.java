/*
 * Unchecked kdtx exception offering every KdtxException constructor form. The constant forms set
 * an ErrorCode, and the varargs form fills the message's %s placeholders through String.format.
 */
package kd.bos.kdtx.common.exception;

public class TxBeginException extends KdtxException {
    public TxBeginException() {
        super();
    }

    public TxBeginException(String message, Throwable cause) {
        super(message, cause);
    }

    public TxBeginException(String message) {
        super(message);
    }

    public TxBeginException(Throwable cause) {
        super(cause);
    }

    public TxBeginException(DtxErrorCodeConstants constatns) {super(constatns);}
    public TxBeginException(DtxErrorCodeConstants constatns,Object... args) {super(constatns,args);}
}
