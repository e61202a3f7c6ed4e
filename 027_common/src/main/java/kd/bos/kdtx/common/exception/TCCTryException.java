/*
 * Checked exception with no message, a message, or a message plus a cause; the cause must be an
 * Exception, so an Error cannot be passed.
 */
package kd.bos.kdtx.common.exception;

public class TCCTryException extends Exception{
    public TCCTryException(){}
    public TCCTryException(String message){
        super(message);
    }

    public TCCTryException(String message,Exception e){
        super(message,e);
    }
}
