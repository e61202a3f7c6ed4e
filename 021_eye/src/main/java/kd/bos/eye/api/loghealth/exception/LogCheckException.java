/*
 * A checked exception that carries only a message, for a log-chain check that could not run.
 */
package kd.bos.eye.api.loghealth.exception;

/**
 * A log-chain check that could not run.
 */
public class LogCheckException extends Exception {
    private static final long serialVersionUID = 1L;

    public LogCheckException(String message) {
        super(message);
    }
}
