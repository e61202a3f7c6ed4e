/*
 * Case-insensitive character stream for an ANTLR lexer; it changes only what lookahead returns.
 */
package kd.bos.algo.sql.parser;

import org.antlr.v4.runtime.ANTLRInputStream;
import org.antlr.v4.runtime.IntStream;

/**
 * Hands the lexer upper-cased characters, so keywords match in any case; token text keeps the
 * original case.
 */
@SuppressWarnings("deprecation")
public class NoCaseStringStream extends ANTLRInputStream {

    public NoCaseStringStream(String input) {
        super(input);
    }

    @Override
    public int LA(int i) {
        int la = super.LA(i);
        // Zero and EOF pass through unchanged, so the lexer still sees the end of input as the
        // end.
        if (la == 0 || la == IntStream.EOF) {
            return la;
        }
        return Character.toUpperCase(la);
    }
}
