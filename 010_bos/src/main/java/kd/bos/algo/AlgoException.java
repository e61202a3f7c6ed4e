/*
 * Unchecked exception for algo errors. Most constructors and create build the message with
 * String.format from a format and arguments. The wrap methods turn any other throwable into this
 * type.
 */
package kd.bos.algo;

import kd.sdk.annotation.SdkPublic;

/**
 * {@link Algo}异常
 * 
 */
@SdkPublic
public class AlgoException extends RuntimeException {

	private static final long serialVersionUID = -5743585361302205689L;

	public AlgoException() {
		super();
	}

	public AlgoException(String message, Throwable cause) {
		super(message, cause);
	}

	public AlgoException(String message) {
		super(message);
	}

	public AlgoException(Throwable cause) {
		super(cause);
	}

	public AlgoException(String format, Object... args) {
		super(String.format(format, args));
	}

	public AlgoException(String format, Throwable cause, Object... args) {
		super(String.format(format, args), cause);
	}

	public AlgoException(Throwable cause, String format, Object... args) {
		super(String.format(format, args), cause);
	}

	public static AlgoException create(String format, Object... args) {
		return new AlgoException(String.format(format, args));
	}

	public static AlgoException create(String format, Throwable cause, Object... args) {
		return new AlgoException(String.format(format, args), cause);
	}

	/**
	 * Never returns normally despite its return type, so callers can write throw
	 * AlgoException.wrap(e). An AlgoException cause is rethrown unchanged rather than nested, and
	 * anything else is wrapped.
	 */
	public static AlgoException wrap(Throwable cause) {
		if (cause instanceof AlgoException) {
			throw (AlgoException) cause;
		}
		throw new AlgoException(cause);
	}

	/**
	 * Same rule, except a newly wrapped cause gets a message formatted from format and args.
	 */
	public static AlgoException wrap(Throwable cause, String format, Object... args) {
		if (cause instanceof AlgoException) {
			throw (AlgoException) cause;
		}

		throw create(format, cause, args);
	}
}
