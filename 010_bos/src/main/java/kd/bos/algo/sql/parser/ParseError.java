/*
 * Unchecked exception that carries a syntax error message, the line and the in-line character
 * position where the error was found, and the ANTLR cause.
 */
package kd.bos.algo.sql.parser;

/**
 * A syntax error reported by the lexer or parser.
 */
public class ParseError extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Holds the same text as getMessage, kept in its own field for getMsg.
     */
    private final String msg;
    private final int line;
    private final int charPositionInLine;

    public ParseError(String msg, int line, int charPositionInLine, Throwable cause) {
        super(msg, cause);
        this.msg = msg;
        this.line = line;
        this.charPositionInLine = charPositionInLine;
    }

    public String getMsg() {
        return msg;
    }

    public int getLine() {
        return line;
    }

    public int getCharPositionInLine() {
        return charPositionInLine;
    }
}
