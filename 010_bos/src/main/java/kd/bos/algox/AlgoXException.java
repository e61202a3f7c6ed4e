/*
 * Signals a failure while building or running a job plan, with a message and optionally its cause,
 * as a subtype of AlgoException.
 */
package kd.bos.algox;

import kd.bos.algo.AlgoException;

/**
 * An error of a job plan or its run.
 */
public class AlgoXException extends AlgoException {

    private static final long serialVersionUID = 1L;

    public AlgoXException(String message) {
        super(message);
    }

    public AlgoXException(String message, Throwable cause) {
        super(message, cause);
    }
}
