/*
 * Turns text into AST nodes. parseExpr, parseStatement and parseSortList each run the shared parse
 * helper with a different grammar entry rule, then hand the resulting tree to an ASTBuilder made
 * from the same text. parse lexes the text through NoCaseStringStream and routes lexer and parser
 * errors to one listener. It tries SLL prediction first, retries the same tokens in full LL mode
 * on failure, and converts errors to AlgoException.
 */
package kd.bos.algo.sql.parser;

import kd.bos.algo.AlgoException;
import kd.bos.algo.sql.Parser;
import kd.bos.algo.sql.g.GLexer;
import kd.bos.algo.sql.g.GParser;
import kd.bos.algo.sql.tree.Expr;
import kd.bos.algo.sql.tree.Statement;
import kd.bos.algo.util.AlgoSystemInit;

import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.atn.PredictionMode;
import org.antlr.v4.runtime.misc.ParseCancellationException;

public class SqlParser extends Parser {

    static {
        // Runs when the class is initialised, before any SqlParser instance exists.
        AlgoSystemInit.init();
    }
    
    /**
     * This one listener instance is attached to the lexer and parser of every parse call on this
     * object.
     */
    private ParseErrorListener errorListener = new ParseErrorListener();

    public SqlParser() {
    }

    @Override
    public Expr parseExpr(String expr) {
        try {
            GParser.SingleExpressionContext tree = parse(expr, GParser::singleExpression);
            ASTBuilder visitor = new ASTBuilder(expr);
            return (Expr) visitor.visitSingleExpression(tree);
        } catch( ParseError e) {
            // ParseError exposes its text through getMsg. Any other throwable, including the
            // AlgoException raised inside parse, is wrapped again with the input text prepended.
            throw new AlgoException("Parser '" + expr + "' error:" + e.getMsg(), e);
        } catch (Throwable e) {
            throw new AlgoException("Parser '" + expr + "' error:" + e.getMessage(), e);
        }
    }

    public Statement parseStatement(String sql) {
        try {
            GParser.QueryContext tree = parse(sql, GParser::query);
            ASTBuilder visitor = new ASTBuilder(sql);
            return (Statement) visitor.visitQuery(tree);
        } catch( ParseError e) {
            throw new AlgoException("Parser '" + sql + "' error:" + e.getMsg(), e);
        } catch (Throwable e) {
            throw new AlgoException("Parser '" + sql + "' error:" + e.getMessage(), e);
        }
    }

    /**
     * Unlike the other entry points, this adds no extra wrapping: failures surface as thrown by
     * parse or by the builder.
     */
    @Override
    public Expr parseSortList(String expr) {
        GParser.SortSetContext tree = parse(expr, GParser::sortSet);
        ASTBuilder visitor = new ASTBuilder(expr);
        return (Expr) visitor.visitSortSet(tree);
    }

    /**
     * A fresh lexer, token stream and parser are built per call, so only the error listener is
     * shared between calls.
     */
    private <T> T parse(String sql, java.util.function.Function<GParser, T> rule) {
        GLexer lexer = new GLexer(new NoCaseStringStream(sql));
        // Removing the default listeners means syntax errors are reported only through
        // errorListener; the same is done for the parser below.
        lexer.removeErrorListeners();
        lexer.addErrorListener(this.errorListener);

        CommonTokenStream tokenStream = new CommonTokenStream(lexer);

        GParser parser = new GParser(tokenStream);
        parser.removeErrorListeners();
        parser.addErrorListener(this.errorListener);

        try {
            try {
                // first, try the potentially faster SLL mode
                parser.getInterpreter().setPredictionMode(PredictionMode.SLL);
                return rule.apply(parser);
            }
            catch (ParseCancellationException | ParseError ex) {
                // if that fails, fall back to LL mode
                tokenStream.reset(); // rewind input stream
                // Clears state left by the failed SLL attempt so that the LL pass starts again
                // from the first token.
                parser.reset();

                parser.getInterpreter().setPredictionMode(PredictionMode.LL);
                // A failure in LL mode is not retried; it falls to the outer handlers.
                return rule.apply(parser);
            }
        }
        catch (ParseError e) {
            // Prints the trace to standard error, then reports the input together with the line
            // and column stored in the ParseError.
            e.printStackTrace();
            throw new AlgoException(
                String.format(
                    "Parse error for %s, at line %d:%d, because %s.",
                    sql,
                    e.getLine(),
                    e.getCharPositionInLine(),
                    e.getMsg()),
                e);
        }
        catch (Exception e) {
            // Any other exception, such as a ParseCancellationException from the LL retry, is
            // wrapped with the input text only.
            throw new AlgoException("Error parse " + sql, e);
        }
    }
}
