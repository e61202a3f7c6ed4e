/*
 * A checked exception carrying a message plus the line and column of the error.
 */
package kd.bos.ksql.exception;

/**
 * A KSQL syntax error, with the line and column where it was found.
 */
public class ParserException extends Exception {
	private static final long serialVersionUID = 1L;

	private final int line;
	private final int column;

	public ParserException(String message) {
		// Without a position, both line and column are 0.
		this(message, 0, 0);
	}

	public ParserException(String message, int line, int column) {
		super(message);
		this.line = line;
		this.column = column;
	}

	public int getLine() {
		return line;
	}

	public int getColumn() {
		return column;
	}
}
