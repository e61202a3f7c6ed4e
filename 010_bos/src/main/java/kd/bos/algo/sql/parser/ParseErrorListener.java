/*
 * ANTLR error listener that ends lexing or parsing at the first syntax error by throwing.
 */
package kd.bos.algo.sql.parser;

import org.antlr.v4.runtime.BaseErrorListener;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Recognizer;

/**
 * Turns every syntax error into a ParseError.
 */
public class ParseErrorListener extends BaseErrorListener {

    @Override
    public void syntaxError(Recognizer<?, ?> recognizer, Object offendingSymbol, int line, int charPositionInLine,
            String msg, RecognitionException e) {
        // Throwing here means no error recovery follows; the RecognitionException, which ANTLR may
        // pass as null, becomes the cause.
        throw new ParseError(msg, line, charPositionInLine, e);
    }
}
